package com.fe.scheduler;

import com.fe.Config;
import com.fe.client.MigrationMgmt;
import com.fe.connectbl.ConnectBloomberg;
import com.fe.db.BBSyncDB;
import com.fe.db.ContractDB;
import com.fe.db.SuperDB;
import com.fe.migrate.historical.HistoricalMarketData;
import com.fe.util.InputStringTokenParser;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Quartz job of a Bloomberg download schedule (a bbsync row): downloads the schedule's tickers
 * and mapped fields over its dates into the market or the securities database, one
 * &lt;schedule name&gt;_&lt;db field&gt; table a field, and logs the run. rescheduleJobs puts the
 * schedules in the default scheduler at the times of their trigger fields.
 */
public class BloombergDownloadJob implements Job {

	public static final String GROUP = "BLOOMBERG_DOWNLOAD_Group";

	private static String dbname = Config.getString("db_bbsync_name");

	private Logger log = Logger.getLogger(BloombergDownloadJob.class);

	public void execute(JobExecutionContext jobEC) throws JobExecutionException {
		int id = jobEC.getJobDetail().getJobDataMap().getInt("bbsync_id");
		try {
			download(id, "scheduler");
		} catch (Exception e) {
			throw new JobExecutionException(e);
		}
	}

	/**
	 * Reschedules every saved download schedule.
	 */
	public void rescheduleJobs() throws Exception {
		BBSyncDB bbdb = BBSyncDB.getBBSyncDB();
		bbdb.connectDB(dbname);
		Vector schedules;
		try {
			schedules = bbdb.listAll();
		} finally {
			bbdb.closeDB();
		}
		for (int i = 0; i < schedules.size(); i++) {
			Integer id = (Integer) ((Map) schedules.get(i)).get("id");
			try {
				rescheduleJobs(id.intValue());
			} catch (Exception e) {
				log.error("Couldn't schedule the Bloomberg download " + id, e);
			}
		}
	}

	/**
	 * Removes the Quartz job of the schedule and schedules it again when it is still saved with a
	 * trigger.
	 */
	public void rescheduleJobs(int id) throws Exception {
		Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
		JobKey key = new JobKey("bbsync_" + id, GROUP);
		scheduler.deleteJob(key);

		BBSyncDB bbdb = BBSyncDB.getBBSyncDB();
		bbdb.connectDB(dbname);
		Map query;
		try {
			query = bbdb.getDownloadQuery(id);
		} finally {
			bbdb.closeDB();
		}
		String cron = query == null ? null : cronExpression(query);
		if (cron == null) {
			return;
		}
		CronScheduleBuilder schedule = CronScheduleBuilder.cronSchedule(cron);
		if (query.get("timezone") != null) {
			schedule = schedule.inTimeZone(TimeZone.getTimeZone((String) query.get("timezone")));
		}
		JobDetail job = JobBuilder.newJob(BloombergDownloadJob.class).withIdentity(key).usingJobData("bbsync_id", id).build();
		Trigger trigger = TriggerBuilder.newTrigger().withIdentity(key.getName(), GROUP).withSchedule(schedule).build();
		log.info("Bloomberg download " + id + " scheduled (" + cron + "), first run " + scheduler.scheduleJob(job, trigger));
	}

	/**
	 * Quartz cron expression of the schedule's trigger, at trigger_time (HH:mm): type 1 daily,
	 * every trigger_dailyhour hours from then when set; type 2 weekly on the weekdays of
	 * trigger_days (1 = Sunday, or names; all when empty); type 3 monthly on day trigger_day, or
	 * when trigger_week is set on weekday trigger_day of that week of the month. Null for any
	 * other type (no trigger).
	 */
	public static String cronExpression(Map query) throws Exception {
		int type = number(query.get("trigger_type"));
		if (type < 1 || type > 3) {
			return null;
		}
		Calendar time = Calendar.getInstance();
		time.setTime(new SimpleDateFormat("HH:mm").parse((String) query.get("trigger_time")));
		String at = "0 " + time.get(Calendar.MINUTE) + " " + time.get(Calendar.HOUR_OF_DAY);
		if (type == 1) {
			int every = number(query.get("trigger_dailyhour"));
			return at + (every > 0 ? "/" + every : "") + " * * ?";
		}
		if (type == 2) {
			String days = (String) query.get("trigger_days");
			return at + " ? * " + (days == null || days.trim().equals("") ? "*" : days.replaceAll("\\s", ""));
		}
		int day = number(query.get("trigger_day"));
		int week = number(query.get("trigger_week"));
		return week > 0 ? at + " ? * " + day + "#" + week : at + " " + day + " * ?";
	}

