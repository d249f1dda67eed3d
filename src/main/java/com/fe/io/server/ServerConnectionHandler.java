package com.fe.io.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * The peer link of the server: accepts the connections of the peers and keeps them by peer name.
 */
public class ServerConnectionHandler extends Thread {

	private static Logger log = Logger.getLogger(ServerConnectionHandler.class);

	private static Map<String, ServerConnection> connections = new ConcurrentHashMap<String, ServerConnection>();

	private static ServerConnectionHandler handler = null;

	private ServerSocket serverSocket;

	private ServerConnectionHandler(ServerSocket serverSocket) {
		super("ServerConnectionHandler");
		setDaemon(true);
		this.serverSocket = serverSocket;
	}

	/**
	 * Starts accepting peers on the address and port (0 for any free port).
	 * 
	 * @return the port listened on
	 */
	public static synchronized int start(String host, int port) throws IOException {
		if (handler != null)
			throw new IOException("Peer link already started on port " + handler.serverSocket.getLocalPort());
		handler = new ServerConnectionHandler(new ServerSocket(port, 50, InetAddress.getByName(host)));
		handler.start();
		log.info("Peer link listening on " + host + ":" + handler.serverSocket.getLocalPort());
		return handler.serverSocket.getLocalPort();
	}

	/**
	 * Stops accepting peers and closes their connections.
	 */
	public static synchronized void shutdown() {
		if (handler != null) {
			try {
				handler.serverSocket.close();
			} catch (IOException e) {
			}
			handler = null;
		}
		for (ServerConnection c : connections.values()) {
			c.close();
		}
		connections.clear();
	}

	@Override
	public void run() {
		while (!serverSocket.isClosed()) {
			try {
				Socket socket = serverSocket.accept();
				new ServerConnection(socket).start();
			} catch (IOException e) {
				if (!serverSocket.isClosed())
					log.error("Error while accepting a peer", e);
			}
		}
	}

	static void register(ServerConnection connection) {
		ServerConnection old = connections.put(connection.getUser(), connection);
		if (old != null)
			old.close();
		log.info("peer connected:" + connection.getUser() + " (" + connection.getIp() + ")");
	}

	static void unregister(ServerConnection connection) {
		if (connection.getUser() != null)
			connections.remove(connection.getUser(), connection);
	}

	/**
	 * @return the connection of the peer, or null when it is not connected
	 */
	public static ServerConnection getServerConnection(String peer) {
		return peer == null ? null : connections.get(peer);
	}

	public static Iterator<ServerConnection> getAllServerConnection() {
		return connections.values().iterator();
	}
}
