package stub.backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the backend's request layer: one HTTP request with its query, its form fields
 * (from an application/x-www-form-urlencoded or a multipart/form-data body) and its file parts.
 */
final class Req {

	/** One file part of a multipart body. */
	static final class Part {
		final String name;
		final String filename;
		final String contentType;
		final byte[] data;

		Part(String name, String filename, String contentType, byte[] data) {
			this.name = name;
			this.filename = filename;
			this.contentType = contentType;
			this.data = data;
		}
	}

	final String method;
	final String path;
	final Map<String, String> fields = new LinkedHashMap<String, String>();
	final List<Part> files = new ArrayList<Part>();
	private final HttpExchange ex;

	Req(HttpExchange ex) throws IOException {
		this.ex = ex;
		this.method = ex.getRequestMethod();
		this.path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getRawQuery();
		if (query != null) {
			parseUrlEncoded(query);
		}
		byte[] body = readAll(ex.getRequestBody());
		String type = header("Content-Type");
		if (body.length > 0 && type != null) {
			String lower = type.toLowerCase();
			if (lower.startsWith("multipart/")) {
				parseMultipart(body, boundary(type));
			} else if (lower.startsWith("application/x-www-form-urlencoded")) {
				parseUrlEncoded(new String(body, StandardCharsets.US_ASCII));
			}
		} else if (body.length > 0) {
			parseUrlEncoded(new String(body, StandardCharsets.US_ASCII));
		}
	}

	String header(String name) {
		return ex.getRequestHeaders().getFirst(name);
	}

	/** A form field, "" when absent. */
	String f(String name) {
		String v = fields.get(name);
		return v == null ? "" : v;
	}

	boolean has(String name) {
		return fields.containsKey(name);
	}

	/** A numeric field, or def when absent or not a number. */
	long n(String name, long def) {
		String v = f(name).trim();
		if (v.isEmpty()) {
			return def;
		}
		try {
			return Long.parseLong(v);
		} catch (NumberFormatException e) {
			try {
				return (long) Double.parseDouble(v);
			} catch (NumberFormatException e2) {
				return def;
			}
		}
	}

	/** The first file part of that name, or null. */
	Part file(String name) {
		for (Part p : files) {
			if (p.name.equals(name)) {
				return p;
			}
		}
		return null;
	}

	/** The PHPSESSID value of the Cookie header, or null. */
	String sessionId() {
		List<String> cookies = ex.getRequestHeaders().get("Cookie");
		if (cookies == null) {
			return null;
		}
		for (String line : cookies) {
			for (String c : line.split(";")) {
				int eq = c.indexOf('=');
				if (eq > 0 && c.substring(0, eq).trim().equals("PHPSESSID")) {
					return c.substring(eq + 1).trim();
				}
			}
		}
		return null;
	}

	private void parseUrlEncoded(String s) {
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			fields.put(decode(k), decode(v));
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return s;
		}
	}

	private static String boundary(String contentType) {
		for (String p : contentType.split(";")) {
			p = p.trim();
			if (p.toLowerCase().startsWith("boundary=")) {
				String b = p.substring(9);
				if (b.length() > 1 && b.startsWith("\"") && b.endsWith("\"")) {
					b = b.substring(1, b.length() - 1);
				}
				return b;
			}
		}
		return null;
	}

	private void parseMultipart(byte[] body, String boundary) {
		if (boundary == null) {
			return;
		}
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			pos += delim.length;
			if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-') {
				return;
			}
			if (pos + 1 < body.length && body[pos] == '\r' && body[pos + 1] == '\n') {
				pos += 2;
			}
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
			if (headEnd < 0) {
				return;
			}
			String head = new String(body, pos, headEnd - pos, StandardCharsets.UTF_8);
			int start = headEnd + 4;
			int end = indexOf(body, next, start);
			if (end < 0) {
				return;
			}
			byte[] data = new byte[end - start];
			System.arraycopy(body, start, data, 0, data.length);
			addPart(head, data);
			pos = end + 2;
		}
	}

	private void addPart(String head, byte[] data) {
		String name = null;
		String filename = null;
		String type = "application/octet-stream";
		for (String line : head.split("\r\n")) {
			int colon = line.indexOf(':');
			if (colon < 0) {
				continue;
			}
			String key = line.substring(0, colon).trim().toLowerCase();
			String value = line.substring(colon + 1).trim();
			if (key.equals("content-disposition")) {
				name = param(value, "name");
				filename = param(value, "filename");
			} else if (key.equals("content-type")) {
				type = value;
			}
		}
		if (name == null) {
			return;
		}
		if (filename != null) {
			files.add(new Part(name, filename, type, data));
		} else {
			fields.put(name, new String(data, StandardCharsets.UTF_8));
		}
	}

	/** A quoted parameter of a Content-Disposition value (okhttp writes %22, %0A, %0D for ", LF, CR). */
	private static String param(String value, String key) {
		String look = key + "=\"";
		int i = 0;
		while ((i = value.indexOf(look, i)) >= 0) {
			if (i == 0 || value.charAt(i - 1) == ' ' || value.charAt(i - 1) == ';') {
				int start = i + look.length();
				int end = value.indexOf('"', start);
				if (end < 0) {
					end = value.length();
				}
				return value.substring(start, end).replace("%22", "\"").replace("%0A", "\n")
						.replace("%0D", "\r");
			}
			i += look.length();
		}
		return null;
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer: for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) {
				if (hay[i + j] != needle[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
