package com.fe.json;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A JSON object of string values, written in the order they were put.
 */
public class JSONObject {

	private Map<String, String> map = new LinkedHashMap<String, String>();

	/**
	 * Puts the value under the key, replacing an earlier one.
	 */
	public JSONObject put(String key, String value) throws JSONException {
		if (key == null)
			throw new JSONException("Null key.");
		map.put(key, value);
		return this;
	}

	/**
	 * @return the object as JSON text, e.g. {"rs":"No peers online now"}
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("{");
		for (Map.Entry<String, String> e : map.entrySet()) {
			if (sb.length() > 1)
				sb.append(',');
			quote(e.getKey(), sb);
			sb.append(':');
			if (e.getValue() == null)
				sb.append("null");
			else
				quote(e.getValue(), sb);
		}
		return sb.append('}').toString();
	}

	private static void quote(String s, StringBuilder sb) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			default:
				if (c < 0x20)
					sb.append(String.format("\\u%04x", (int) c));
				else
					sb.append(c);
			}
		}
		sb.append('"');
	}
}
