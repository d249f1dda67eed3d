/*
 * Runs at a peer to total its Rserve pool: every session counts in sessions, running ones also in
 * running, and each session's execution count adds to executions; callBack logs the three figures.
 */
package com.fe.p2p.msg.scheduler.rserve;

import com.fe.io.request.IOServerRequestCallback;
import com.fe.scheduler.rserve.RServeConnectionPool;
import com.fe.scheduler.rserve.RServeSession;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Asks a peer for the figures of its Rserve pool: sessions, running sessions, executions.
 */
public class RServeSessionStat extends IOServerRequestCallback {

	private static Logger log = Logger.getLogger(RServeSessionStat.class);

	private int sessions = 0;
	private int running = 0;
	private long executions = 0;

	public int getSessions() {
		return sessions;
	}

	public void setSessions(int sessions) {
		this.sessions = sessions;
	}

	public int getRunning() {
		return running;
	}

	public void setRunning(int running) {
		this.running = running;
	}

	public long getExecutions() {
		return executions;
	}

	public void setExecutions(long executions) {
		this.executions = executions;
	}

	@Override
	public void executeAtPeer() {
		List<RServeSession> pool = RServeConnectionPool.getSessions();
		// Counting under the pool's lock keeps other code that locks it from changing the list
		// mid-count.
		synchronized (pool) {
			for (RServeSession s : pool) {
				// The counters are only added to, so running executeAtPeer twice on one object
				// doubles them.
				sessions++;
				if (s.isRunning())
					running++;
				executions += s.getNoexecutions();
			}
		}
	}

	@Override
	public void callBack() {
		log.info("Rserve of " + getPeer() + ": sessions:" + sessions + " running:" + running + " executions:" + executions);
	}
}
