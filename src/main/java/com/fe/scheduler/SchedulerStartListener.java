package com.fe.scheduler;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;
import org.quartz.Scheduler;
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
			new SchedulerEngine().start(scheduler);
		} catch (Exception e) {
			log.error("Error while starting the scheduler", e);
		}
	}

	public void contextDestroyed(ServletContextEvent event) {
		try {
			StdSchedulerFactory.getDefaultScheduler().shutdown();
		} catch (Exception e) {
			log.error("Error while stopping the scheduler", e);
		}
	}
}
