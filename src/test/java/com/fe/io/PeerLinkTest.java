/*
 * Starts a connection server on a free loopback port, connects a PeerClient to it under the name
 * looppeer, and waits until the server has registered that name. The echo test sends an Echo
 * subclass to that peer and blocks on a static one-slot queue that the overridden callBack fills.
 * It then checks that the counter and the start time came back and that the peer time and
 * environment are set. The other test checks the error text for a name no peer registered, and
 * each test closes the client before shutting the server down.
 */
package com.fe.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fe.io.client.PeerClient;
import com.fe.io.msg.ServerEchoTest;
import com.fe.io.server.ServerConnectionHandler;
import com.fe.p2p.websocket.CommandMain;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The peer link: a peer connected on loopback runs an echo and sends it back to the
 * sender's callBack.
 */
public class PeerLinkTest {

	/**
	 * The echo as it comes back to the sender.
	 */
	public static class Echo extends ServerEchoTest {
		/**
		 * Static so that whichever Echo instance receives callBack can reach the test thread; with
		 * capacity 1, add throws if a second echo arrives before the first is taken.
		 */
		static BlockingQueue<Echo> back = new ArrayBlockingQueue<Echo>(1);

		@Override
		public void callBack() {
			// Keeps the base class behaviour before handing the echo to the test.
			super.callBack();
			back.add(this);
		}
	}

	private PeerClient peer;

	@Before
	public void start() throws Exception {
		// Port 0 lets the system pick a free port; start returns the bound port, which the client
		// then uses.
		int port = ServerConnectionHandler.start("127.0.0.1", 0);
		peer = new PeerClient("127.0.0.1", port, "looppeer");
		new Thread(peer).start();
		// The client registers asynchronously on its own thread, so this polls up to 100 times at
		// 50 ms, about 5 s in all.
		for (int i = 0; i < 100 && ServerConnectionHandler.getServerConnection("looppeer") == null; i++)
			Thread.sleep(50);
	}

	@After
	public void stop() {
		peer.close();
		ServerConnectionHandler.shutdown();
	}

	@Test
	public void echoComesBackFromThePeer() throws Exception {
		String peers = new CommandMain("peers").validate();
		assertTrue(peers, peers.startsWith("looppeer (127.0.0.1)"));

		Echo echo = new Echo();
		echo.setCounter(7);
		echo.setStarttime(1234);
		echo.send("looppeer");
		// poll returns null after 10 s without an echo, which assertNotNull then reports.
		Echo back = Echo.back.poll(10, TimeUnit.SECONDS);
		assertNotNull(back);
		assertEquals(7, back.getCounter());
		assertEquals(1234, back.getStarttime());
		assertTrue(back.getPeertime() > 0);
		assertNotNull(back.getEnv());
	}

	@Test
	public void unknownPeerIsRefused() {
		try {
			new Echo().send("nosuchpeer");
			fail("sent to a peer that is not connected");
		} catch (Exception e) {
			// send throws for any name no peer registered, with the name appended to this message.
			assertEquals("Peer not connected:nosuchpeer", e.getMessage());
		}
	}
}
