/*
 * Stand-in for Bloomberg's Java API (com.bloomberglp.blpapi). The real library is not served by
 * any package registry, so this small replacement, written only from the calls made in
 * com.fe.connectbl, lets the project's code compile and run here against a local data file.
 * See Session.java for the data file format.
 */
package com.bloomberglp.blpapi;

/** An element name; the code builds them with new Name("...") and reads them with toString(). */
public final class Name {
	private final String text;

	public Name(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Name && ((Name) o).text.equals(text);
	}

	@Override
	public int hashCode() {
		return text.hashCode();
	}
}
