/*
 * Flattens a plist-style XML stream into a list of single-entry maps, one for each key whose value
 * is text, a number, data or a boolean. It walks every descendant element of the root in document
 * order. For each <key> whose grandparent is plist, array or dict, it classifies the element right
 * after it with isKeyNext. Parse errors are printed, and the entries collected so far are
 * returned; the stream is closed in every case.
 */
package com.dortarex.mixin.app.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XmlUtils {

	public static List<HashMap<String, String>> parseXml(InputStream in_s) {
		List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		
		InputStream xml = in_s;
		//创建一个新的DocumentBuilderFactory 
	    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance(); 
	    //不加载外部实体
	    factory.setExpandEntityReferences(false);
	    try {
	    	factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    	factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    } catch (ParserConfigurationException e) {
	    	//解析器不支持时保持默认配置
	    }
	    try { 
	    //使用DocumentBuilderFactory创建一个新的DocumentBuilder 
	    DocumentBuilder builder = factory.newDocumentBuilder(); 
	    //跟一个xml文档（这里是根据一个xml文件）创建一个新的Document 
	    Document doc = builder.parse(xml); 
	    //获取xml文档的根元素 
	    Element element = doc.getDocumentElement();
	    //获得文档中所有的元素 
	    NodeList nodes = element.getElementsByTagName("*");
	    
	    int index = 0; 
	    for(int i=0; i<nodes.getLength(); i++){ 
		    Node node = nodes.item(i); 
		    //取得元素名称 
		    String nodeName = node.getNodeName();
		    if(nodeName.equals("key")){ 
		    	//取得子节点Text 
		    	Node keyChild = node.getFirstChild();
		    	String key = keyChild != null ? keyChild.getNodeValue() : ""; 
		    	// For example, in <plist><dict><key>, the grandparent is plist. A key directly
		    	// under the root has the Document as grandparent, named "#document", so it is
		    	// skipped.
		    	Node grandparentNode = node.getParentNode().getParentNode();
		    	String parentNodeName = grandparentNode.getNodeName(); 
			    if(parentNodeName.equals("plist") || parentNodeName.equals("array") || parentNodeName.equals("dict")){ 
			    	//取得下一个
			    	Node node_value = nodes.item(i+1); 
			    	String node_next_name = node_value.getNodeName();
			    	String value = null;
			    	int re = isKeyNext(node_next_name);
					switch (re) {
					case 1:
						// For string, integer or data, the value is the trimmed first child text.
						// An empty element adds no entry.
						Node nodeChild = node_value.getFirstChild();
						if(nodeChild != null)
							value = nodeChild.getNodeValue().trim(); 
						break;
					case 2:
						// Booleans are stored as the element name, so <key>a</key><true/> gives
						// {a=true}.
						value = node_next_name;
						break;
					// A dict value adds no entry here, but its inner keys are still visited later
					// because the walk covers all descendants.
					default:
						break;
					}
					
					if(value != null){
						HashMap<String, String> map = new HashMap<String, String>();
						map.put(key, value);
						// index always equals the list size, so this appends. Repeated keys each
						// get their own map.
						list.add(index, map);
						index++;
					}
			    	
			    } 
			 }
		  }
	    } catch (IOException e) { 
	    	e.printStackTrace();
	    } catch (SAXException e) { 
	    	e.printStackTrace();
	    } catch (ParserConfigurationException e) {
	    	e.printStackTrace();
	    } catch (Exception e){
	    	e.printStackTrace();
	    } finally{
	    	if(xml != null){
		    	try {
					xml.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
	    	}
	    }
	    
	    return list;
	}
	
	/**
	 * 根据key后面节点的名称判断值的类型
	 * @param node_next_name
	 * @return 1: 文本值, 2: 布尔值, 3: dict, 其他为-1
	 */
	private static int isKeyNext(String node_next_name){
		
		int result = -1;// 默认为-1
		if(node_next_name.equals("string") || node_next_name.equals("integer") ||  node_next_name.equals("data")){
			result = 1;
		}else if(node_next_name.equals("true") || node_next_name.equals("false")){
			result = 2;
		}else if(node_next_name.equals("dict")){
			result = 3;
		}
		
		return result;
	}
	
}
