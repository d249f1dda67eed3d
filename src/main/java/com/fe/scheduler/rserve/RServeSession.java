package com.fe.scheduler.rserve;

import org.rosuda.REngine.Rserve.RConnection;

/**
 * A session of the Rserve pool: its connection, the Rserve process it runs in and what it ran.
 */
public class RServeSession {

	private RConnection rconnection = null;
	private int processid = 0;
	private int noexecutions = 0;
	private boolean running = false;
	private String scriptname = null;

	public RConnection getRconnection() {
		return rconnection;
	}

	public void setRconnection(RConnection rconnection) {
		this.rconnection = rconnection;
	}

	public int getProcessid() {
		return processid;
	}

	public int getNoexecutions() {
		return noexecutions;
	}

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	public String getScriptname() {
		return scriptname;
	}

	public void setScriptname(String scriptname) {
		this.scriptname = scriptname;
	}
}
