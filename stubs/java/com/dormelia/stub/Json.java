// Part of the stub server that stands in for the app's backend: its JSON reader and writer.
package com.dormelia.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Minimal JSON for the stub server (org.json is not on the plain-JDK runtime): writes Map/List/String/
 * Number/Boolean/null and parses text back into the same types (numbers become Long or Double).
 */
final class Json {
	private final String s;
	private int i;

	private Json(String s) {
		this.s = s;
	}

	/** An ordered object: {@code Json.obj("status", 200, "msg", "...")}. */
	static Map<String, Object> obj(Object... keyValues) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int k = 0; k + 1 < keyValues.length; k += 2) {
			m.put((String) keyValues[k], keyValues[k + 1]);
		}
		return m;
	}

	static String write(Object v) {
		StringBuilder sb = new StringBuilder();
		write(sb, v);
		return sb.toString();
	}

	@SuppressWarnings("unchecked")
	private static void write(StringBuilder sb, Object v) {
		if (v == null) {
			sb.append("null");
		} else if (v instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
				if (!first) {
					sb.append(',');
				}
				first = false;
				quote(sb, e.getKey());
				sb.append(':');
				write(sb, e.getValue());
			}
			sb.append('}');
		} else if (v instanceof Iterable) {
			sb.append('[');
			boolean first = true;
			for (Object o : (Iterable<Object>) v) {
				if (!first) {
					sb.append(',');
				}
				first = false;
				write(sb, o);
			}
			sb.append(']');
		} else if (v instanceof Number || v instanceof Boolean) {
			sb.append(v);
		} else {
			quote(sb, v.toString());
		}
	}

	private static void quote(StringBuilder sb, String str) {
		sb.append('"');
		for (int k = 0; k < str.length(); k++) {
			char c = str.charAt(k);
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
				if (c < 0x20) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		sb.append('"');
	}

	/** Parses JSON text; throws IllegalArgumentException on bad input. */
	static Object parse(String text) {
		Json p = new Json(text);
		Object v = p.value();
		p.ws();
		if (p.i != p.s.length()) {
			throw p.error();
		}
		return v;
	}

	private Object value() {
		ws();
		if (i >= s.length()) {
			throw error();
		}
		char c = s.charAt(i);
		if (c == '{') {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			i++;
			ws();
			if (peek('}')) {
				return m;
			}
			do {
				ws();
				String key = string();
				ws();
				expect(':');
				m.put(key, value());
				ws();
			} while (peek(','));
			expect('}');
			return m;
		}
		if (c == '[') {
			List<Object> l = new ArrayList<Object>();
			i++;
			ws();
			if (peek(']')) {
				return l;
			}
			do {
				l.add(value());
				ws();
			} while (peek(','));
			expect(']');
			return l;
		}
		if (c == '"') {
			return string();
		}
		for (String word : new String[] { "true", "false", "null" }) {
			if (s.startsWith(word, i)) {
				i += word.length();
				return word.equals("null") ? null : Boolean.valueOf(word);
			}
		}
		int start = i;
		while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
			i++;
		}
		String num = s.substring(start, i);
		try {
			return num.matches("-?\\d+") ? (Object) Long.valueOf(num) : (Object) Double.valueOf(num);
		} catch (NumberFormatException e) {
			throw error();
		}
	}

	private String string() {
		expect('"');
		StringBuilder sb = new StringBuilder();
		while (i < s.length() && s.charAt(i) != '"') {
			char c = s.charAt(i++);
			if (c == '\\' && i < s.length()) {
				char e = s.charAt(i++);
				switch (e) {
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
					sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
					i += 4;
					break;
				default:
					sb.append(e);
				}
			} else {
				sb.append(c);
			}
		}
		expect('"');
		return sb.toString();
	}

	private void ws() {
		while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
			i++;
		}
	}

	private boolean peek(char c) {
		if (i < s.length() && s.charAt(i) == c) {
			i++;
			return true;
		}
		return false;
	}

	private void expect(char c) {
		if (!peek(c)) {
			throw error();
		}
	}

	private IllegalArgumentException error() {
		return new IllegalArgumentException("bad JSON at " + i);
	}
}
