package com.fe.scheduler.rserve;

import com.fe.Config;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.Logger;
import org.rosuda.REngine.Rserve.RConnection;
import org.rosuda.REngine.Rserve.RSession;

/**
 * Detached R sessions on the Rserve of the settings rserve_host and rserve_port. A session is
 * attached for one run and detached back into the pool, so its R process and workspace are
 * kept for the next run.
 */
public class ConnectionPool {

	private static Logger log = Logger.getLogger(ConnectionPool.class);

	private static ConcurrentLinkedQueue<RSession> sessions = new ConcurrentLinkedQueue<RSession>();

	/**
	 * @return a detached session from the pool, or a new one when the pool is empty
	 */
	public static RSession getRSession() throws Exception {
		RSession rs = sessions.poll();
		if (rs == null) {
			rs = connect(null).detach();
		}
		return rs;
	}

	/**
	 * Gives a detached session back to the pool.
	 */
	public static void done(RSession rs) {
		if (rs != null)
			sessions.add(rs);
	}

	/**
	 * Opens a new R session and sets what the tasks read in it: .r_session_id (the process id of
	 * the session) and .r_scripts, the list of the last scripts run in it.
	 *
	 * @param host the Rserve host, null for the setting rserve_host
	 */
	static RConnection connect(String host) throws Exception {
		if (host == null)
			host = Config.getString("rserve_host");
		RConnection con = new RConnection(host, Integer.parseInt(Config.getString("rserve_port")));
		con.eval(".r_session_id <- as.character(Sys.getpid())");
		con.eval(".r_scripts <- character(0)");
		log.debug("new R session on " + host + " process id:" + con.eval(".r_session_id").asString());
		return con;
	}
}
