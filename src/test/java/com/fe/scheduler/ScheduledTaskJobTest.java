/*
 * Each test inserts a scheduler row for one task uid, with a daily trigger three seconds ahead
 * and, optionally, a script in scheduler_taskdata. It then builds a private in-memory Quartz
 * scheduler, lets SchedulerEngine load every row into it, and deletes each job that belongs to
 * another row. run starts that scheduler and polls the queue log for this row and trigger time
 * every 500 ms, up to 60 s, until a status appears, then shuts it down, waiting for the job. The
 * tests check the status, the log message and the console output. The id field links insert, run,
 * console and cleanUp.
 */
package com.fe.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fe.Config;
import com.fe.client.TestRun;
import com.fe.db.SchedulerDB;
import com.fe.db.SuperDB;
import com.fe.scheduler.rserve.RServeConnectionPool;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;

/**
 * Scheduler rows of each task kind, put into Quartz by SchedulerEngine and fired as
 * ScheduledTaskJob; the outcome is read from the logs the run writes. The R tasks need R, JRI
 * and the Rserve of scripts/services.sh; the JavaScript task writes into the market database.
 */
public class ScheduledTaskJobTest {

	/**
	 * Scheduler database connection, opened anew for each test.
	 */
	private SchedulerDB db = null;
	/**
	 * Id of the row the current test inserted; it stays 0 when nothing was inserted, so cleanUp
	 * deletes nothing.
	 */
	private int id = 0;

	@Before
	public void connect() throws Exception {
		db = SuperDB.getSchedulerDB();
		db.connectDB(Config.getString("db_bbsync_name"));
	}

	@After
	public void cleanUp() throws Exception {
		// The trigger rows and the scheduler row are removed only when a row was inserted; the
		// connection is closed either way.
		if (id > 0) {
			PreparedStatement stmt = db.connection().prepareStatement("DELETE FROM scheduler_trigger WHERE scheduler_id=?");
			stmt.setInt(1, id);
			stmt.executeUpdate();
			db.purgeScheduler(id);
		}
		db.closeDB();
	}

	@Test
	public void rScriptThroughJri() throws Exception {
		Map qlog = run("rscript", "x <- 6*7\nprint(x)");
		assertEquals("success", qlog.get("status"));
		// R prints 6*7 as "[1] 42", which is looked for in the console text stored for this run.
		assertTrue(console(qlog), console(qlog).contains("[1] 42"));
	}

	@Test
	public void rScriptThroughRserveUnix() throws Exception {
		Map qlog = run("rscript4rserveunix", "x <- 6*7\nprint(x)");
		assertEquals("success", qlog.get("status"));
		assertTrue(console(qlog), console(qlog).contains("[1] 42"));
		// the run left its R session detached in the pool: attached and closed, its R process ends
		RServeConnectionPool.getRSession(null).getRsession().attach().close();
	}

	@Test
	public void rScriptThroughAnRserveStartedForTheRun() throws Exception {
		Map qlog = run("rscript4weather", "x <- 6*7\nprint(x)");
		assertEquals("success", qlog.get("status"));
		assertTrue(console(qlog), console(qlog).contains("[1] 42"));
	}

	@Test
	public void rScriptThroughRscriptCommand() throws Exception {
		Map qlog = run("rscript4console", "x <- 6*7\nprint(x)");
		assertEquals("success", qlog.get("status"));
		// For this task the output is checked in the log message rather than through console().
		String message = db.getLogMessages(((Number) qlog.get("log_id")).intValue());
		assertTrue(message, message.contains("[1] 42"));
	}

	@Test
	public void rScriptCommandFailsOnItsExitStatus() throws Exception {
		// a temp folder with a space, more standard error than a pipe holds, then an R error
		String tmpdir = System.getProperty("java.io.tmpdir");
		// A folder under target whose name has a space; mkdirs leaves an existing folder as it is.
		File spaced = new File("target", "tmp with space");
		spaced.mkdirs();
		// java.io.tmpdir is JVM-wide, so the old value is put back in the finally block.
		System.setProperty("java.io.tmpdir", spaced.getAbsolutePath());
		try {
			// 1100 lines of 59 dashes plus a newline make 66,000 bytes on standard error before
			// the script prints 42 and fails.
			Map qlog = run("rscript4console", "for (i in 1:1100) message(strrep('-', 59))\nprint(6*7)\nstop(\"no answer\")");
			assertEquals("fail", qlog.get("status"));
			String message = db.getLogMessages(((Number) qlog.get("log_id")).intValue());
			// The failed run's message must keep both the output before the error and the error
			// text.
			assertTrue(message, message.contains("[1] 42") && message.contains("no answer"));
		} finally {
			System.setProperty("java.io.tmpdir", tmpdir);
		}
	}

