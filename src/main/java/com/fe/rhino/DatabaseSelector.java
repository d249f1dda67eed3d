package com.fe.rhino;

import com.fe.Config;

/**
 * Base of the script objects that write into a database (DbWrapper, RtrsDownload): holds the
 * name of the database they write to, the market database unless a script selects another.
 */
public class DatabaseSelector {
	protected String db = Config.getString("db_mkt_name");

	public DatabaseSelector() {
	}

	public String getDb() {
		return db;
	}

	/**
	 * @param db name of the database, e.g. fundamental (a db_*_name setting)
	 */
	public void setDb(String db) {
		this.db = db;
	}
}
