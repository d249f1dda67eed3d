package com.fe.servlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The web application started from its web.xml in Jetty, on a free port of 127.0.0.1.
 */
public class WebApp {

	private final Server server = new Server();

	private final ServerConnector connector = new ServerConnector(server);

	public WebApp() throws Exception {
		connector.setHost("127.0.0.1");
		connector.setPort(0);
		server.addConnector(connector);
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/bldb");
		webapp.setParentLoaderPriority(true);
		webapp.setThrowUnavailableOnStartupException(true);
		server.setHandler(webapp);
		server.start();
	}

	/** @return the address of the application, http://127.0.0.1:port/bldb */
	public String base() {
		return "http://127.0.0.1:" + connector.getLocalPort() + "/bldb";
	}

	public void stop() throws Exception {
		server.stop();
	}
}
