package com.fe;

/**
 * A key and its value, as handed to the pages and read from XML attributes.
 */
public class ValueObject {

	private String key = null;

	private String value = null;

	public ValueObject() {
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
