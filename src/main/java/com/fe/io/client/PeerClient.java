package com.fe.io.client;

import com.fe.Config;
import com.fe.io.request.IOServerRequestCallback;
import com.fe.p2p.P2PService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * A peer's end of the peer link: connects to the server under the peer name, runs each request it
 * receives (executeAtPeer) and sends it back.
 */
public class PeerClient implements Runnable {

	private Logger log = Logger.getLogger(PeerClient.class);

	private Socket socket;
	private DataInputStream in;
	private DataOutputStream out;

	public PeerClient(String host, int port, String peername) throws IOException {
		socket = new Socket(host, port);
		in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		out.writeUTF(peername);
		out.flush();
	}

	@Override
	public void run() {
		try {
			while (true) {
				IOServerRequestCallback request = IOServerRequestCallback.read(in);
				try {
					request.executeAtPeer();
				} catch (Exception e) {
					log.error("Error in executeAtPeer of " + request.getClass().getName(), e);
				}
				IOServerRequestCallback.write(out, request);
			}
		} catch (EOFException e) {
			log.info("server closed the connection");
		} catch (IOException e) {
			log.info("connection closed:" + e.getMessage());
		} finally {
			close();
		}
	}

	public void close() {
		try {
			socket.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Connects to the peer link of the settings peer_link_host and peer_link_port as the peer named
	 * by the first argument (the computer name when there is none) and serves it until it closes.
	 */
	public static void main(String[] args) throws IOException {
		String peername = args.length > 0 ? args[0] : P2PService.getComputerName();
		new PeerClient(Config.getString("peer_link_host"), Integer.parseInt(Config.getString("peer_link_port")), peername).run();
	}
}
