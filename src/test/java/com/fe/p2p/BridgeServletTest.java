package com.fe.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

import com.fe.Config;
import com.fe.servlet.WebApp;

/**
 * Starts the web application from its web.xml: BridgeServlet starts the JXTA node, its page lists
 * this peer, and stopping the application stops JXTA.
 */
public class BridgeServletTest {

	@Test(timeout = 120000)
	public void startsListsPeersAndStops() throws Exception {
		WebApp server = new WebApp();
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(server.base() + "/BridgeServlet").openConnection();
			assertEquals(200, con.getResponseCode());
			try (InputStream in = con.getInputStream()) {
				String page = IOUtils.toString(in, StandardCharsets.UTF_8);
				assertTrue(page, page.contains(InetAddress.getLocalHost().getHostName()));
				assertTrue(page, page.contains("urn:jxta:"));
			}
			// the page that TestRun.temp_screencapture captures (setting scheduler_page_url) is served
			URL captured = new URL(Config.getString("scheduler_page_url"));
			con = (HttpURLConnection) new URL(server.base().replace("/bldb", "") + captured.getFile()).openConnection();
			assertEquals(200, con.getResponseCode());
		} finally {
			server.stop();
		}
		// the JXTA TCP port is free again
		new ServerSocket(Integer.parseInt(Config.getString("jxta_tcp_port")), 1,
				InetAddress.getByName(Config.getString("jxta_tcp_interface"))).close();
	}
}
