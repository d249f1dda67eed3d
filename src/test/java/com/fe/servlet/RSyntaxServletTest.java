/*
 * Writes two function names into r_function and fetches the R syntax script that the running
 * application serves. It checks that both names appear quoted in the script and that the
 * template's placeholder has been replaced. The server runs once per class, and the rows are
 * removed after each test so that a rerun starts without them.
 */
package com.fe.servlet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fe.Config;
import com.fe.db.SuperDB;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The R syntax file of the web application lists the function names stored in r_function.
 */
public class RSyntaxServletTest {

	private static WebApp server;

	private static String base;

	/**
	 * One name contains a dot, so a name in that form must also come through exactly as stored.
	 */
	private static final String[] NAMES = { "syntaxTestMean", "syntaxTest.sd" };

	@BeforeClass
	public static void start() throws Exception {
		server = new WebApp();
		base = server.base();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	@After
	public void removeNames() throws Exception {
		SuperDB db = new SuperDB();
		db.connectDB(Config.getString("db_rfunction"));
		try {
			// Deletes only these two names rather than clearing the table, so other rows stay; as
			// an @After method it runs even when the test fails.
			PreparedStatement ps = db.connection().prepareStatement("DELETE FROM r_function WHERE function_name IN (?, ?)");
			ps.setString(1, NAMES[0]);
			ps.setString(2, NAMES[1]);
			ps.executeUpdate();
		} finally {
			db.closeDB();
		}
	}

	@Test
	public void syntaxFileListsTheStoredFunctions() throws Exception {
		SuperDB db = new SuperDB();
		db.connectDB(Config.getString("db_rfunction"));
		try {
			for (String name : NAMES) {
				PreparedStatement ps = db.connection().prepareStatement("INSERT INTO r_function (function_name) VALUES (?)");
				ps.setString(1, name);
				ps.executeUpdate();
			}
		} finally {
			db.closeDB();
		}

		// The script is fetched only after the inserts have run and the database connection is
		// closed, so the list it serves is expected to include them.
		HttpURLConnection con = (HttpURLConnection) new URL(base + "/editarea_0_8_2/reg_syntax/r.js").openConnection();
		String js;
		try (InputStream in = con.getInputStream()) {
			js = IOUtils.toString(in, StandardCharsets.UTF_8);
		}
		assertTrue(js, js.contains("'syntaxTestMean'"));
		assertTrue(js, js.contains("'syntaxTest.sd'"));
		// The load_syntax assignment shows that the rest of the template came through, not just
		// the names.
		assertTrue(js, js.contains("editAreaLoader.load_syntax[\"r\"]"));
		// The placeholder must be gone, not left in place next to the inserted names.
		assertFalse(js, js.contains("[[myfunctions]]"));
	}
}