	@Test
	public void demoTask() throws Exception {
		// A null script stores no taskdata row for this task.
		Map qlog = run("mytask", null);
		assertEquals("success", qlog.get("status"));
		long took = ((java.util.Date) qlog.get("end_time")).getTime() - ((java.util.Date) qlog.get("start_time")).getTime();
		// The run's end and start times in the queue log must lie at least 19,000 ms apart.
		assertTrue("ran " + took + " ms", took >= 19000);
	}

	@Test
	public void javaScriptWritesRecords() throws Exception {
		// A space in the field name becomes an underscore in the table name, so
		// ScheduledTaskJobTest with "js price" writes scheduledtaskjobtest_js_price, as the
		// queries below show.
		String script = "Database.setCommodity('ScheduledTaskJobTest');\n"
				+ "Database.setFieldname('js price');\n"
				+ "Database.createSchemaIfNotExist();\n"
				+ "Database.createNumericRecord('CLF5', 42.5, Today.getTime());\n"
				+ "Database.setFieldname('js note');\n"
				+ "Database.createSValSchemaIfNotExist();\n"
				+ "Database.createStringRecord('CLF5', 'from ' + StackFrame.getData().get('taskuid'), Today.getTime());\n"
				+ "out.println('records written');\n"
				+ "StackFrame.setTasklog('wrote 2 records');\n";
		SuperDB market = new SuperDB();
		market.connectDB(Config.getString("db_mkt_name"));
		try {
			// Stores the script under the rhinoscript field instead of the default rscript.
			Map qlog = run("rhinoscript1", "rhinoscript", script);
			assertEquals("success", qlog.get("status"));
			// The text passed to StackFrame.setTasklog becomes the run's log message.
			assertEquals("wrote 2 records", db.getLogMessages(((Number) qlog.get("log_id")).intValue()));
			ResultSet rs = market.connection().createStatement().executeQuery("SELECT val FROM scheduledtaskjobtest_js_price WHERE contract='CLF5'");
			assertTrue(rs.next());
			assertEquals(42.5, rs.getDouble(1), 0);
			rs = market.connection().createStatement().executeQuery("SELECT sval FROM scheduledtaskjobtest_js_note WHERE contract='CLF5'");
			assertTrue(rs.next());
			// The taskuid in the frame's data is the row's task uid, rhinoscript1.
			assertEquals("from rhinoscript1", rs.getString(1));
		} finally {
			// Cleanup runs in finally so that the tables and the asset_master row go even when an
			// assertion fails.
			Statement st = market.connection().createStatement();
			st.execute("DROP TABLE IF EXISTS scheduledtaskjobtest_js_price, scheduledtaskjobtest_js_note");
			st.execute("CREATE TABLE IF NOT EXISTS asset_master (commodity varchar(50) NOT NULL, "
					+ "commodity_field varchar(100), commodity_fieldoriginal varchar(100))");
			st.execute("DELETE FROM asset_master WHERE commodity='ScheduledTaskJobTest'");
			market.closeDB();
		}
	}

	@Test
	public void failingRScriptIsRecordedAsError() throws Exception {
		// stop() in R makes the run fail, and its log message starts with "R Script Error:".
		Map qlog = run("rscript", "x <- 6*7\nstop(\"no answer\")");
		assertEquals("fail", qlog.get("status"));
		String message = db.getLogMessages(((Number) qlog.get("log_id")).intValue());
		assertTrue(message, message.startsWith("R Script Error:"));
		assertTrue(console(qlog), console(qlog).contains("no answer"));
	}

