package com.fe.scheduler.rserve;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.rosuda.REngine.Rserve.RConnection;

/**
 * Pool of the R sessions the Rserve Unix tasks run in. A new session comes attached; one taken
 * back from the pool is detached and is attached by the task.
 */
public class RServeConnectionPool {

	/** every session of this peer, idle and running */
	private static List<RServeSession> sessions = Collections.synchronizedList(new ArrayList<RServeSession>());

	private static ConcurrentLinkedQueue<RServeSession> idle = new ConcurrentLinkedQueue<RServeSession>();

	/**
	 * @param host the Rserve host of a new session, null for the setting rserve_host
	 * @return a session from the pool, or a new one when the pool is empty
	 */
	public static RServeSession getRSession(String host) throws Exception {
		RServeSession session;
		// a session dropped from the pool (see getSessions) is not handed out again
		do {
			session = idle.poll();
		} while (session != null && !sessions.contains(session));
		if (session == null) {
			RConnection con = ConnectionPool.connect(host);
			session = new RServeSession();
			session.setRconnection(con);
			session.setProcessid(con.eval("Sys.getpid()").asInteger());
			sessions.add(session);
		}
		return session;
	}

	/**
	 * Gives a session back to the pool after its run.
	 */
	public static void done(RServeSession session) {
		if (session != null)
			idle.add(session);
	}

	/**
	 * @return the pool's own list of its sessions, idle and running (synchronize on it to walk it)
	 */
	public static List<RServeSession> getSessions() {
		return sessions;
	}
}
