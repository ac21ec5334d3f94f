/*
 * Sends a multipart POST with string fields, file parts and a progress listener, and returns the
 * response body as an in-memory stream. Each call keeps the client and request in fields, so
 * stop() can abort an upload still running on another thread. The finally block aborts and clears
 * them when the call ends. Failures are printed and yield an empty stream instead of an exception.
 */
package com.dortarex.mixin.clound.Util;

import com.dortarex.mixin.app.AppConfig;
import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.AppException;
import com.dortarex.mixin.app.net.CustomMultipartEntityForPercent;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

import org.apache.commons.httpclient.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class UploadFile {
	private String appCookie;
	private HttpClient httpClient = null;
	private HttpPost httpPost = null;
	private AppContext ac;

	/**
	 * Fetches the cookie from the context only while none is cached.
	 */
	private String getCookie(AppContext appContext) {
		if (appCookie == null || appCookie == "") {
			appCookie = appContext.getCookie();
		}
		return appCookie;
	}

	/**
	 * Aborting makes a running execute fail, which ends the upload call. If no request is in
	 * progress, nothing happens.
	 */
	public void stop() {
		if (httpPost != null) {
			httpPost.abort();
			httpPost = null;
		}
		if (httpClient != null) {
			httpClient = null;
		}
	}

	public InputStream httpPostWithFilesToProgress(AppContext appConnection, String url, Map<String, Object> params, Map<String, File> files, CustomMultipartEntityForPercent.ProgressListener listener) {
		getCookie(appConnection);
		String responseBody = "";
		try {
			httpClient = new DefaultHttpClient();
			// 设置连接超时
			httpClient.getParams().setParameter(
					HttpConnectionParams.CONNECTION_TIMEOUT,
					AppConfig.TIMEOUT_CONNECTION);
			HttpContext httpContext = new BasicHttpContext();
			httpPost = new HttpPost(url);
			// The Cookie header comes from the application-wide context on every request.
			httpPost.setHeader("Cookie", AppContext.getApplication().getCookie());

			CustomMultipartEntityForPercent multipartEntity = new CustomMultipartEntityForPercent(listener);
			if (params != null) {
				for (String name : params.keySet()) {
					// Each value's toString becomes a text part. A null value throws, which is
					// caught below and gives an empty response.
					multipartEntity.addPart(name, new StringBody(params.get(name).toString()));

				}
			}
			if (files != null) {
				for (String file_key : files.keySet()) {
					multipartEntity.addPart(file_key, new FileBody(files.get(file_key)));
				}
			}
			httpPost.setEntity(multipartEntity);
			HttpResponse response = httpClient.execute(httpPost, httpContext);
			int statusCode = response.getStatusLine().getStatusCode();
			// A non-200 status is thrown and then caught by the generic catch, so the body stays
			// empty.
			if (statusCode != HttpStatus.SC_OK) {
				throw AppException.http(statusCode);
			}
			InputStream is = response.getEntity().getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			StringBuffer sb = new StringBuffer();
			String temp = null;
			// Lines are joined with no separators, so line breaks are lost.
			while ((temp = reader.readLine()) != null) {
				sb.append(temp);
			}
			responseBody = sb.toString();

		} catch (HttpException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Also runs after success; by then the body has already been read into memory.
			if (httpPost != null) {
				httpPost.abort();
				httpPost = null;
			}
			if (httpClient != null) {
				httpClient = null;
			}
		}
		// Strips control characters, then encodes with the platform default charset.
		responseBody = responseBody.replaceAll("\\p{Cntrl}", "");
		InputStream inputStream = new ByteArrayInputStream(responseBody.getBytes());
		return inputStream;
	}
}
