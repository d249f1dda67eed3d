package com.fe.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fe.Config;
import com.fe.db.WikiDB;

import java.util.Arrays;

import org.junit.Test;

/**
 * The wiki of scripts/services.sh: a user's stored password hash accepts the right password and
 * refuses a wrong one; the team page gives each user the rights of its column.
 */
public class WikiAccountsTest {

	@Test
	public void wikiHashAcceptsTheRightPasswordOnly() throws Exception {
		WikiDB db = WikiDB.getWikiDB();
		db.connectDB(Config.getString("db_wiki"));
		try {
			String user = Config.getString("wiki_user").toLowerCase();
			assertTrue(new ValidateWikiPass().validateUser(user, Config.getString("wiki_password"), db));
			assertFalse(new ValidateWikiPass().validateUser(user, Config.getString("wiki_password") + "x", db));
		} finally {
			db.closeDB();
		}
	}

	@Test
	public void teamPageGivesEachUserTheRightsOfItsColumn() throws Exception {
		AuthUser jdoe = new WikiTeamOrgMatrix().getAuthUser("JDoe");
		assertEquals(Arrays.asList("R functions"), jdoe.getRwx());
		assertEquals(Arrays.asList("Scheduler"), jdoe.getRx());
		assertEquals(Arrays.asList("Bloomberg sync"), jdoe.getR());
		AuthUser asmith = new WikiTeamOrgMatrix().getAuthUser("asmith");
		assertEquals(Arrays.asList("Bloomberg sync"), asmith.getRwx());
		assertTrue(asmith.getRx().isEmpty());
		assertEquals(Arrays.asList("R functions"), asmith.getR());
		assertNull(new WikiTeamOrgMatrix().getAuthUser("nobody"));
	}
}