	private static int number(Object value) {
		return value == null ? 0 : ((Number) value).intValue();
	}

	/**
	 * Downloads the schedule now.
	 * @param runType kept with the run's log ("scheduler" or "manual")
	 * @return the number of values written
	 */
	public int download(int id, String runType) throws Exception {
		Timestamp started = new Timestamp(System.currentTimeMillis());
		BBSyncDB bbdb = BBSyncDB.getBBSyncDB();
		bbdb.connectDB(dbname);
		try {
			Map query = bbdb.getDownloadQuery(id);
			if (query == null) {
				throw new Exception("No Bloomberg download with id " + id);
			}
			try {
				int written = 0;
				List tickers = new InputStringTokenParser((String) query.get("tickers")).parseFreeTextTokensTrim();
				String sector = (String) query.get("marketsector");
				boolean market = !"false".equalsIgnoreCase((String) query.get("is_mkt_securitydb"));
				String db = Config.getString(market ? "db_mkt_name" : "db_sec_name");

				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
				Date to = query.get("date_to") != null ? (Date) query.get("date_to") : new Date();
				Date from = (Date) query.get("date_from");
				if (from == null) {
					Calendar cal = Calendar.getInstance();
					cal.add(Calendar.DAY_OF_MONTH, -number(query.get("date_recentnumber")));
					from = cal.getTime();
				}

				ArrayList fields = bbdb.fieldMapping4BBSync(id);
				Vector<String> dbFields = new Vector<String>();
				Map<String, String> fieldMapping = new TreeMap<String, String>();
				for (int i = 0; i < fields.size(); i++) {
					Map field = (Map) fields.get(i);
					String bbField = (String) field.get("bb_field");
					String dbField = (String) field.get("db_field");
					Vector data = new ConnectBloomberg(tickers, sdf.format(from), sdf.format(to), bbField, sector,
							new MigrationMgmt()).getData();

					String table = HistoricalMarketData.resolvedColName((String) query.get("name")) + "_"
							+ HistoricalMarketData.resolvedColName(dbField);
					ContractDB cdb = new SuperDB().getContractDB(table, db);
					cdb.connectDB(db);
					try {
						try {
							cdb.getContractTitles(cdb.connection());
						} catch (Exception e) {
							cdb.updateMasterTable(cdb.connection(), (String) query.get("name"), dbField);
							cdb.createTable(cdb.connection(), java.sql.Types.DOUBLE);
						}
						cdb.updateRecords(cdb.connection(), data);
					} finally {
						cdb.closeDB();
					}
					written += data.size();
					dbFields.add(dbField);
					fieldMapping.put(bbField, dbField);
				}
				Timestamp ended = new Timestamp(System.currentTimeMillis());
				if (market) {
					bbdb.updateContractLogs(dbFields, sector, ended, fieldMapping, tickers);
				} else {
					bbdb.updateSecuritiesLogs(dbFields, sector, ended, tickers);
				}
				bbdb.addSyncLogs(id, started, ended, written + " values downloaded", "success", runType);
				bbdb.updateTriggeredDate(id, started, ended);
				return written;
			} catch (Exception e) {
				bbdb.addSyncLogs(id, started, new Timestamp(System.currentTimeMillis()), e.getMessage(), "fail", runType);
				throw e;
			}
		} finally {
			bbdb.closeDB();
		}
	}
}
