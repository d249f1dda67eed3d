package com.fe.scheduler.rserve;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.rosuda.REngine.Rserve.RConnection;

/**
 * Pool of the R sessions the Rserve Unix tasks run in. A new session comes attached; one taken
 * back from the pool is detached and is attached by the task.
 */
public class RServeConnectionPool {

	private static ConcurrentLinkedQueue<RServeSession> sessions = new ConcurrentLinkedQueue<RServeSession>();

	/**
	 * @param host the Rserve host of a new session, null for the setting rserve_host
	 * @return a session from the pool, or a new one when the pool is empty
	 */
	public static RServeSession getRSession(String host) throws Exception {
		RServeSession session = sessions.poll();
		if (session == null) {
			RConnection con = ConnectionPool.connect(host);
			session = new RServeSession();
			session.setRconnection(con);
			session.setProcessid(con.eval("Sys.getpid()").asInteger());
		}
		return session;
	}

	/**
	 * Gives a session back to the pool after its run.
	 */
	public static void done(RServeSession session) {
		if (session != null)
			sessions.add(session);
	}
}
