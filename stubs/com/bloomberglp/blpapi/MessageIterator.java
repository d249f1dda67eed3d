/*
 * Stand-in for Bloomberg's Java API (com.bloomberglp.blpapi). The real library is not served by
 * any package registry, so this small replacement, written only from the calls made in
 * com.fe.connectbl, lets the project's code compile and run here against a local data file.
 * See Session.java for the data file format.
 */
package com.bloomberglp.blpapi;

import java.util.Iterator;
import java.util.List;

/** Walks the messages of one event. */
public class MessageIterator {
	private final Iterator<Message> it;

	MessageIterator(List<Message> messages) {
		this.it = messages.iterator();
	}

	public boolean hasNext() {
		return it.hasNext();
	}

	public Message next() {
		return it.next();
	}
}
