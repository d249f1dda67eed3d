package com.fe.client;

import com.fe.Config;

/**
 * Names shared by the beans that check the administrator's login.
 */
public class AdminMgmt {

	/** Session attribute that is "true" while an administrator is logged in. */
	public static String LOGGED_IN_ATTRIBUTE = "$$$AdminLoggedIn";

	/** Session attribute that holds the login of the administrator. */
	public static String LOGGED_IN_USERNAME = "$$$AdminUsername";

	/** Properties file of the administrators: login = PasswordService.encrypt(password). */
	public static String DB_USER_PROPERTY_FILE = Config.getString("admin_users_file");
}
