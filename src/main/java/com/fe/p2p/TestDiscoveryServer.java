/*
 * Starts a JXTA peer in the constructor and, in run(), publishes a peer advertisement locally and
 * remotely, then opens an input pipe named after the host and waits forever for messages on it.
 * The constructor must finish before run(), because it fills the discovery and pipe services that
 * run() uses. Each received message has its total and per-element sizes printed by
 * printMessageStats, and then the text of its PipeTaskMsg element. The network manager is static,
 * so every instance shares it and stop() shuts it down for all of them.
 */
package com.fe.p2p;

import java.io.File;
import java.net.InetAddress;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.Iterator;

import net.jxta.discovery.DiscoveryService;
import net.jxta.document.AdvertisementFactory;
import net.jxta.document.MimeMediaType;
import net.jxta.endpoint.Message;
import net.jxta.endpoint.MessageElement;
import net.jxta.endpoint.WireFormatMessage;
import net.jxta.endpoint.WireFormatMessageFactory;
import net.jxta.id.IDFactory;
import net.jxta.peergroup.PeerGroup;
import net.jxta.peergroup.PeerGroupID;
import net.jxta.pipe.InputPipe;
import net.jxta.pipe.PipeID;
import net.jxta.pipe.PipeMsgEvent;
import net.jxta.pipe.PipeMsgListener;
import net.jxta.pipe.PipeService;
import net.jxta.platform.NetworkManager;
import net.jxta.protocol.PeerAdvertisement;
import net.jxta.protocol.PipeAdvertisement;
import net.jxta.util.CountingOutputStream;
import net.jxta.util.DevNullOutputStream;

public class TestDiscoveryServer implements Runnable {
	/**
	 * Static and shared: each new instance replaces it, and stop() acts on whichever manager was
	 * started last.
	 */
	protected static transient NetworkManager manager;
	private transient DiscoveryService discovery;
	private PipeService pipeService;
	private InputPipe inputPipe = null;
	private final Object lock = new Object();
	private PipeAdvertisement pipeAdv;
	private PeerGroup netPeerGroup;
	public final static String MESSAGE_NAME_SPACE = "PipeTaskMsg";

	public TestDiscoveryServer() {

		// **
		// configuring the local peer
		try {
			// Rendezvous peer whose configuration is saved under jxta_demo_home/DiscoveryServer
			// (this machine's TCP transport, no multicast) and loaded from there; any startup
			// failure ends the process with -1.
			manager = new NetworkManager(NetworkManager.ConfigMode.ADHOC, "DiscoveryServer",
					ConfigurationFactory.demoHome("DiscoveryServer", true));
			manager.startNetwork();
		} catch (Exception e) {
			e.printStackTrace();
			// The fields below would be left null without a network, so the process exits here
			// instead.
			System.exit(-1);
		}

		// retrieve the netPeerGroup
		netPeerGroup = manager.getNetPeerGroup();

		// retrieve the discovery service
		discovery = netPeerGroup.getDiscoveryService();

		pipeService = netPeerGroup.getPipeService();
	}

	public static void main(String args[]) {
		new TestDiscoveryServer().run();
	}

