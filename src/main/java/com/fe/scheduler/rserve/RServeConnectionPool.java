package com.fe.scheduler.rserve;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The Rserve sessions of this peer.
 */
public class RServeConnectionPool {

	private static List<RServeSession> sessions = Collections.synchronizedList(new ArrayList<RServeSession>());

	/**
	 * @return the pool's own list of its sessions, idle and running (synchronize on it to walk it)
	 */
	public static List<RServeSession> getSessions() {
		return sessions;
	}
}
