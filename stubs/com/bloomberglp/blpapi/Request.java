/*
 * Stand-in for Bloomberg's Java API (com.bloomberglp.blpapi). The real library is not served by
 * any package registry, so this small replacement, written only from the calls made in
 * com.fe.connectbl, lets the project's code compile and run here against a local data file.
 * See Session.java for the data file format.
 */
package com.bloomberglp.blpapi;

/**
 * A request: "securities" and "fields" arrays the caller appends to, plus named settings
 * (startDate, endDate, ...) given through set(). Any setting name is accepted and kept.
 */
public class Request {
	private final String operation;
	final Element root = new Element("request");

	Request(String operation) {
		this.operation = operation;
		root.add(new Element("securities"));
		root.add(new Element("fields"));
	}

	String operation() {
		return operation;
	}

	public Element getElement(String name) {
		return root.getElement(name);
	}

	public void set(String name, String value) {
		root.put(name, value);
	}

	public void set(String name, boolean value) {
		root.put(name, value);
	}

	/** The setting as text, or null when it was never set. */
	String setting(String name) {
		Element e = root.find(name);
		return e == null ? null : e.getValueAsString();
	}
}
