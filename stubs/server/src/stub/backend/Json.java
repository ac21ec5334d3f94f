package stub.backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the backend's JSON layer: a small writer for its replies (keys keep their
 * insertion order, so errCode comes before data) and a small reader for the few JSON values the
 * app posts (msgList, errorLog content).
 */
final class Json {

	private Json() {
	}

	/** A map whose keys keep their order, from key/value pairs. */
	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i + 1 < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	static String write(Object v) {
		StringBuilder sb = new StringBuilder();
		write(sb, v);
		return sb.toString();
	}

	private static void write(StringBuilder sb, Object v) {
		if (v == null) {
			sb.append("null");
		} else if (v instanceof String) {
			quote(sb, (String) v);
		} else if (v instanceof Double || v instanceof Float) {
			double d = ((Number) v).doubleValue();
			if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15) {
				sb.append((long) d);
			} else {
				sb.append(d);
			}
		} else if (v instanceof Number || v instanceof Boolean) {
			sb.append(v);
		} else if (v instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				if (!first) {
					sb.append(',');
				}
				first = false;
				quote(sb, String.valueOf(e.getKey()));
				sb.append(':');
				write(sb, e.getValue());
			}
			sb.append('}');
		} else if (v instanceof List) {
			sb.append('[');
			boolean first = true;
			for (Object o : (List<?>) v) {
				if (!first) {
					sb.append(',');
				}
				first = false;
				write(sb, o);
			}
			sb.append(']');
		} else {
			quote(sb, v.toString());
		}
	}

	private static void quote(StringBuilder sb, String s) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"':
				sb.append("\\\"");
				break;
			case '\\':
				sb.append("\\\\");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\t':
				sb.append("\\t");
				break;
			default:
				if (c < 0x20 || c == 0x7f || c == '\u2028' || c == '\u2029') {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		sb.append('"');
	}

	/**
	 * Reads one JSON value: objects as ordered maps, arrays as lists, numbers as Double. Throws
	 * IllegalArgumentException on bad input.
	 */
	static Object parse(String s) {
		Reader r = new Reader(s);
		Object v = r.value();
		r.ws();
		if (r.i != s.length()) {
			throw new IllegalArgumentException("trailing text");
		}
		return v;
	}

	private static final class Reader {
		final String s;
		int i;

		Reader(String s) {
			this.s = s;
		}

		void ws() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
				i++;
			}
		}

		char next() {
			if (i >= s.length()) {
				throw new IllegalArgumentException("unexpected end");
			}
			return s.charAt(i++);
		}

		Object value() {
			ws();
			char c = next();
			if (c == '{') {
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				ws();
				if (s.startsWith("}", i)) {
					i++;
					return m;
				}
				while (true) {
					ws();
					if (next() != '"') {
						throw new IllegalArgumentException("key expected");
					}
					String k = string();
					ws();
					if (next() != ':') {
						throw new IllegalArgumentException(": expected");
					}
					m.put(k, value());
					ws();
					c = next();
					if (c == '}') {
						return m;
					}
					if (c != ',') {
						throw new IllegalArgumentException(", expected");
					}
				}
			}
			if (c == '[') {
				List<Object> l = new ArrayList<Object>();
				ws();
				if (s.startsWith("]", i)) {
					i++;
					return l;
				}
				while (true) {
					l.add(value());
					ws();
					c = next();
					if (c == ']') {
						return l;
					}
					if (c != ',') {
						throw new IllegalArgumentException(", expected");
					}
				}
			}
			if (c == '"') {
				return string();
			}
			i--;
			for (String w : new String[] { "true", "false", "null" }) {
				if (s.startsWith(w, i)) {
					i += w.length();
					return w.equals("null") ? null : Boolean.valueOf(w);
				}
			}
			int start = i;
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
				i++;
			}
			if (start == i) {
				throw new IllegalArgumentException("value expected at " + i);
			}
			return Double.valueOf(s.substring(start, i));
		}

		String string() {
			StringBuilder sb = new StringBuilder();
			while (true) {
				char c = next();
				if (c == '"') {
					return sb.toString();
				}
				if (c == '\\') {
					c = next();
					switch (c) {
					case 'n':
						sb.append('\n');
						break;
					case 'r':
						sb.append('\r');
						break;
					case 't':
						sb.append('\t');
						break;
					case 'b':
						sb.append('\b');
						break;
					case 'f':
						sb.append('\f');
						break;
					case 'u':
						if (i + 4 > s.length()) {
							throw new IllegalArgumentException("bad escape");
						}
						sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
						i += 4;
						break;
					default:
						sb.append(c);
					}
				} else {
					sb.append(c);
				}
			}
		}
	}
}
