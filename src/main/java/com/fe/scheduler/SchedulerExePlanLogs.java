package com.fe.scheduler;

import com.fe.Config;
import com.fe.db.SchedulerDB;
import com.fe.db.SuperDB;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Writes the execution plan log of one run (scheduler id and trigger time): each step a task or
 * the engine reaches, with this machine's name and a reply code.
 */
public class SchedulerExePlanLogs {

	private Logger log = Logger.getLogger(SchedulerExePlanLogs.class);

	private int schedulerId = 0;
	private long triggerTime = 0;

	public SchedulerExePlanLogs(int schedulerId, long triggerTime) {
		this.schedulerId = schedulerId;
		this.triggerTime = triggerTime;
	}

	/**
	 * Adds one entry; a failure to write it is only logged, so the run goes on.
	 */
	public void log(String message, int repcode) {
		SchedulerDB sdb = SuperDB.getSchedulerDB();
		try {
			sdb.connectDB(Config.getString("db_bbsync_name"));
			sdb.addSchedulerExeLogs(schedulerId, triggerTime, new Date(), message, repcode);
		} catch (Exception e) {
			log.error("Error while adding execution plan log scheduler_id:" + schedulerId + " trigger_time:" + triggerTime + " e:" + e.getMessage());
		} finally {
			try {
				sdb.closeDB();
			} catch (Exception e) {
			}
		}
	}
}
