package com.fe.scheduler;

import com.fe.Config;
import com.fe.client.Debugger;
import com.fe.db.SchedulerDB;
import com.fe.db.SuperDB;
import com.fe.p2p.P2PService;
import com.fe.scheduler.group.RScriptScheduledTask;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * The Quartz job of a scheduler trigger (job data scheduler_id and trigger_row_id). It builds
 * the stack frame from the scheduler row and its task data, runs the task of the row's taskuid,
 * and records the run, keyed by scheduler id and trigger time, in the queue log, its console
 * message, the scheduler log and the execution plan log.
 */
public class ScheduledTaskJob implements Job {

	private Logger log = Logger.getLogger(ScheduledTaskJob.class);

	public void execute(JobExecutionContext context) throws JobExecutionException {
		JobDataMap jobData = context.getMergedJobDataMap();
		int scheduler_id = jobData.getInt("scheduler_id");
		long trigger_time = context.getScheduledFireTime().getTime();

		SchedulerExePlanLogs exelogs = new SchedulerExePlanLogs(scheduler_id, trigger_time);
		SchedulerDB sdb = SuperDB.getSchedulerDB();
		try {
			sdb.connectDB(Config.getString("db_bbsync_name"));
			Map data = sdb.getScheduler(scheduler_id);
			if (data == null) {
				log.warn("Scheduler id:" + scheduler_id + " not found, job:" + context.getJobDetail().getKey());
				return;
			}
			String inject_code = null;
			if (jobData.containsKey("trigger_row_id"))
				inject_code = (String) sdb.getOneRowTriggerData(jobData.getLong("trigger_row_id")).get("inject_code");

			Date start = new Date();
			Map qlog = new HashMap();
			qlog.put("scheduler_id", scheduler_id);
			qlog.put("trigger_time", trigger_time);
			qlog.put("is_triggered", 1);
			qlog.put("start_time", start);
			qlog.put("host", P2PService.getComputerName());
			qlog.put("inject_code", inject_code);
			Vector qlogs = new Vector();
			qlogs.add(qlog);
			sdb.updateQueueLog(qlogs, null);
			exelogs.log("Triggered, task:" + data.get("taskuid"), 0);

			// the R script runs with the default header code of the task and the code the trigger
			// injects before it
			String rscript = (String) data.get("rscript");
			String header = (String) data.get("rscript_param");
			if (rscript != null && ((header != null && !header.equals("")) || (inject_code != null && !inject_code.equals("")))) {
				data.put("rscript", RScriptScheduledTask.codeInjectConcatenate(header, rscript, inject_code));
				sdb.updateExecutedCodeQLog(scheduler_id, trigger_time, (String) data.get("rscript"));
			}

			StackFrame stackframe = new StackFrame(data, null);
			stackframe.setTrigger_time(trigger_time);

			String status = "success";
			String message = null;
			Debugger.addDebugMsg("Run started, scheduler id:" + scheduler_id + " task:" + data.get("taskuid"), null);
			ScheduledTask task = new ScheduledTaskFactory().getTask((String) data.get("taskuid"));
			if (task == null) {
				status = "fail";
				message = "No task found for taskuid:" + data.get("taskuid");
			} else {
				try {
					task.execute(stackframe);
					message = stackframe.getTasklog();
				} catch (Throwable e) {
					log.error("Task failed scheduler id:" + scheduler_id + " e:" + e);
					status = "fail";
					message = e.getMessage();
				}
			}
			Date end = new Date();
			Debugger.addDebugMsg("Run finished, scheduler id:" + scheduler_id + " status:" + status, status.equals("success") ? null : message);

			int logid = sdb.addSchedulerLog(scheduler_id, start, end, (String) data.get("timezone"), status, message);
			stackframe.setLogid(logid);

			qlog.put("end_time", end);
			qlog.put("status", status);
			qlog.put("log_id", logid);
			qlog.put("console_message", stackframe.getConsole_message());
			sdb.updateQueueLog(qlogs, stackframe.getDbConnectionIds());
			exelogs.log("Finished: " + status, status.equals("success") ? 0 : 1);
		} catch (Exception e) {
			log.error("Error while running scheduler id:" + scheduler_id + " trigger_time:" + trigger_time, e);
			throw new JobExecutionException(e);
		} finally {
			try {
				sdb.closeDB();
			} catch (Exception e) {
			}
		}
	}
}
