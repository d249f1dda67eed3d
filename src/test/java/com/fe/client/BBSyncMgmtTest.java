/*
 * Tests BBSyncMgmt on Bloomberg data stubbed through BloombergData.use, then checks the rows,
 * Quartz triggers and search index its calls leave behind. Each test creates schedules, mappings
 * and rows whose names start with "qb" and removes them in a finally block, so a rerun starts from
 * the same state. trigger builds the BBSyncTrigger arguments, and rows reads the first column of a
 * parameterised query through the connection of an open Statement.
 */
package com.fe.client;

import static com.fe.connectbl.BloombergData.daysAgo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fe.Config;
import com.fe.connectbl.BloombergData;
import com.fe.data.BBSyncTrigger;
import com.fe.db.BBSyncDB;
import com.fe.db.ReferenceDB;
import com.fe.db.SuperDB;
import com.fe.lucene.LuceneCrawler;
import com.fe.lucene.MyIndexer;
import com.fe.lucene.SearchSession;
import com.fe.scheduler.BloombergDownloadJob;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.Test;
import org.quartz.CronTrigger;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Download schedules, field mapping and reference sync through BBSyncMgmt.
 */
public class BBSyncMgmtTest {

	/**
	 * Name of the bbsync database: used to qualify bbsync_logs in queries run on the market
	 * connection, and as the database that ReferenceDB connects to.
	 */
	private static final String DB = Config.getString("db_bbsync_name");

	/**
	 * saveSchedule and saveSchedule2 take up to three of these in separate argument slots; the
	 * tests expect a time with days "2,4" to become cron "0 30 18 ? * 2,4", and a time with day 5
	 * in the third slot to become "0 15 7 5 * ?".
	 */
	private static BBSyncTrigger trigger(String time, String days, int day) {
		BBSyncTrigger t = new BBSyncTrigger();
		t.setTime(time);
		t.setDays(days);
		t.setDay(day);
		return t;
	}