	/**
	 * to publish itself and it's traditional pipe and waits for a connection
	 **/
	public void run() {
		long lifetime = 2 * 60 * 1000L;
		long expiration = 2 * 60 * 1000L;
		// Pause in milliseconds between the wake-ups of the idle loop below.
		long threadMillis = 3000;
		try {
			// Kept as the name if the host lookup fails, so the peer advertisement and the pipe
			// then both use "[unknown]".
			String pipeName = "[unknown]";
			try {
				pipeName = InetAddress.getLocalHost().getHostName();
			} catch (Exception e) {
				e.printStackTrace();
			}
			PeerAdvertisement pipeManagerPeerAdv = getPeerAdvertisement(pipeName);

			// publish this advertisement
			discovery.publish(pipeManagerPeerAdv, Long.MAX_VALUE,
					Long.MAX_VALUE);
			discovery.remotePublish(pipeManagerPeerAdv, Long.MAX_VALUE);
			pipeAdv = getPipeAdvertisement(pipeName, netPeerGroup);

			// inner class to listen on this pipe
			PipeMsgListener listener = new PipeMsgListener() {
				// called when a message is received
				public void pipeMsgEvent(PipeMsgEvent event) {
					Message message;
					try {
						System.out.println("pipeMsgEvent() called");

						// grab the message from the event
						message = event.getMessage();
						if (message == null) {
							System.out.println("Received an empty message");
							return;
						}

						// get the size of the message
						printMessageStats(message, true);
					} catch (Exception e) {
						e.printStackTrace();
						return;
					}

					// Messages with no elements are dropped quietly before the named element is
					// looked up.
					Iterator it = message.getMessageElements();

					if (!it.hasNext()) {
						return;
					}

					// The constant is passed as the element name, with a null namespace, not as a
					// namespace.
					MessageElement el = message.getMessageElement(null,
							MESSAGE_NAME_SPACE);

					// The element's text is printed as the sender's creation time, next to the
					// local receive time.
					if (el == null || el.toString() == null) {
						System.out.println("null msg received");
					} else {
						Date date = new Date(System.currentTimeMillis());
						System.out.println("Message received at :"
								+ date.toString());
						System.out.println("Message  created at :"
								+ el.toString());
					}
				}
			};

			System.out.println("pipe name:" + pipeName);
			// Registers the listener, so incoming messages arrive through its pipeMsgEvent
			// callback on the pipe service's thread.
			inputPipe = pipeService.createInputPipe(pipeAdv, listener);
			System.out.println("Publishing Adv---------->" + pipeAdv.getID());

			if (inputPipe == null) {
				System.out.println(" cannot open InputPipe");
				// Without an input pipe no message can arrive, so the process ends with -1.
				System.exit(-1);
			}

			// The loop never exits; it only keeps run() alive so the listener keeps receiving, and
			// it swallows interruptions.
			while (true) {
				try {
					System.out.println("Server Sleeping  for :" + threadMillis);
					Thread.sleep(threadMillis);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static PipeAdvertisement getPipeAdvertisement(String pipename,
			PeerGroup pg) {
		PipeID pipeID = null;
		try {
			// The pipe ID comes from the group ID, the pipe name and the fixed string "taskpip".
			// If creation throws, pipeID stays null and the advertisement is still built with it.
			pipeID = MD4ID.createPipeID(pg.getPeerGroupID(), pipename,
					"taskpip");
		} catch (URISyntaxException ex) {
			ex.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		PipeAdvertisement advertisement = (PipeAdvertisement) AdvertisementFactory
				.newAdvertisement(PipeAdvertisement.getAdvertisementType());
		advertisement.setPipeID(pipeID);
		// A propagate pipe delivers each message to every input pipe open on this advertisement.
		advertisement.setType("JxtaPropagate");
		advertisement.setName(pipename); // set the name
		return advertisement;
	}

	/**
	 * method getPeerAdvertisement
	 * 
	 * @param name
	 *            a String
	 * @return PeerAdvertisement
	 */

	public static PeerAdvertisement getPeerAdvertisement(String name)
			throws Exception {
		PeerAdvertisement adv = (PeerAdvertisement) AdvertisementFactory
				.newAdvertisement(PeerAdvertisement.getAdvertisementType());
		// Each call makes a new peer ID and peer group ID rather than reusing this peer's own IDs.
		adv.setPeerID(IDFactory.newPeerID(PeerGroupID.worldPeerGroupID));
		adv.setPeerGroupID(IDFactory.newPeerGroupID(PeerGroupID.defaultNetPeerGroupID));
		adv.setName(name);
		return adv;
	}

	public void stop() {
		// Stops the shared static manager, which ends networking for every instance.
		manager.stopNetwork();
	}

	/**
	 * This method prints the size of a message and of its elements
	 * 
	 * @param msg
	 *            a message
	 * @param printElements
	 *            if true then this method prints the elements in the message
	 *            body as they are read
	 */
	public static void printMessageStats(Message msg, boolean printElements) {
		try {
			MessageElement el;
			Iterator it;
			String key;
			it = msg.getMessageElements();

			System.out
					.println("------------------Begin Message---------------------");

			// Serializes the whole message to the JXTA binary wire format only to measure its
			// total length.
			WireFormatMessage serialized = WireFormatMessageFactory.toWire(msg,
					new MimeMediaType("application/x-jxta-msg"), null);
			System.out.println("Message Size :" + serialized.getByteLength());
			while (it.hasNext()) {
				el = (MessageElement) it.next();
				key = el.getElementName();
				// The counting stream writes into a discarding sink, so each element's size is
				// measured without keeping its bytes.
				CountingOutputStream cnt = new CountingOutputStream(
						new DevNullOutputStream());
				el.sendToStream(cnt);
				long value = cnt.getBytesWritten();
				System.out.println("Element " + key + " : " + value);
				if (printElements)
					System.out.println("[" + el + "]");
			}

			System.out
					.println("-------------------End Message----------------------");
		} catch (Exception failed) {
			// Any failure is printed and swallowed, so the closing marker may not appear.
			failed.printStackTrace();
		}

	}

	/**
	 * Repeats the anonymous listener's steps: prints the stats, then the PipeTaskMsg element or
	 * "null msg received".
	 */
	public void pipeMsgEvent(PipeMsgEvent event) {
		Message message;
		try {
			System.out.println("pipeMsgEvent() called");

			// grab the message from the event
			message = event.getMessage();
			if (message == null) {
				System.out.println("Received an empty message");
				return;
			}

			// get the size of the message
			printMessageStats(message, true);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		Iterator it = message.getMessageElements();

		if (!it.hasNext()) {
			return;
		}

		MessageElement el = message.getMessageElement(null, MESSAGE_NAME_SPACE);

		if (el == null || el.toString() == null) {
			System.out.println("null msg received");
		} else {
			Date date = new Date(System.currentTimeMillis());
			System.out.println("Message received at :" + date.toString());
			System.out.println("Message  created at :" + el.toString());
		}
	}
}
