/*
 * Builds FacesBean objects from a plist as a SAX handler. startElement and characters collect an
 * element's text. endElement stores a key's text, applies the next string or integer value to it,
 * then clears the key so a value binds only once. Each file_name value closes the bean in progress
 * and starts a new one, and endDocument adds the last bean.
 */
package com.dortarex.mixin.app.util;

import com.dortarex.mixin.app.bean.FacesBean;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.List;

/**
 * 解析表情 plist（assets/faces.plist），键同表情包的 plist：
 * 每个表情从 file_name 开始，其后为 name_en、name_zh-Hans、name_zh-Hant、en、zh-Hans、zh-Hant。
 * 第一个 file_name 之前的键（如包头信息）略过。解析出的表情依次加入传入的列表。
 */
public class FacesSaxHandler extends DefaultHandler {

	private final List<FacesBean> faces;
	private final StringBuilder text = new StringBuilder();
	private FacesBean bean;
	private String key;

	public FacesSaxHandler(List<FacesBean> faces) {
		this.faces = faces;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		text.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		// localName is empty when the parser is not namespace-aware, so qName is used in that
		// case.
		String name = localName != null && localName.length() > 0 ? localName : qName;
		String value = text.toString().trim();
		text.setLength(0);
		if (name.equals("key")) {
			key = value;
		} else if (key != null && (name.equals("string") || name.equals("integer"))) {
			setValue(key, value);
			key = null;
		}
	}

	@Override
	public void endDocument() {
		if (bean != null) {
			faces.add(bean);
			bean = null;
		}
	}

	private void setValue(String key, String value) {
		if (key.equals("file_name")) {
			if (bean != null) {
				faces.add(bean);
			}
			bean = new FacesBean();
			bean.setFileName(value);
			// FaceName only ever takes the file_name value; the per-language names go to their own
			// fields.
			bean.setFaceName(value);
		} else if (bean == null) {
			return;
		} else if (key.equals("name_en")) {
			bean.setFaceName_en(value);
		} else if (key.equals("name_zh-Hans")) {
			bean.setFaceName_Zh(value);
		} else if (key.equals("name_zh-Hant")) {
			bean.setFaceName_Zh_FT(value);
		} else if (key.equals("en")) {
			bean.setDescribe_En(value);
		} else if (key.equals("zh-Hans")) {
			bean.setDescribe_Zh(value);
		} else if (key.equals("zh-Hant")) {
			bean.setDescribe_Zh_FT(value);
		}
	}
}
