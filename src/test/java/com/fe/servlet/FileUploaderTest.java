/*
 * Both tests share one Jetty instance, started and stopped once for the whole class. Each test
 * opens its own connection against the address saved at start: one posts a named text body and
 * expects the same bytes back, the other only checks that DWR's index page answers.
 */
package com.fe.servlet;

import static org.junit.Assert.assertEquals;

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
 * Starts the web application from its web.xml and posts to the upload echo.
 */
public class FileUploaderTest {

	private static WebApp server;

	private static String base;

	@BeforeClass
	public static void start() throws Exception {
		server = new WebApp();
		// The base address is read only after the server has started, because WebApp binds port 0
		// and the port is known only once the connector runs.
		base = server.base();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	@Test
	public void postedTextComesBack() throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(base + "/FileUploader").openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("X-File-Name", "notes.txt");
		try (OutputStream out = con.getOutputStream()) {
			out.write("first line\nsecond line\n".getBytes(StandardCharsets.UTF_8));
		}
		// Asking for the status sends the written body and reads the reply, so a failing upload
		// shows here before any body is read.
		assertEquals(200, con.getResponseCode());
		try (InputStream in = con.getInputStream()) {
			// The body must come back byte for byte, both newlines included.
			assertEquals("first line\nsecond line\n", IOUtils.toString(in, StandardCharsets.UTF_8));
		}
	}

	@Test
	public void dwrIndexIsServed() throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(base + "/dwr/").openConnection();
		assertEquals(200, con.getResponseCode());
	}
}
