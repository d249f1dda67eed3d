package com.fe.p2p.msg;

import com.fe.io.request.IOServerRequestCallback;

/**
 * Delivers a message to a named peer over the peer link; the peer runs it and the answer comes
 * back to the message's callBack().
 */
public class PostMessage {

	private IOServerRequestCallback message;
	private String server;

	public PostMessage(IOServerRequestCallback message, String server) {
		this.message = message;
		this.server = server;
	}

	public void send() throws Exception {
		message.send(server);
	}
}
