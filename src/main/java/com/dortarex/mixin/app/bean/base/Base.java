package com.dortarex.mixin.app.bean.base;

import java.io.Serializable;

/**
 * Root of the beans: holds a reply's errCode, errMessage and parsed data. Serializable because
 * beans built on it travel in Intents and Bundles.
 */
public class Base implements Serializable {
	private static final long serialVersionUID = 1L;

	protected String errorCode;	//错误码（errCode）
	protected String errorMsg;	//错误信息（errMessage）
	protected Object value;	//返回数据（data）

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
