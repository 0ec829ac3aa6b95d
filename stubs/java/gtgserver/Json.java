// Stand-in for the app's back-end server: a small JSON reader (and writer) for the server's own data files
// in stubs/data (objects become LinkedHashMap, arrays ArrayList, numbers Integer or Double).
package gtgserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {
	private final String s;
	private int p;

	private Json(String s) {
		this.s = s;
	}

	static Object parse(String text) {
		Json j = new Json(text);
		Object v = j.value();
		j.ws();
		if (j.p != j.s.length())
			throw j.error();
		return v;
	}

	/** The JSON text of a value read by parse (maps, lists, strings, numbers, booleans, null). */
	static String write(Object v) {
		// Strings are escaped only for backslash, quote and newline. JSON requires every control
		// character to be escaped, so a tab or carriage return is written raw.
		if (v instanceof String)
			return '"' + ((String) v).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + '"';
		StringBuilder sb = new StringBuilder();
		if (v instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet())
				sb.append(sb.length() == 0 ? "{" : ",").append(write(e.getKey())).append(':').append(write(e.getValue()));
			return sb.length() == 0 ? "{}" : sb.append('}').toString();
		}
		if (v instanceof List) {
			for (Object o : (List<?>) v)
				sb.append(sb.length() == 0 ? "[" : ",").append(write(o));
			return sb.length() == 0 ? "[]" : sb.append(']').toString();
		}
		return String.valueOf(v);
	}

	private IllegalArgumentException error() {
		return new IllegalArgumentException("bad JSON at " + p);
	}

	private void ws() {
		while (p < s.length() && Character.isWhitespace(s.charAt(p)))
			p++;
	}

	private boolean eat(char c) {
		ws();
		if (p < s.length() && s.charAt(p) == c) {
			p++;
			return true;
		}
		return false;
	}

	private Object value() {
		ws();
		if (p >= s.length())
			throw error();
		char c = s.charAt(p);
		if (c == '{') {
			p++;
			Map<String, Object> m = new LinkedHashMap<>();
			if (eat('}'))
				return m;
			do {
				ws();
				String k = string();
				if (!eat(':'))
					throw error();
				m.put(k, value());
			} while (eat(','));
			if (!eat('}'))
				throw error();
			return m;
		}
		if (c == '[') {
			p++;
			List<Object> l = new ArrayList<>();
			if (eat(']'))
				return l;
			do
				l.add(value());
			while (eat(','));
			if (!eat(']'))
				throw error();
			return l;
		}
		if (c == '"')
			return string();
		for (String w : new String[] { "true", "false", "null" })
			if (s.startsWith(w, p)) {
				p += w.length();
				return w.equals("null") ? null : Boolean.valueOf(w.equals("true"));
			}
		int b = p;
		while (p < s.length() && "+-0123456789.eE".indexOf(s.charAt(p)) >= 0)
			p++;
		String n = s.substring(b, p);
		if (n.isEmpty())
			throw error();
		// An integer literal becomes an Integer and throws beyond the int range, while JSON itself
		// sets no size limit on numbers.
		return n.matches("-?\\d+") ? (Object) Integer.valueOf(n) : Double.valueOf(n);
	}

	private String string() {
		if (p >= s.length() || s.charAt(p) != '"')
			throw error();
		p++;
		StringBuilder sb = new StringBuilder();
		while (true) {
			char c = s.charAt(p++);
			if (c == '"')
				return sb.toString();
			if (c == '\\') {
				char e = s.charAt(p++);
				switch (e) {
				case 'n': sb.append('\n'); break;
				case 't': sb.append('\t'); break;
				case 'r': sb.append('\r'); break;
				case 'b': sb.append('\b'); break;
				case 'f': sb.append('\f'); break;
				case 'u': sb.append((char) Integer.parseInt(s.substring(p, p + 4), 16)); p += 4; break;
				default: sb.append(e);
				}
			} else
				sb.append(c);
		}
	}
}
