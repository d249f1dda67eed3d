package com.fe.p2p.websocket;

import com.fe.Config;

import java.net.URI;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;

public class WSClientTest extends WebSocketClient {

	/**
	 * Counted down by the first message received.
	 */
	private CountDownLatch answered = new CountDownLatch(1);
	
	/**
	 * The draft fixes which WebSocket handshake version the client speaks.
	 */
	public WSClientTest(URI serverUri , Draft draft ) {
		super( serverUri, draft );
	}
	
	@Override
	public void onClose(int code, String reason, boolean remote) {
		System.out.println("connected:");
	}

	@Override
	public void onError(Exception ex) {
		System.out.println("err:");
		ex.printStackTrace();
	}

	@Override
	public void onMessage(String message) {
		System.out.println("Mesgg:"+message);
		answered.countDown();
	}

	@Override
	public void onOpen(ServerHandshake handshake) {
		System.out.println("one open:");
	}

	
	
	/**
	 * Connects to the console of the settings websocket_console_host and websocket_console_port,
	 * sends the arguments as one command line (when there are any), prints the answer and closes.
	 */
	public static void main(String[] args) throws InterruptedException {
		Draft_17 draft = new Draft_17();
		URI uri;
		uri = URI.create("ws://" + Config.getString("websocket_console_host") + ":" + Config.getString("websocket_console_port"));
		WSClientTest test =  new WSClientTest(uri,  draft );
		// connectBlocking runs the connection loop on a thread of its own and waits for the
		// handshake.
		if (test.connectBlocking() && args.length > 0) {
			test.send(String.join(" ", args));
			test.answered.await(10, TimeUnit.SECONDS);
		}
		test.close();
		
	}

}
