/*
 * Stand-in for Bloomberg's Java API (com.bloomberglp.blpapi). The real library is not served by
 * any package registry, so this small replacement, written only from the calls made in
 * com.fe.connectbl, lets the project's code compile and run here against a local data file.
 * See Session.java for the data file format.
 */
package com.bloomberglp.blpapi;

import java.util.List;

/**
 * An event handed out by Session.nextEvent(). The code compares eventType() with
 * Event.EventType.RESPONSE, PARTIAL_RESPONSE and TIMEOUT; SESSION_STATUS and SERVICE_STATUS are
 * the status events the stand-in queues on start() and openService(), which the code's loops
 * read and skip.
 */
public class Event {
	public enum EventType {
		SESSION_STATUS, SERVICE_STATUS, PARTIAL_RESPONSE, RESPONSE, TIMEOUT
	}

	private final EventType type;
	private final List<Message> messages;

	Event(EventType type, List<Message> messages) {
		this.type = type;
		this.messages = messages;
	}

	public EventType eventType() {
		return type;
	}

	public MessageIterator messageIterator() {
		return new MessageIterator(messages);
	}
}
