package com.fe.client;

import com.fe.Config;

import javax.servlet.http.HttpServletRequest;

/**
 * Bean of the R functions; holds the name of their database (Config db_rfunction).
 */
public class RFunctionMgmt {

	private static String dbname = Config.getString("db_rfunction");

	public RFunctionMgmt(HttpServletRequest request) throws Exception {
	}

	public static String getDBName() {
		return dbname;
	}
}
