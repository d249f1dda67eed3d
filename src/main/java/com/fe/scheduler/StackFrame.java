package com.fe.scheduler;

import com.fe.scheduler.rscript.RScript;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * What one run of a task works on and reports back: the scheduler data (id, name, script_id,
 * restart and the task's form fields such as script, rscript or rhinoscript), the trigger time
 * and log id of the run, and, filled in by the task, the task log, the console output and the
 * ids of the database connections the script opened. Ad hoc R executions carry their script in
 * an RScript instead.
 * The frame is handed to scripts as well (Rhino "StackFrame"), which may set the task log.
 */
public class StackFrame {

	private Map data = null;
	private RScript rscript = null;

	private int logid = 0;
	private long trigger_time = 0;

	private volatile String tasklog = null;
	private volatile String console_message = null;
	private Vector<String> dbConnectionIds = new Vector<String>();

	/**
	 * @param data the scheduler data of the run; null gives an empty map
	 * @param rscript the script of an ad hoc R execution, or null
	 */
	public StackFrame(Map data, RScript rscript) {
		this.data = (data != null) ? data : new HashMap();
		this.rscript = rscript;
	}

	/**
	 * @return the data of the run, never null
	 */
	public Map getData() {
		return data;
	}

	/**
	 * @return the script of an ad hoc execution, or null for scheduled runs
	 */
	public RScript getRscript() {
		return rscript;
	}

	public int getLogid() {
		return logid;
	}

	public void setLogid(int logid) {
		this.logid = logid;
	}

	/**
	 * @return the trigger time of the run in milliseconds; with scheduler_id it keys the queue
	 *         log of the run
	 */
	public long getTrigger_time() {
		return trigger_time;
	}

	public void setTrigger_time(long trigger_time) {
		this.trigger_time = trigger_time;
	}

	/**
	 * @return the log message of the run; tasks set null when the run succeeded
	 */
	public String getTasklog() {
		return tasklog;
	}

	public void setTasklog(String tasklog) {
		this.tasklog = tasklog;
	}

	/**
	 * @return what the script printed to the console, or null
	 */
	public String getConsole_message() {
		return console_message;
	}

	public void setConsole_message(String console_message) {
		this.console_message = console_message;
	}

	/**
	 * @return the ids of the database connections the script opened; tasks add to it
	 */
	public Vector<String> getDbConnectionIds() {
		return dbConnectionIds;
	}

	public String toString() {
		// the data holds whole scripts, so only the scheduler id and name are shown
		return "StackFrame[id:" + data.get("id") + " name:" + data.get("name") + " trigger_time:" + trigger_time + " logid:" + logid + "]";
	}
}
