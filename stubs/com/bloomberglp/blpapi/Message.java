/*
 * Stand-in for Bloomberg's Java API (com.bloomberglp.blpapi). The real library is not served by
 * any package registry, so this small replacement, written only from the calls made in
 * com.fe.connectbl, lets the project's code compile and run here against a local data file.
 * See Session.java for the data file format.
 */
package com.bloomberglp.blpapi;

/** One message of an event; its content is read through getElement(). */
public class Message {
	private final Element root;

	Message(Element root) {
		this.root = root;
	}

	public Element getElement(String name) {
		return root.getElement(name);
	}

	public Element getElement(Name name) {
		return root.getElement(name);
	}
}