	/**
	 * Only the connection of st is used; params bind in order starting at JDBC index 1, and
	 * closing the PreparedStatement also closes its ResultSet. Every row's first column is
	 * returned as a String, in the order of the query.
	 */
	private static List<String> rows(Statement st, String sql, Object... params) throws Exception {
		List<String> out = new ArrayList<String>();
		try (PreparedStatement ps = st.getConnection().prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				out.add(rs.getString(1));
			}
		}
		return out;
	}

	@Test
	public void scheduleRescheduleDownloadDelete() throws Exception {
		// QBD1 has one value 9 days old and one 2 days old; only the newer one is expected in the
		// downloaded table, so the old row must fall outside the range given to the schedule.
		BloombergData.use("qb-download.csv", "security,field,date,value",
				"QBD1 Comdty,PX_LAST," + daysAgo(9) + ",1",
				"QBD1 Comdty,PX_LAST," + daysAgo(2) + ",2",
				"QBD2 Comdty,PX_LAST," + daysAgo(1) + ",3");
		BBSyncMgmt mgmt = new BBSyncMgmt("");
		// addMapping returns every mapping; the row whose db_field is qbclose gives the id of the
		// field the schedule downloads. Appending "" makes the id a String, for the Vector of
		// field ids here and for Integer.parseInt in the cleanup.
		Vector mapping = mgmt.addMapping("PX_LAST", "qbclose");
		String fieldId = ReferenceMgmtTest.row(mapping, "db_field", "qbclose").get("id") + "";
		BBSyncDB bbdb = BBSyncDB.getBBSyncDB();
		bbdb.connectDB(Config.getString("db_mkt_name"));
		// This statement is on the market database, so tables of the bbsync database must be
		// qualified with DB.
		Statement st = bbdb.connection().createStatement();
		int id = 0;
		try {
			// Dropping the table first means the asserted rows can come only from this run's
			// download.
			st.execute("DROP TABLE IF EXISTS qbdl_qbclose");
			// a schedule of the same name left by an earlier run would be found instead
			for (Object s : (Vector) mgmt.loadFirst().get("schedules")) {
				if ("qbdl".equals(((Map) s).get("name"))) {
					mgmt.deleteQuery((Integer) ((Map) s).get("id"));
				}
			}
			// saveSchedule with id 0 returns the full schedule list rather than the new id, so the
			// new schedule is found by its name.
			Map saved = mgmt.saveSchedule(0, "qbdl", true, "recent", null, null, "3", new Vector(Arrays.asList(fieldId)),
					"QBD1, QBD2", null, trigger("18:30", "2,4", 0), null, "Comdty", "UTC");
			for (Object s : (Vector) saved.get("schedules")) {
				if ("qbdl".equals(((Map) s).get("name"))) {
					id = (Integer) ((Map) s).get("id");
				}
			}
			Map query = mgmt.getDownloadQuery(id);
			assertEquals(18, query.get("trigger_hour"));
			// The tickers were given as "QBD1, QBD2" and are stored without the space.
			assertEquals("QBD1,QBD2", query.get("tickers"));

			// saving rescheduled the download at its trigger
			Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
			// The job is keyed "bbsync_" + id in BloombergDownloadJob.GROUP; in Quartz's format
			// the expected cron reads second 0, minute 30, hour 18, any day of the month, every
			// month, days of week 2 and 4.
			CronTrigger cron = (CronTrigger) scheduler.getTriggersOfJob(new JobKey("bbsync_" + id, BloombergDownloadJob.GROUP)).get(0);
			assertEquals("0 30 18 ? * 2,4", cron.getCronExpression());

			assertTrue(mgmt.downloadOnDemand(id));
			// Rows are ordered by cdate, so QBD1's value from 2 days ago comes before QBD2's from
			// 1 day ago; the cast to DOUBLE makes the value 2 print as "2".
			assertEquals(Arrays.asList("QBD1=2", "QBD2=3"), rows(st, "SELECT CONCAT(contract, '=', CAST(val AS DOUBLE)) FROM qbdl_qbclose ORDER BY cdate"));
			assertEquals(Arrays.asList("success"), rows(st, "SELECT status FROM " + DB + ".bbsync_logs WHERE bbsync_id=?", id));

			// deleteQuery returns the schedules left, and none of them may still carry the deleted
			// id.
			for (Object s : (Vector) mgmt.deleteQuery(id).get("schedules")) {
				assertFalse(id == (Integer) ((Map) s).get("id"));
			}
		} finally {
			// id stays 0 when the schedule was never found, so the delete is skipped then;
			// asset_master is created if missing so that the DELETE after it cannot fail on a
			// fresh database.
			if (id != 0) mgmt.deleteQuery(id);
			st.execute("DROP TABLE IF EXISTS qbdl_qbclose");
			st.execute("CREATE TABLE IF NOT EXISTS asset_master (commodity varchar(50) NOT NULL, "
					+ "commodity_field varchar(100), commodity_fieldoriginal varchar(100))");
			st.execute("DELETE FROM asset_master WHERE commodity='qbdl'");
			ReferenceMgmtTest.sql("DELETE FROM bbsync_logs WHERE bbsync_id=?", id);
			st.execute("DELETE FROM reference.contractSync WHERE contract_field IN ('QBD1','QBD2')");
			st.close();
			bbdb.closeDB();
			mgmt.deleteMapping(Integer.parseInt(fieldId));
		}
	}

	@Test
	public void triggerTypeFollowsTheOneTriggerGiven() throws Exception {
		BBSyncMgmt mgmt = new BBSyncMgmt("");
		// Unlike saveSchedule, saveSchedule2 returns the new id; the daily trigger goes in the
		// first slot, the one with days in the second and the one with a day of the month in the
		// third.
		int daily = mgmt.saveSchedule2(0, "qbt1", true, "recent", null, null, "1", new Vector(), "", trigger("06:00", null, 0),
				null, null, "Comdty", "UTC");
		int monthly = mgmt.saveSchedule2(0, "qbt3", true, "recent", null, null, "1", new Vector(), "", null, null,
				trigger("07:15", null, 5), "Comdty", "UTC");
		int two = mgmt.saveSchedule2(0, "qbt0", true, "recent", null, null, "1", new Vector(), "", trigger("06:00", null, 0),
				trigger("06:00", "2", 0), null, "Comdty", "UTC");
		try {
			// The daily trigger fires every day at 06:00; the monthly one fires on day 5 at 07:15.
			assertEquals("0 0 6 * * ?", BloombergDownloadJob.cronExpression(mgmt.getDownloadQuery(daily)));
			assertEquals("0 15 7 5 * ?", BloombergDownloadJob.cronExpression(mgmt.getDownloadQuery(monthly)));
			// two triggers at once: none is kept, and nothing is scheduled
			assertEquals(0, mgmt.getDownloadQuery(two).get("trigger_type"));
			// With trigger_type 0, cronExpression gives null, so no cron job exists for this
			// schedule.
			assertNull(BloombergDownloadJob.cronExpression(mgmt.getDownloadQuery(two)));
		} finally {
			mgmt.deleteQuery(daily);
			mgmt.deleteQuery(monthly);
			mgmt.deleteQuery(two);
		}
	}

	@Test
	public void fieldMappingAddedAndDeleted() throws Exception {
		BBSyncMgmt mgmt = new BBSyncMgmt("");
		// ReferenceMgmtTest.row picks from the returned mappings the one whose db_field is
		// qbfield.
		Map added = ReferenceMgmtTest.row(mgmt.addMapping("PX_QB", "qbfield"), "db_field", "qbfield");
		assertEquals("PX_QB", added.get("bb_field"));
		assertEquals("qbfield", added.get("db_field"));
		Vector left = mgmt.deleteMapping((Integer) added.get("id"));
		for (Object m : left) {
			assertFalse(added.get("id").equals(((Map) m).get("id")));
		}
	}

	@Test
	public void referenceFieldsOfAContractAndASecurity() throws Exception {
		BloombergData.use("qb-reference.csv", "security,field,date,value",
				"QBRZ6 Comdty,FUT_LAST_TRADE_DT,,2026-12-18",
				"QBRZ6 Comdty,NAME,,QB FUTURE Dec26",
				"QBRSEC Corp,CPN,,5.5");
		ReferenceDB refdb = ReferenceDB.getReferenceDB();
		refdb.connectDB(DB);
		Statement st = refdb.connection().createStatement();
		try {
			// Stale rows from an earlier run are removed. The security row is inserted with its
			// market sector Corp before the sync, but the contract row is not, so the later
			// assertions need the contract sync to create it.
			st.execute("DELETE FROM contract_info WHERE name='QBRZ6'");
			st.execute("DELETE FROM security_info WHERE name='QBRSEC'");
			st.execute("INSERT INTO security_info(name, marketsector) VALUES('QBRSEC', 'Corp')");
			// The friendly-name mappings decide which Bloomberg fields the contract and security
			// syncs read.
			refdb.addFieldMapping("QB last trade", "FUT_LAST_TRADE_DT");
			refdb.addSecFieldMapping("QB coupon", "CPN");

			BBSyncMgmt mgmt = new BBSyncMgmt("");
			// SuperDB's list of open connections must have the same size after both syncs, which
			// holds only if each closes what it opens.
			int open = SuperDB.getConnectionObjs().size();
			assertTrue(mgmt.bbSynchOneContract("QBRZ6"));
			assertTrue(mgmt.bbSynchOneSecurity("QBRSEC"));
			assertEquals(open, SuperDB.getConnectionObjs().size());

			// FUT_LAST_TRADE_DT is expected both in the contract's last_trade_date column and as a
			// row of contract_info_fields.
			assertEquals(Arrays.asList("2026-12-18"), rows(st, "SELECT last_trade_date FROM contract_info WHERE name='QBRZ6'"));
			assertEquals(Arrays.asList("2026-12-18"), rows(st, "SELECT f.value FROM contract_info_fields f "
					+ "JOIN contract_info c ON c.id=f.contract_id WHERE c.name='QBRZ6' AND f.bb_fieldname='FUT_LAST_TRADE_DT'"));
			assertEquals(Arrays.asList("5.5"), rows(st, "SELECT f.value FROM security_info_fields f "
					+ "JOIN security_info s ON s.id=f.security_id WHERE s.name='QBRSEC' AND f.bb_fieldname='CPN'"));
			// The syncs also reindex, so a search for each name must list it.
			assertTrue(new SearchSession(new MyIndexer(LuceneCrawler.INDEX_TABLE_CONTRACT)).results("QBRZ6", 0).contains("QBRZ6"));
			assertTrue(new SearchSession(new MyIndexer(LuceneCrawler.INDEX_TABLE_SECURITY)).results("QBRSEC", 0).contains("QBRSEC"));
		} finally {
			st.execute("DELETE FROM static_field_mapping WHERE friendly_name='QB last trade'");
			st.execute("DELETE FROM security_static_fieldmapping WHERE friendly_name='QB coupon'");
			// The field rows are found by joining on their parent rows, so they are deleted before
			// those parents.
			st.execute("DELETE f FROM contract_info_fields f JOIN contract_info c ON c.id=f.contract_id WHERE c.name='QBRZ6'");
			st.execute("DELETE f FROM security_info_fields f JOIN security_info s ON s.id=f.security_id WHERE s.name='QBRSEC'");
			st.execute("DELETE FROM contract_info WHERE name='QBRZ6'");
			st.execute("DELETE FROM security_info WHERE name='QBRSEC'");
			st.close();
			refdb.closeDB();
		}
	}
}
