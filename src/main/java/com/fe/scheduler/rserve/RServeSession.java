package com.fe.scheduler.rserve;

import org.rosuda.REngine.Rserve.RConnection;
import org.rosuda.REngine.Rserve.RSession;

/**
 * One R process of Rserve used by the Unix tasks, with the run it is working on: script name,
 * scheduler id, trigger time, start time and thread. Between runs it is kept detached.
 */
public class RServeSession {

	private RConnection rconnection = null;
	private RSession rsession = null;

	private String scriptname = null;
	private boolean running = false;
	private int scheduler_id = 0;
	private long trigger_time = 0;
	private long started_time = 0;
	private Thread thread = null;

	private int processid = 0;
	private int noexecutions = 0;
	private String killmessage = null;

	/**
	 * @return the attached connection, or null while the session is detached
	 */
	public RConnection getRconnection() {
		return rconnection;
	}

	public void setRconnection(RConnection rconnection) {
		this.rconnection = rconnection;
	}

	/**
	 * @return the detached session to attach, or null for a new session
	 */
	public RSession getRsession() {
		return rsession;
	}

	public String getScriptname() {
		return scriptname;
	}

	public void setScriptname(String scriptname) {
		this.scriptname = scriptname;
	}

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	public void setScheduler_id(int scheduler_id) {
		this.scheduler_id = scheduler_id;
	}

	public void setTrigger_time(long trigger_time) {
		this.trigger_time = trigger_time;
	}

	public void setStarted_time(long started_time) {
		this.started_time = started_time;
	}

	public void setThread(Thread thread) {
		this.thread = thread;
	}

	/**
	 * @return the process id of the R session on the Rserve host
	 */
	public int getProcessid() {
		return processid;
	}

	public void setProcessid(int processid) {
		this.processid = processid;
	}

	/**
	 * @return the number of runs the session has finished
	 */
	public int getNoexecutions() {
		return noexecutions;
	}

	/**
	 * @return why the session was lost while it ran, or null
	 */
	public String getKillmessage() {
		return killmessage;
	}

	/**
	 * Ends the run: counts it and detaches the connection, so the session can go back to the
	 * pool. When the R process is gone the detach fails and the kill message tells so.
	 */
	public void finished(RConnection con) throws Exception {
		running = false;
		thread = null;
		noexecutions++;
		try {
			rsession = con.detach();
			rconnection = null;
		} catch (Exception e) {
			killmessage = "RServe session process id:" + processid + " was lost while running:" + scriptname + " Error:" + e.getMessage();
			throw e;
		}
	}
}