	@Test
	public void failedRScriptLeavesNoSinkOrConnectionOpen() throws Exception {
		// For each of the two R paths, a failing run is followed by a fresh row that prints the
		// sink count and the number of open connections, expecting "[1] 1 1".
		for (String taskuid : new String[] { "rscript", "rscript4rserveunix" }) {
			assertEquals("fail", run(taskuid, "stop(\"no answer\")").get("status"));
			// cleanUp removes the failed row and connect opens a new connection before the next
			// insert replaces id.
			cleanUp();
			connect();
			Map qlog = run(taskuid, "print(c(sink.number(), nrow(showConnections())))");
			assertTrue(taskuid + ": " + console(qlog), console(qlog).contains("[1] 1 1"));
			cleanUp();
			connect();
		}
		RServeConnectionPool.getRSession(null).getRsession().attach().close();
	}

	@Test
	public void taskUidWithoutClassIsRecordedAsError() throws Exception {
		// the diagnostics bean's debug buffer lists the start and the end of the run
		TestRun debug = new TestRun();
		debug.test_setoadBalancerDebug(10);
		try {
			Map qlog = run("no-such-task", null);
			assertEquals("fail", qlog.get("status"));
			assertEquals("No task found for taskuid:no-such-task", db.getLogMessages(((Number) qlog.get("log_id")).intValue()));
			List msgs = debug.test_getoadBalancerDebugMsg(10);
			// The buffer must hold exactly two entries, the start and the end of this run.
			assertEquals(2, msgs.size());
			assertTrue(msgs.toString(), ((String) msgs.get(0)).endsWith("Run started, scheduler id:" + id + " task:no-such-task"));
			assertTrue(msgs.toString(), ((String) msgs.get(1)).endsWith("Run finished, scheduler id:" + id
					+ " status:fail|No task found for taskuid:no-such-task"));
		} finally {
			// Reset in finally so later tests run with the debug buffer at 0.
			debug.test_setoadBalancerDebug(0);
		}
	}

	@Test
	public void inactiveRowIsNotScheduled() throws Exception {
		// The row is inserted active and then set to -1; the engine must then schedule nothing for
		// it.
		insert("mytask", "rscript", null);
		PreparedStatement stmt = db.connection().prepareStatement("UPDATE scheduler SET active=-1 WHERE id=?");
		stmt.setInt(1, id);
		stmt.executeUpdate();
		Scheduler scheduler = schedulerOfThisRow();
		try {
			assertTrue(scheduler.getJobKeys(GroupMatcher.jobGroupEquals(SchedulerEngine.GROUP)).isEmpty());
		} finally {
			scheduler.shutdown();
		}
	}

	/**
	 * Inserts the row, lets the engine schedule it to fire three seconds from now, and waits for
	 * the run to finish.
	 *
	 * @return the queue log of the run
	 */
	private Map run(String taskuid, String rscript) throws Exception {
		// The script goes into the rscript field by default.
		return run(taskuid, "rscript", rscript);
	}

	/**
	 * @param field the task's form field holding the script (rscript, rhinoscript)
	 */
	private Map run(String taskuid, String field, String script) throws Exception {
		// insert returns second, minute and hour, and insertTime turns them into the fire time
		// that keys this run's queue log.
		long triggerTime = insertTime(insert(taskuid, field, script));
		Scheduler scheduler = schedulerOfThisRow();
		try {
			// Fails early if the engine made no job for the row, instead of polling for a minute.
			assertFalse(scheduler.getJobKeys(GroupMatcher.jobGroupEquals(SchedulerEngine.GROUP)).isEmpty());
			scheduler.start();
			// 120 polls of 500 ms give the run about 60 s to finish.
			for (int i = 0; i < 120; i++) {
				Map qlog = db.listOfQueueLog(id, triggerTime);
				// A queue log row without a status means the run is still going.
				if (qlog != null && qlog.get("status") != null)
					return qlog;
				Thread.sleep(500);
			}
		} finally {
			// shutdown(true) waits for a running job to finish, so no run outlives its test.
			scheduler.shutdown(true);
		}
		throw new AssertionError("the run of " + taskuid + " did not finish");
	}

