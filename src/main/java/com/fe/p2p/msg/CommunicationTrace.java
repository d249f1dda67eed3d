package com.fe.p2p.msg;

import com.fe.p2p.websocket.WSServer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the console traces of the messages between the server and its peers (set with the console
 * command trace): the messages of the peers in PEERS, except those whose class simple name is in
 * IGNORE_CLASS, are shown to every open console.
 */
public class CommunicationTrace {

	public static List<String> PEERS = new CopyOnWriteArrayList<String>();

	public static List<String> IGNORE_CLASS = new CopyOnWriteArrayList<String>();

	/**
	 * Shows the message to the consoles when its peer is traced and its class is not ignored.
	 * 
	 * @param direction e.g. "to" or "from"
	 */
	public static void trace(String peer, Object message, String direction) {
		if (PEERS.contains(peer) && !IGNORE_CLASS.contains(message.getClass().getSimpleName())) {
			WSServer.consoleToAll(message.getClass().getSimpleName() + " " + direction + " " + peer);
		}
	}
}
