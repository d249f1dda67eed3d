package com.fe.p2p;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Runs TestDiscoveryServer and TestDiscoveryClient as programs: the client finds the server's pipe
 * and the server logs its message.
 */
public class PipeDemoTest {

	private static Process start(String mainClass) throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		ProcessBuilder pb = new ProcessBuilder(java, "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-cp",
				System.getProperty("java.class.path"), mainClass);
		pb.redirectErrorStream(true);
		return pb.start();
	}

	/** @return true when a line of the output contains text before the timeout */
	private static boolean waitFor(BufferedReader out, String text, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		String line;
		while (System.currentTimeMillis() < end && (line = out.readLine()) != null) {
			if (line.contains(text)) {
				return true;
			}
		}
		return false;
	}

	@Test(timeout = 300000)
	public void clientMessageReachesServer() throws Exception {
		Process server = start("com.fe.p2p.TestDiscoveryServer");
		BufferedReader serverOut = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
		Process client = null;
		try {
			assertTrue("server pipe", waitFor(serverOut, "Publishing Adv", 60000));
			// JXTA discovery may answer with the server's other advertisement: a new client asks again
			boolean received = false;
			for (int i = 0; i < 3 && !received; i++) {
				if (client != null) {
					client.destroyForcibly().waitFor();
				}
				client = start("com.fe.p2p.TestDiscoveryClient");
				received = waitFor(serverOut, "Message  created at :", 40000);
			}
			assertTrue("message at the server", received);
		} finally {
			if (client != null) {
				client.destroyForcibly().waitFor();
			}
			server.destroyForcibly().waitFor();
		}
	}
}
