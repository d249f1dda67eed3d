package com.fe.auth;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fe.Config;

import java.io.File;

import org.junit.Before;
import org.junit.Test;

/**
 * The superuser password file: the first password given is set, later ones are checked against
 * it, and changePwd replaces it only for the right current password.
 */
public class ValidateSuperUserTest {

	@Before
	public void noPasswordYet() {
		new File(Config.getString("log_error_folder")).mkdirs();
		new File(Config.getString("log_error_folder") + "superuser.pwd").delete();
	}

	@Test
	public void passwordIsSetThenChecked() throws Exception {
		assertTrue(new ValidateSuperUser().validateOrSet("first-Secret"));
		assertTrue(new ValidateSuperUser().validateOrSet("first-Secret"));
		assertFalse(new ValidateSuperUser().validateOrSet("first-secret"));
	}

	@Test
	public void changePwdNeedsTheCurrentPassword() throws Exception {
		ValidateSuperUser su = new ValidateSuperUser();
		su.validateOrSet("old-pass");
		assertFalse(su.changePwd("wrong-pass", "new-pass"));
		assertTrue(su.validateOrSet("old-pass"));
		assertTrue(su.changePwd("old-pass", "new-pass"));
		assertFalse(su.validateOrSet("old-pass"));
		assertTrue(su.validateOrSet("new-pass"));
	}
}
