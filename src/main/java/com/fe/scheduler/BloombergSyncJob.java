/*
 * Runs a scheduled synchronization from the settings Quartz passes in, then appends one status
 * line for the run to a shared log file. The settings come from the "job" entry of the job data
 * map. A missing entry or a day count of zero or less skips both the run and the log line.
 */
package com.fe.scheduler;

import com.fe.client.MigrationMgmt;
import com.fe.connectbl.SyncManager;
import com.fe.xml.XMLScheduledJob;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class BloombergSyncJob implements Job {
	private Logger log = Logger.getLogger(BloombergSyncJob.class);

	public void execute(JobExecutionContext jobEC) throws JobExecutionException {

		XMLScheduledJob job = (XMLScheduledJob)jobEC.getJobDetail().getJobDataMap().get("job");

		if(job != null && job.getDaysNumber() > 0){
			Date start = new Date();
			try {
				log.debug("Synchronization started");
				SyncManager manager = 
					new SyncManager(job.getDaysNumber(), new MigrationMgmt(), job.getConfolder(),job.getDatabase());
				
				manager.setFilename(job.getFilename());
				manager.start();
				
				log.debug("Synchronization done");
				externalLog(start,new Date(),job,true);

			} catch (Exception e) {
				// Any exception from building or running the manager ends here and is not rethrown
				// to Quartz, so the run is only marked Failed in the external log.
				externalLog(start,new Date(),job,false);
			}
			
		
		}


	}
	
	
	
	private void externalLog(Date startTime,Date endTime,XMLScheduledJob job, boolean success){
		 /*
		  * 
		  * No need to log error on the console. However, it is stored on the external log for tracking!
		  *
		  */
		String logFileName = "scheduler.log";
		
		String line = "";
		
		// The log sits beside the config folder: a config folder of /opt/app/conf gives
		// /opt/app/scheduler.log.
		String external_log = new File(job.getConfolder()).getParent()
		+ File.separator + logFileName;
		
		File ext_logFile = new File(external_log);
		
		
		try {
			// Append mode adds each run's line after the earlier ones.
			FileWriter fstream = new FileWriter(ext_logFile, true);
			
			String timeFormat = "dd-MMM hh:mm:ss aaa ";
			line = line + "Config file:" + job.getFilename() ;
			line = line + "\tStarted At:" +new SimpleDateFormat(timeFormat).format(startTime);
			
			// Failed runs get no end time, only the start time and status.
			if(success==true) {
				line = line + "\tEnded At:" +new SimpleDateFormat(timeFormat).format(endTime);
				line = line + "\tStatus:Success"; 
			}else {
				line = line + "\tStatus:Failed";
			}
			
			line = line + "\t #Days:" + job.getDaysNumber();
			
	
			if(!ext_logFile.exists()){
				ext_logFile.createNewFile();
			}
			
			fstream.append(line+"\r\n");
		
			fstream.flush();
			fstream.close();
					
		} catch (Exception e) {
			log.error("Error:"+e.getMessage());
		}
	}

}