	private String console(Map qlog) throws Exception {
		// Console output is stored per scheduler row and trigger time.
		String msg = db.getConsoleMsg(id, ((Number) qlog.get("trigger_time")).longValue());
		assertNotNull(msg);
		return msg;
	}

	/**
	 * A Quartz scheduler of its own (not started) with what the engine scheduled of this row only.
	 */
	private Scheduler schedulerOfThisRow() throws Exception {
		Properties props = new Properties();
		// The id in the instance name gives each test its own scheduler, because
		// StdSchedulerFactory hands back an existing one with the same name.
		props.setProperty("org.quartz.scheduler.instanceName", "ScheduledTaskJobTest" + id);
		// One worker thread is enough for one job, and RAMJobStore keeps jobs in memory only.
		props.setProperty("org.quartz.threadPool.threadCount", "1");
		props.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
		Scheduler scheduler = new StdSchedulerFactory(props).getScheduler();
		// The engine schedules every row in the database; the loop below then deletes the jobs of
		// all rows but this one.
		new SchedulerEngine().start(scheduler);
		for (JobKey key : scheduler.getJobKeys(GroupMatcher.jobGroupEquals(SchedulerEngine.GROUP))) {
			if (scheduler.getJobDetail(key).getJobDataMap().getInt("scheduler_id") != id)
				scheduler.deleteJob(key);
		}
		return scheduler;
	}

	/**
	 * Inserts an active scheduler row with one trigger, once a day three seconds from now.
	 *
	 * @return second, minute and hour of the trigger
	 */
	private int[] insert(String taskuid, String field, String script) throws Exception {
		Calendar at = Calendar.getInstance();
		// Three seconds ahead leaves time to schedule before the trigger fires; 23:59:58 becomes
		// 00:00:01, which insertTime moves to the next day.
		at.add(Calendar.SECOND, 3);
		int[] fireAt = { at.get(Calendar.SECOND), at.get(Calendar.MINUTE), at.get(Calendar.HOUR_OF_DAY) };

		PreparedStatement stmt = db.connection().prepareStatement(
				"INSERT INTO scheduler(name,timezone,taskuid,active) VALUES(?,?,?,0)", Statement.RETURN_GENERATED_KEYS);
		stmt.setString(1, "ScheduledTaskJobTest " + taskuid + " " + System.currentTimeMillis());
		// The row uses the JVM's zone, so the trigger fields match the local clock they were read
		// from.
		stmt.setString(2, TimeZone.getDefault().getID());
		stmt.setString(3, taskuid);
		stmt.executeUpdate();
		ResultSet rs = stmt.getGeneratedKeys();
		rs.next();
		id = rs.getInt(1);

		stmt = db.connection().prepareStatement(
				"INSERT INTO scheduler_trigger(scheduler_id,exp_second,exp_minute,exp_hour,exp_week,exp_day,exp_month) VALUES(?,?,?,?,'?','*','*')");
		stmt.setInt(1, id);
		stmt.setString(2, fireAt[0] + "");
		stmt.setString(3, fireAt[1] + "");
		stmt.setString(4, fireAt[2] + "");
		stmt.executeUpdate();

		if (script != null) {
			stmt = db.connection().prepareStatement("INSERT INTO scheduler_taskdata(scheduler_id,field_shortname,val) VALUES(?,?,?)");
			stmt.setInt(1, id);
			stmt.setString(2, field);
			stmt.setString(3, script);
			stmt.executeUpdate();
		}
		return fireAt;
	}

	/**
	 * @return the time the trigger fires next, in milliseconds
	 */
	private long insertTime(int[] fireAt) {
		Calendar at = Calendar.getInstance();
		at.set(Calendar.HOUR_OF_DAY, fireAt[2]);
		at.set(Calendar.MINUTE, fireAt[1]);
		at.set(Calendar.SECOND, fireAt[0]);
		at.set(Calendar.MILLISECOND, 0);
		// If that time today lies more than a second in the past, the next firing is tomorrow; for
		// example, an insert at 23:59:58 gives 00:00:01, which today is long past, so a day is
		// added.
		if (at.getTimeInMillis() < System.currentTimeMillis() - 1000)
			at.add(Calendar.DAY_OF_MONTH, 1);
		return at.getTimeInMillis();
	}
}
