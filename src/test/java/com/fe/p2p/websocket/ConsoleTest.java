/*
 * Drives the console's command parser directly through CommandMain.validate, which returns the
 * reply text, and once through a live websocket server on a free port. The tests cover the help
 * text, the replies for an unknown command, an unknown option and missing parameters, setting and
 * reading the queue-processing delay, and adding and removing traced peers. Tests that change
 * static state restore it, the delay in a finally block and the traced peer list at the end of its
 * test.
 */
package com.fe.p2p.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fe.p2p.msg.CommunicationTrace;
import com.fe.scheduler.balance.hsqldb.LoadBalancingHSQLLayerDB;

import java.net.ServerSocket;
import java.net.URI;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.drafts.Draft_17;
import org.junit.Test;

/**
 * The websocket console: commands through CommandMain and through a websocket client.
 */
public class ConsoleTest {

	@Test
	public void helpListsTheCommands() {
		String help = new CommandMain("help").validate();
		assertTrue(help, help.contains("peers                     - Show online peers"));
		assertTrue(help, help.contains("delay "));
		assertTrue(help, help.contains("trace "));
	}

	@Test
	public void unknownCommandAndBadOptionsGiveHelp() {
		String unknown = new CommandMain("nosuch -x").validate();
		assertTrue(unknown, unknown.startsWith("Unknown command: nosuch"));
		assertTrue(unknown, unknown.contains("Shows all available commands"));

		String bad = new CommandMain("trace -a").validate();
		assertTrue(bad, bad.startsWith("Unrecognized option: -a"));
		assertTrue(bad, bad.contains("usage: trace"));

		String missing = new CommandMain("example").validate();
		assertTrue(missing, missing.startsWith("required minimum parameters,"));
		assertTrue(missing, missing.contains("usage: example"));
	}

	@Test
	public void delaySetAndReadBack() {
		// DELAY_QUEUE_PROCESSING is static and shared with other tests, so the old value is saved
		// and put back.
		int before = LoadBalancingHSQLLayerDB.DELAY_QUEUE_PROCESSING;
		try {
			// A successful set replies with an empty string.
			assertEquals("", new CommandMain("delay -s 500").validate());
			assertEquals("500 ms", new CommandMain("delay").validate());
			// A non-numeric value gives an error reply and leaves the delay at 500, as the next
			// read shows.
			assertTrue(new CommandMain("delay -s fast").validate().startsWith("Error, "));
			assertEquals("500 ms", new CommandMain("delay").validate());
		} finally {
			LoadBalancingHSQLLayerDB.DELAY_QUEUE_PROCESSING = before;
		}
	}

	@Test
	public void commandThroughWebsocketClient() throws Exception {
		int port;
		// Binds port 0 only to learn a free port number; the socket is closed before the websocket
		// server binds it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		WSServer server = new WSServer(port, new Draft_17());
		server.start();
		final BlockingQueue<String> answers = new ArrayBlockingQueue<String>(1);
		WSClientTest client = null;
		try {
			// The server starts asynchronously, so connecting is retried up to 50 times, 100 ms
			// apart.
			for (int i = 0; i < 50 && client == null; i++) {
				WSClientTest c = new WSClientTest(URI.create("ws://127.0.0.1:" + port), new Draft_17()) {
					@Override
					public void onMessage(String message) {
						answers.add(message);
					}
				};
				if (c.connectBlocking())
					client = c;
				else
					Thread.sleep(100);
			}
			client.send("example -i x");
			// The reply to the example command is a JSON object whose rs key holds the result
			// text.
			assertEquals("{\"rs\":\"Command processed with i:x\"}", answers.poll(10, TimeUnit.SECONDS));
		} finally {
			// the client closes, and the server drops the connection, before the server stops: the
			// library deadlocks stopping a server while a close handshake is under way
			if (client != null)
				client.closeBlocking();
			// Waits up to 5 s, 100 polls of 50 ms, for the server to drop the closed connection.
			for (int i = 0; i < 100 && !server.connections().isEmpty(); i++)
				Thread.sleep(50);
			server.stop();
		}
	}

	@Test
	public void tracedPeerWithAHyphenRemoved() {
		new CommandMain("trace -p +host-1").validate();
		// One -p option takes a comma-separated list in which + adds and - removes, and the hyphen
		// inside host-1 must not break the removal.
		new CommandMain("trace -p +host1,-host-1").validate();
		assertFalse(CommunicationTrace.PEERS.contains("host-1"));
		// PEERS is static, so the peer this test added is removed again.
		CommunicationTrace.PEERS.remove("host1");
	}
}
