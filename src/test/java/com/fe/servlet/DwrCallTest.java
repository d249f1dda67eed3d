package com.fe.servlet;

import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Bean calls through the DWR servlet of the web application, as a page makes them in one browser
 * session: the session's TestRun counts its calls, and the messages the beans throw for the
 * client reach the page.
 */
public class DwrCallTest {

	private static WebApp server;

	/** The DWR session of the page, as its engine.js keeps it in the cookie DWRSESSIONID. */
	private static final String DWR_SESSION = "DwrCallTest";

	/** The JSESSIONID of the session, once the application has given one. */
	private String session = null;

	@BeforeClass
	public static void start() throws Exception {
		server = new WebApp();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/** Calls a bean method without parameters; returns DWR's reply script. */
	private String call(String bean, String method) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(server.base() + "/dwr/call/plaincall/" + bean + "." + method + ".dwr").openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "text/plain");
		String body = "callCount=1\nc0-scriptName=" + bean + "\nc0-methodName=" + method + "\nc0-id=0\nbatchId=0\ninstanceId=0\npage=%2Fbldb%2F\n"
				+ "scriptSessionId=" + DWR_SESSION + "/page1\n";
		// the page's DWR session comes back with the session cookie
		con.setRequestProperty("Cookie", "DWRSESSIONID=" + DWR_SESSION + (session == null ? "" : "; JSESSIONID=" + session));
		try (OutputStream out = con.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		String cookie = con.getHeaderField("Set-Cookie");
		if (cookie != null && cookie.startsWith("JSESSIONID=")) {
			session = cookie.substring("JSESSIONID=".length(), cookie.indexOf(';'));
		}
		try (InputStream in = con.getInputStream()) {
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		}
	}

	@Test
	public void testRunCountsTheCallsOfItsSession() throws Exception {
		for (int i = 0; i < 3; i++) {
			String reply = call("TestRun", "count");
			assertTrue(reply, reply.contains("handleCallback(\"0\",\"0\"," + i + ")"));
		}
	}

	@Test
	public void messageOfTheBeanReachesThePage() throws Exception {
		String reply = call("TradingMgmt", "loadFirst");
		assertTrue(reply, reply.contains("message:\"You're not authorized to use this functionalities\""));
	}
}
