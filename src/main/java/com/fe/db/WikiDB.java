/*
 * Wiki user accessor; SuperDB.getWikiDB always returns the MySQL implementation.
 */
package com.fe.db;

import java.util.Vector;

public abstract class WikiDB extends SuperDB {
	public abstract Vector listUsers() throws Exception;
    public abstract String getEncryptedPwd(String userName) throws Exception;
}
