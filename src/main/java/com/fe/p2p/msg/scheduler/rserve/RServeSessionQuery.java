/*
 * Runs at a peer to list the sessions of its Rserve pool, one line each with pid, executions,
 * running state and script name, and with closeAll "true" also closes each session not running and
 * drops it from the pool. executeAtPeer builds the text into sessions, and callBack logs it.
 */
package com.fe.p2p.msg.scheduler.rserve;

import com.fe.io.request.IOServerRequestCallback;
import com.fe.scheduler.rserve.RServeConnectionPool;
import com.fe.scheduler.rserve.RServeSession;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Asks a peer for the Rserve sessions of its pool, one line each; with closeAll "true" the peer
 * also closes the sessions that are not running and drops them from the pool.
 */
public class RServeSessionQuery extends IOServerRequestCallback {

	private static Logger log = Logger.getLogger(RServeSessionQuery.class);

	private String closeAll = null;
	private String sessions = null;

	public String getCloseAll() {
		return closeAll;
	}

	public void setCloseAll(String closeAll) {
		this.closeAll = closeAll;
	}

	public String getSessions() {
		return sessions;
	}

	public void setSessions(String sessions) {
		this.sessions = sessions;
	}

	@Override
	public void executeAtPeer() {
		StringBuilder sb = new StringBuilder();
		List<RServeSession> pool = RServeConnectionPool.getSessions();
		synchronized (pool) {
			for (RServeSession s : pool) {
				sb.append("pid:" + s.getProcessid() + " executions:" + s.getNoexecutions() + " running:" + s.isRunning()
						+ " script:" + s.getScriptname());
				// Only idle sessions are closed; a failed close is logged, the line is still
				// marked closed, and the session still leaves the pool below.
				if ("true".equalsIgnoreCase(closeAll) && !s.isRunning()) {
					try {
						if (s.getRconnection() != null)
							s.getRconnection().close();
					} catch (Exception e) {
						log.error("Error while closing Rserve session " + s.getProcessid(), e);
					}
					sb.append(" closed");
				}
				sb.append("\n");
			}
			if ("true".equalsIgnoreCase(closeAll))
				pool.removeIf(s -> !s.isRunning());
		}
		// An empty pool answers "No Rserve sessions" instead of an empty text.
		sessions = sb.length() == 0 ? "No Rserve sessions" : sb.toString();
	}

	@Override
	public void callBack() {
		log.info("Rserve sessions of " + getPeer() + ":\n" + sessions);
	}
}
