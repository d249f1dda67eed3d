/*
 * Stand-in for Bloomberg's Java API (com.bloomberglp.blpapi). The real library is not served by
 * any package registry, so this small replacement, written only from the calls made in
 * com.fe.connectbl, lets the project's code compile and run here against a local data file.
 * See Session.java for the data file format.
 */
package com.bloomberglp.blpapi;

/** Host and port are kept but unused: the stand-in's "server" is the local data file. */
public class SessionOptions {
	private String serverHost = "localhost";
	private int serverPort = 8194;

	public void setServerHost(String serverHost) {
		this.serverHost = serverHost;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	String describe() {
		return serverHost + ":" + serverPort;
	}
}
