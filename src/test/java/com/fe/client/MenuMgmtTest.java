/*
 * Checks that MenuMgmt keeps preferences per login. A FakeDwr request carrying a login can set,
 * overwrite and clear preferences that only that login reads back, and a request without a login
 * is refused with an exception.
 */
package com.fe.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Map;

import org.junit.Test;

/**
 * Preferences of the user logged in to the session.
 */
public class MenuMgmtTest {

	@Test
	public void preferencesOfTheLoggedInUser() throws Exception {
		// Clearing the tester's rows first lets the final check expect an empty map even after an
		// earlier run failed midway.
		ReferenceMgmtTest.sql("DELETE FROM user_preference WHERE login=?", "qx-tester");
		MenuMgmt mgmt = new MenuMgmt(FakeDwr.requestOf("qx-tester"));
		assertTrue(mgmt.updateUserPreference("theme", "dark"));
		// A second value for theme replaces the first, so getUserPref later gives light, not both.
		assertTrue(mgmt.updateUserPreference("theme", "light"));
		assertTrue(mgmt.updateUserPreference("tab", "2"));
		Map prefs = mgmt.getUserPref();
		assertEquals("light", prefs.get("theme"));
		assertEquals("2", prefs.get("tab"));
		// another user does not see them
		assertEquals(null, new MenuMgmt(FakeDwr.requestOf("qx-other")).getUserPref().get("theme"));
		// a null value removes the preference
		mgmt.updateUserPreference("theme", null);
		mgmt.updateUserPreference("tab", null);
		// Both keys were set to null, so nothing is left stored for this login.
		assertEquals(0, mgmt.getUserPref().size());
	}

	@Test
	public void refusedWithoutLogin() throws Exception {
		try {
			new MenuMgmt(FakeDwr.requestOf(null)).updateUserPreference("theme", "dark");
			fail("nobody logged in");
		} catch (Exception e) {
			assertEquals("Not logged in", e.getMessage());
		}
	}
}
