package com.dortarex.mixin.app;

import com.dortarex.mixin.app.util.JsonUtil;
import com.dortarex.mixin.app.util.Md5Util;
import com.dortarex.mixin.app.util.rsa.RSACoder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Another user on another phone, for the jobs that need two sides: it talks to the backend
 * stand-in over HTTP with its own session and its own RSA key pair.
 */
public class Peer {
	public final String account;
	public final String password;
	public final String publicKey;
	public final String privateKey;
	public long id;
	private final String base;
	private final List<Cookie> cookies = new ArrayList<Cookie>();
	private final OkHttpClient http = new OkHttpClient.Builder().cookieJar(new CookieJar() {
		public void saveFromResponse(HttpUrl url, List<Cookie> list) {
			cookies.addAll(list);
		}

		public List<Cookie> loadForRequest(HttpUrl url) {
			return cookies;
		}
	}).build();

	/** Registers a new account on the server at base (e.g. http://127.0.0.1:PORT/). */
	public Peer(String base, String account, String password) throws Exception {
		this.base = base;
		this.account = account;
		this.password = password;
		RSACoder keys = new RSACoder(1024);
		publicKey = keys.getPublic_key();
		privateKey = keys.getPrivate_key();
		Map<String, Object> reply = call("register", "nickname", account, "pwd", Md5Util.MD5(password),
				"pubkey", publicKey, "deviceType", "3", "token", account);
		id = ((Number) ((Map<?, ?>) reply.get("data")).get("userID")).longValue();
	}

	/** Posts a form to /1.9/path and returns the whole reply, envelope included. */
	public Map<String, Object> call(String path, String... keysAndValues) throws IOException {
		FormBody.Builder form = new FormBody.Builder();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			form.add(keysAndValues[i], keysAndValues[i + 1]);
		}
		Request request = new Request.Builder().url(base + "1.9/" + path).post(form.build()).build();
		try (Response response = http.newCall(request).execute()) {
			return JsonUtil.json2Map(response.body().string());
		}
	}

	/** Like call, but the reply's data, after checking errCode "0". */
	@SuppressWarnings("unchecked")
	public <T> T ok(String path, String... keysAndValues) throws IOException {
		Map<String, Object> reply = call(path, keysAndValues);
		if (!"0".equals(reply.get("errCode"))) {
			throw new IOException(path + ": " + reply);
		}
		return (T) reply.get("data");
	}
}
