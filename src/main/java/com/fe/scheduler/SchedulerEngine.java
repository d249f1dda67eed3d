package com.fe.scheduler;

import com.fe.Config;
import com.fe.db.SchedulerDB;
import com.fe.db.SuperDB;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

/**
 * Puts the scheduler rows of the database into Quartz: one job of ScheduledTaskJob with its
 * cron trigger for each trigger row of each active scheduler.
 */
public class SchedulerEngine {

	private Logger log = Logger.getLogger(SchedulerEngine.class);

	public static final String GROUP = "MY_SCHEDULER_Group";

	/**
	 * @return the job and trigger name of the cnt-th trigger of scheduler id
	 */
	public String generateUniqueJobName(String name, String taskuid, int id, int cnt) {
		return taskuid + "_" + id + "_" + cnt + "_" + name;
	}

	/**
	 * Schedules the triggers of every active (active not -1), not deleted scheduler row. A row
	 * whose trigger can't be scheduled is logged and left out.
	 *
	 * @return the number of triggers scheduled
	 */
	public int start(Scheduler scheduler) throws Exception {
		SchedulerDB schedulerDB = SuperDB.getSchedulerDB();
		int scheduled = 0;
		try {
			schedulerDB.connectDB(Config.getString("db_bbsync_name"));
			List list = schedulerDB.listScheduler();
			SimpleDateFormat sf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			for (Iterator it = list.iterator(); it.hasNext();) {
				Map m = (Map) it.next();
				Number active = (Number) m.get("active");
				if (active != null && active.intValue() == -1)
					continue;
				int id = ((Number) m.get("id")).intValue();
				String name = (String) m.get("name");
				String taskuid = (String) m.get("taskuid");
				String tz = (String) m.get("timezone");
				Vector triggerData = schedulerDB.getTriggerData(id);
				int cnt = 0;
				for (Iterator it1 = triggerData.iterator(); it1.hasNext(); cnt++) {
					Map row = (Map) it1.next();
					try {
						String cronExpression = new SchedulerEngineUtils().generateCronExpr((String) row.get("exp_second"), (String) row.get("exp_minute"),
								(String) row.get("exp_hour"), (String) row.get("exp_week"), (String) row.get("exp_day"), (String) row.get("exp_month"));
						String jobName = generateUniqueJobName(name, taskuid, id, cnt);
						JobDetail job = JobBuilder.newJob(ScheduledTaskJob.class).withIdentity(jobName, GROUP).usingJobData("scheduler_id", id)
								.usingJobData("trigger_row_id", ((Number) row.get("id")).longValue()).usingJobData("jobdata_updatedtime", sf.format(new Date()))
								.build();
						CronScheduleBuilder cron = CronScheduleBuilder.cronSchedule(cronExpression);
						if (tz != null && !tz.equals(""))
							cron = cron.inTimeZone(TimeZone.getTimeZone(tz));
						Trigger trigger = TriggerBuilder.newTrigger().withIdentity(jobName, GROUP).withSchedule(cron).build();
						scheduler.scheduleJob(job, trigger);
						scheduled++;
						log.debug("scheduled:" + jobName + " cron:" + cronExpression);
					} catch (Exception e) {
						log.error("Error while scheduling scheduler id:" + id + " trigger:" + row.get("id") + " e:" + e.getMessage());
					}
				}
			}
		} finally {
			schedulerDB.closeDB();
		}
		log.info(scheduled + " scheduler triggers scheduled");
		return scheduled;
	}
}
