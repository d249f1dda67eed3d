package com.fe.util;

import java.security.SecureRandom;

/**
 * Random strings of letters and digits, e.g. for file names.
 */
public class RandomString {

	private static final char[] SYMBOLS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

	private final SecureRandom random = new SecureRandom();
	private final char[] buf;

	public RandomString(int length) {
		if (length < 1)
			throw new IllegalArgumentException("length < 1: " + length);
		buf = new char[length];
	}

	/**
	 * @return a new random string of the length given to the constructor
	 */
	public String nextString() {
		for (int i = 0; i < buf.length; i++)
			buf[i] = SYMBOLS[random.nextInt(SYMBOLS.length)];
		return new String(buf);
	}
}
