package com.fe.io.request;

import com.fe.io.server.ServerConnection;
import com.fe.io.server.ServerConnectionHandler;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * A request sent to a peer over the peer link: the peer runs executeAtPeer() and sends the request
 * back, then the sender runs callBack() on the copy it gets back. Requests travel as their bean
 * properties (java.beans.XMLEncoder), so a subclass keeps what it carries in properties with a
 * getter and a setter and has a public no-arg constructor.
 */
public class IOServerRequestCallback {

	private static Logger log = Logger.getLogger(IOServerRequestCallback.class);

	/**
	 * The peer the request is sent to.
	 */
	private String peer = null;

	public String getPeer() {
		return peer;
	}

	public void setPeer(String peer) {
		this.peer = peer;
	}

	/**
	 * Runs at the peer.
	 */
	public void executeAtPeer() {
	}

	/**
	 * Runs at the sender when the request is back from the peer.
	 */
	public void callBack() {
	}

	/**
	 * Sends the request to the connected peer of that name.
	 */
	public void send(String peer) throws Exception {
		ServerConnection connection = ServerConnectionHandler.getServerConnection(peer);
		if (connection == null)
			throw new Exception("Peer not connected:" + peer);
		setPeer(peer);
		connection.send(this);
	}

	/**
	 * Writes the request: its length, then its properties as XML.
	 */
	public static void write(DataOutputStream out, IOServerRequestCallback request) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		XMLEncoder encoder = new XMLEncoder(bytes);
		encoder.setExceptionListener(e -> log.error("Error while writing " + request.getClass().getName(), e));
		encoder.writeObject(request);
		encoder.close();
		synchronized (out) {
			out.writeInt(bytes.size());
			bytes.writeTo(out);
			out.flush();
		}
	}

	/**
	 * Reads a request written by write.
	 */
	public static IOServerRequestCallback read(DataInputStream in) throws IOException {
		byte[] bytes = new byte[in.readInt()];
		in.readFully(bytes);
		try (XMLDecoder decoder = new XMLDecoder(new ByteArrayInputStream(bytes), null,
				e -> log.error("Error while reading a request", e), IOServerRequestCallback.class.getClassLoader())) {
			return (IOServerRequestCallback) decoder.readObject();
		}
	}
}
