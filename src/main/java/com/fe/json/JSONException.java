package com.fe.json;

/**
 * Thrown when a value cannot be put into a JSONObject.
 */
public class JSONException extends Exception {

	private static final long serialVersionUID = 1L;

	public JSONException(String message) {
		super(message);
	}
}
