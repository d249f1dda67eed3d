/*
 * Holds one peer's socket on its own daemon thread. run() reads the peer's name, registers this
 * connection with ServerConnectionHandler, then loops reading answers with
 * IOServerRequestCallback.read and running their callBack(). send() frames requests with
 * IOServerRequestCallback.write, which locks the output stream, so several threads can send
 * without mixing frames.
 */
package com.fe.io.server;

import com.fe.io.request.IOServerRequestCallback;
import com.fe.p2p.msg.CommunicationTrace;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * The server's end of a peer's connection. The peer first sends its name, then answers each
 * request sent to it; this thread runs callBack() on each answer.
 */
public class ServerConnection extends Thread {

	private Logger log = Logger.getLogger(ServerConnection.class);

	private Socket socket;
	private DataInputStream in;
	private DataOutputStream out;
	private String user = null;
	private String ip;
	private long connectedtime;

	public ServerConnection(Socket socket) throws IOException {
		super("ServerConnection " + socket.getRemoteSocketAddress());
		setDaemon(true);
		this.socket = socket;
		this.in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		this.ip = socket.getInetAddress().getHostAddress();
	}

	/**
	 * @return the peer name
	 */
	public String getUser() {
		return user;
	}

	public String getIp() {
		return ip;
	}

	/**
	 * @return when the peer connected, in milliseconds
	 */
	public long getConnectedtime() {
		return connectedtime;
	}

	/**
	 * Sends the request to the peer.
	 */
	public void send(IOServerRequestCallback request) throws IOException {
		CommunicationTrace.trace(user, request, "to");
		IOServerRequestCallback.write(out, request);
	}

	@Override
	public void run() {
		try {
			// The name must come first because register() keys the connection by it.
			user = in.readUTF();
			connectedtime = new Date().getTime();
			// A connection already registered under the same name is replaced and closed.
			ServerConnectionHandler.register(this);
			while (true) {
				IOServerRequestCallback answer = IOServerRequestCallback.read(in);
				CommunicationTrace.trace(user, answer, "from");
				// A failing callBack is only logged; the loop ends only on a stream error.
				try {
					answer.callBack();
				} catch (Exception e) {
					log.error("Error in callBack of " + answer.getClass().getName() + " from " + user, e);
				}
			}
		} catch (EOFException e) {
			log.debug("peer disconnected:" + user);
		} catch (IOException e) {
			log.debug("peer connection closed:" + user + " " + e.getMessage());
		} finally {
			// unregister removes the entry only if it still maps to this connection, so a replaced
			// connection closing later leaves its successor registered.
			ServerConnectionHandler.unregister(this);
			close();
		}
	}

	public void close() {
		try {
			// Closing the socket also makes a read blocked in run() throw, which ends that thread.
			socket.close();
		} catch (IOException e) {
		}
	}
}
