package com.fe.p2p.websocket;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;

public class WSClientTest extends WebSocketClient {

	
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
	}

	@Override
	public void onOpen(ServerHandshake handshake) {
		System.out.println("one open:");
	}

	
	
	public static void main(String[] args) {
		Draft_17 draft_ = new Draft_17();
		URI uri;
		uri = URI.create("ws://10.153.64.10:10008");
		WSClientTest test =  new WSClientTest(uri,  draft_ );
		// WebSocketClient is a Runnable, so its connection loop runs on this separate thread
		// rather than the caller's.
		Thread t = new Thread(test);
		t.start();
		test.close();
		
	}

}
