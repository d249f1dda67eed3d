/*
 * Starts the peer link and then the websocket console when the web application starts, and stops
 * both when it ends. Each start has its own try, so a failing peer link is logged and the console
 * still starts.
 */
package com.fe.p2p.websocket;

import com.fe.Config;
import com.fe.io.server.ServerConnectionHandler;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;
import org.java_websocket.drafts.Draft_17;

/**
 * Starts the peer link (settings peer_link_host, peer_link_port) and the websocket console
 * (websocket_console_port, on all local addresses) with the web application, and stops them with
 * it.
 */
public class ConsoleStartListener implements ServletContextListener {

	private Logger log = Logger.getLogger(ConsoleStartListener.class);

	/**
	 * Stays null when creating the console fails, which contextDestroyed checks before stopping
	 * it.
	 */
	private WSServer console = null;

	public void contextInitialized(ServletContextEvent event) {
		try {
			ServerConnectionHandler.start(Config.getString("peer_link_host"), Integer.parseInt(Config.getString("peer_link_port")));
		} catch (Exception e) {
			log.error("Error while starting the peer link", e);
		}
		try {
			console = new WSServer(Integer.parseInt(Config.getString("websocket_console_port")), new Draft_17());
			console.start();
		} catch (Exception e) {
			log.error("Error while starting the websocket console", e);
		}
	}

	public void contextDestroyed(ServletContextEvent event) {
		// Runs even when the start failed; only the console stop below catches its errors.
		ServerConnectionHandler.shutdown();
		try {
			if (console != null)
				console.stop();
		} catch (Exception e) {
			log.error("Error while stopping the websocket console", e);
		}
	}
}
