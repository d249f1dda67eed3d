/*
 * Runs a websocket console server. The text of each client message is passed as a command line to
 * CommandMain.validate, and the result goes back to that client as JSON under the key rs. Open
 * connections are kept in a static list shared by all instances: onOpen adds to it and onClose
 * removes from it. consoleToAll pushes a line to every listed client under the key c.
 */
package com.fe.p2p.websocket;

import com.fe.Config;
import com.fe.json.JSONException;
import com.fe.json.JSONObject;

import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;
import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class WSServer extends WebSocketServer {

	private Logger log = Logger.getLogger(WSServer.class);
	/**
	 * A copy-on-write list lets consoleToAll iterate while server callbacks add or remove
	 * connections, without a ConcurrentModificationException.
	 */
	private static List<WebSocket> activeConnections = new CopyOnWriteArrayList<WebSocket>();
	
	public WSServer(int port , Draft draft) throws UnknownHostException{
		// Binds to the wildcard address on the given port and offers only the one given draft.
		super(new InetSocketAddress(port), Collections.singletonList(draft));
		
	}

	@Override
	public void onOpen( WebSocket conn, ClientHandshake handshake ) {
		activeConnections.add(conn);
		log.debug("new Connection handshake:"+ handshake.toString());
	}

	@Override
	public void onClose( WebSocket conn, int code, String reason, boolean remote ) {
		activeConnections.remove(conn);
		log.debug("removed: reason"+ reason);
	}

	@Override
	public void onError( WebSocket conn, Exception ex ) {
		ex.printStackTrace();
	}

	@Override
	public void onMessage( WebSocket conn, String message ) {
		String val = new CommandMain(message).validate();
		JSONObject json =  new JSONObject();
		try{
			json.put("rs", val);
			conn.send(json.toString());
		}catch(Exception e){
			log.error("Error onMessage:"+e.getMessage());
		}
		
		
		
	}
	
	public static void consoleToAll(String message){
		if(activeConnections.size()>0){
			for(WebSocket w:activeConnections){
				JSONObject json =  new JSONObject();
				try {
					json.put("c", message);
				} catch (JSONException e) {
				}
				w.send(json.toString());
			}
		}
	}

	/**
	 * Starts the console on the port of the setting websocket_console_port.
	 */
	public static void main( String[] args ) throws UnknownHostException {
		new WSServer(Integer.parseInt(Config.getString("websocket_console_port")), new Draft_17()).start();
	}

}
