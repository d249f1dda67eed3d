package com.fe.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Splits a free text typed by a user into tokens: words are separated by commas, semicolons or
 * white space, and a phrase in double quotes is one token.
 */
public class InputStringTokenParser {

	private String text = null;

	public InputStringTokenParser(String text) {
		this.text = text;
	}

	public ArrayList parseFreeTextTokens() {
		ArrayList tokens = new ArrayList();
		if (text == null) {
			return tokens;
		}
		StringBuilder token = new StringBuilder();
		boolean quoted = false;
		for (char c : text.toCharArray()) {
			if (c == '"') {
				quoted = !quoted;
			} else if (!quoted && (c == ',' || c == ';' || Character.isWhitespace(c))) {
				addToken(tokens, token.toString());
				token.setLength(0);
			} else {
				token.append(c);
			}
		}
		addToken(tokens, token.toString());
		return tokens;
	}

	public Vector parseFreeTextTokensLowerCase() {
		Vector tokens = new Vector();
		for (Object token : parseFreeTextTokens()) {
			tokens.add(((String) token).toLowerCase());
		}
		return tokens;
	}

	/**
	 * Splits on commas, semicolons and line breaks only, so a token may hold spaces; each token is
	 * trimmed.
	 */
	public List parseFreeTextTokensTrim() {
		List tokens = new ArrayList();
		if (text != null) {
			for (String token : text.split("[,;\\r\\n]")) {
				addToken(tokens, token.trim());
			}
		}
		return tokens;
	}

	private static void addToken(List tokens, String token) {
		if (token.length() > 0) {
			tokens.add(token);
		}
	}
}
