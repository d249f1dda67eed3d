/*
 * Ties the default Quartz scheduler to the web application's life: on start it runs the scheduler,
 * adds one Bloomberg sync job per entry of the two mapping XMLs, then lets BloombergDownloadJob
 * and SchedulerEngine add theirs; on stop it shuts the scheduler down. Every start step shares one
 * try, so the first exception skips all later steps and is only logged.
 */
package com.fe.scheduler;

import com.fe.Config;
import com.fe.xml.XMLScheduledJob;

import java.util.Vector;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.Scheduler;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Starts the Quartz scheduler and the jobs it runs with the web application, and stops it with
 * the application.
 */
public class SchedulerStartListener implements ServletContextListener {

	private Logger log = Logger.getLogger(SchedulerStartListener.class);

	public void contextInitialized(ServletContextEvent event) {
		try {
			Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
			scheduler.start();

			// Bloomberg syncs of the mapping XMLs and the saved Bloomberg download schedules
			String[] mappings = { Config.getString("xls_mkt_bloomberg_mapping"), Config.getString("xls_sec_bloomberg_mapping") };
			for (String mapping : mappings) {
				Vector jobs = XMLScheduledJob.getSchedulerMapping(mapping);
				for (int i = 0; i < jobs.size(); i++) {
					XMLScheduledJob job = (XMLScheduledJob) jobs.get(i);
					// An entry without its own folder takes the mapping path it was read from.
					if (job.getConfolder() == null) {
						job.setConfolder(mapping);
					}
					JobDataMap data = new JobDataMap();
					data.put("job", job);
					// Day-of-month is always "?" and a missing weekday means every day, e.g.
					// minute 30, hour 6 and no weekday give "0 30 6 ? * *".
					String weekday = job.getWeekday() == null ? "*" : job.getWeekday();
					scheduler.scheduleJob(JobBuilder.newJob(BloombergSyncJob.class).withIdentity(mapping + "#" + i, "BLOOMBERG_SYNC_Group").usingJobData(data).build(),
							TriggerBuilder.newTrigger().withSchedule(CronScheduleBuilder.cronSchedule(
									"0 " + job.getMinuteNumber() + " " + job.getHourNumber() + " ? * " + weekday)).build());
				}
			}
			new BloombergDownloadJob().rescheduleJobs();
			new SchedulerEngine().start(scheduler);
		} catch (Exception e) {
			log.error("Error while starting the scheduler", e);
		}
	}

	public void contextDestroyed(ServletContextEvent event) {
		try {
			// Shuts down the scheduler got from the same default factory used at start.
			StdSchedulerFactory.getDefaultScheduler().shutdown();
		} catch (Exception e) {
			log.error("Error while stopping the scheduler", e);
		}
	}
}
