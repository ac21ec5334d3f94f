/*
 * Returns the header address it is given, or an empty string when that address is null or empty.
 */
package com.dortarex.mixin.app.util;

public class ControlVersion {
	public static String getHttpHeaderAddress(String httpHeaderAddr){
		String headerAddress = "";
		try {
			if(httpHeaderAddr == null || "".equals(httpHeaderAddr))
				throw new NullPointerException("head address is empty");
			headerAddress =  httpHeaderAddr;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return headerAddress;
	}

}
