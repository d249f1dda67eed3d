package com.fe.client;

import org.apache.log4j.Logger;

/**
 * Reports the errors caught by the beans and jobs to the application's log.
 */
public class ClientErrorMgmt {

	private static Logger log = Logger.getLogger(ClientErrorMgmt.class);

	public static void reportError(Exception e, String msg) {
		log.error(msg == null ? String.valueOf(e.getMessage()) : msg + e.getMessage(), e);
	}
}
