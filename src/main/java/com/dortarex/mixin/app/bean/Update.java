/*
 * Reads an XML update description into an Update holding a version code, version name, download
 * address and change log. parse walks the pull-parser events once and fills fields only after an
 * <android> start tag has created the object. Tag names match without regard to case.
 */
package com.dortarex.mixin.app.bean;

import android.util.Xml;

import com.dortarex.mixin.app.AppException;
import com.dortarex.mixin.app.util.StringUtils;

import java.io.InputStream;
import java.io.Serializable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 更新信息封装类
 */
public class Update implements Serializable {
	
	private static final String UTF_8 = "UTF-8";

	private static final long serialVersionUID = 1009089390756568772L;

	//版本号
	private int versionCode;
	
	//版本名称
	private String versionName = "";
	
	//下载路径
	private String downloadUrl = "";
	
	//更新日志
	private String updateLog = "";
	
	
	public int getVersionCode() {
		return versionCode;
	}
	
	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}
	
	public String getVersionName() {
		return versionName;
	}
	
	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}
	
	public String getDownloadUrl() {
		return downloadUrl;
	}
	
	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}
	
	public String getUpdateLog() {
		return updateLog;
	}
	
	public void setUpdateLog(String updateLog) {
		this.updateLog = updateLog;
	}

	
	/** 
     * 解析XML 
     * @return Update 
     */
	public static Update parse(InputStream inputStream) throws Exception {
		// Stays null unless an <android> start tag appears, so a document without one yields null.
		Update update = null;
		XmlPullParser xmlParser = Xml.newPullParser(); 
		try {
			xmlParser.setInput(inputStream, UTF_8);
			int evtType = xmlParser.getEventType();
			while (evtType != XmlPullParser.END_DOCUMENT) {
			 	// getName returns null for events that are not tags, but tag is only used inside
			 	// the START_TAG case.
			 	String tag = xmlParser.getName(); 
				switch (evtType) {
				case XmlPullParser.START_TAG:
					// A second <android> tag replaces the object, dropping any fields read before
					// it.
					if (tag.equalsIgnoreCase("android")) {
						update = new Update();
					}else if(update!=null){
						if (tag.equalsIgnoreCase("versionCode")) {
							// nextText moves the parser to the matching end tag, and the next() at
							// the loop end then continues past it.
							update.setVersionCode(StringUtils.toInt(xmlParser.nextText(),0));
						} else if (tag.equalsIgnoreCase("versionName")) {
							update.setVersionName(xmlParser.nextText());
						} else if (tag.equalsIgnoreCase("downloadUrl")) {
							update.setDownloadUrl(xmlParser.nextText());
						} else if (tag.equalsIgnoreCase("updateLog")) {
							// Each hyphen becomes a line break, so "fix-add" turns into
							// "fix\nadd".
							update.setUpdateLog(xmlParser.nextText().replaceAll("-", "\n")); 
						} 
					}
					break;
				}   
				evtType = xmlParser.next();
			}
		} catch (XmlPullParserException e) {
			throw AppException.xml(e);
		}finally{
			// Closes the stream on every path, including failures; XML errors are wrapped by
			// AppException.xml, while IOException passes through unchanged.
			inputStream.close();
		}
		return update;
	}

}
