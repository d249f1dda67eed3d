/*
 * Runs RtrsDownload for fixed tickers, the CLOSE field and a two-day range, then reads what it
 * stored back from the market database. Before and after each test, the per-ticker tables and
 * their asset_master rows are dropped, so each run starts from empty tables. One test checks the
 * stored rows and the task log. The other checks that an unknown ticker ends start() with an
 * exception carrying the status message and stops the status timer thread.
 */
package com.fe.rhino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fe.Config;
import com.fe.db.SuperDB;
import com.fe.scheduler.StackFrame;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The script object RtrsDownload against the Samba share and the Reuters add-in stand-in that
 * scripts/services.sh starts (data/rtrs-sample.csv): the request goes out, the response comes
 * back and its values land in <ticker>_<field> tables; a status response ends the wait with its
 * message.
 */
public class RtrsDownloadTest {

	private SuperDB market = null;

	@Before
	public void connect() throws Exception {
		market = new SuperDB();
		market.connectDB(Config.getString("db_mkt_name"));
		// Dropping before the test keeps rows left by an interrupted earlier run out of the
		// assertions.
		dropTables();
	}

	@After
	public void cleanUp() throws Exception {
		dropTables();
		market.closeDB();
	}

	@Test
	public void downloadStoresValues() throws Exception {
		// The download writes its task log into this frame, which the assertions read.
		StackFrame frame = new StackFrame(null, null);
		RtrsDownload download = new RtrsDownload(frame);
		download.addTicker("LCOc1");
		download.addTicker("NGc1");
		download.addField("CLOSE");
		// Calendar months count from zero, hence the JANUARY constant; the range 2 to 3 January
		// yields two rows per ticker.
		download.setStartdate(new GregorianCalendar(2025, Calendar.JANUARY, 2));
		download.setEnddate(new GregorianCalendar(2025, Calendar.JANUARY, 3));
		download.start();

		// Each table is named from the lower-cased ticker and field joined by an underscore, for
		// example LCOc1 and CLOSE give lcoc1_close; values come back with eight decimals.
		assertEquals("2025-01-02 LCOc1 75.93000000;2025-01-03 LCOc1 76.51000000", rows("lcoc1_close"));
		assertEquals("2025-01-02 NGc1 3.63500000;2025-01-03 NGc1 3.31500000", rows("ngc1_close"));
		assertTrue(frame.getTasklog(), frame.getTasklog().contains("Ticker:NGc1 # of Records:2 Field:CLOSE"));
	}

	@Test
	public void statusResponseEndsTheWait() throws Exception {
		// the file names of a download are its second: keep clear of the other test's
		Thread.sleep(1100);
		StackFrame frame = new StackFrame(null, null);
		RtrsDownload download = new RtrsDownload(frame);
		download.addTicker("NOSUCH.RIC");
		download.addField("CLOSE");
		download.setStartdate(new GregorianCalendar(2025, Calendar.JANUARY, 2));
		download.setEnddate(new GregorianCalendar(2025, Calendar.JANUARY, 3));
		// Counting timer threads beforehand makes the later comparison ignore timers started
		// elsewhere.
		int timers = timerThreads();
		try {
			download.start();
			fail("a status response must end the download with its message");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("No data for NOSUCH.RIC"));
		}
		// The status response is also recorded in the task log, ahead of any other text.
		assertTrue(frame.getTasklog(), frame.getTasklog().startsWith("Status:failed Msg:No data"));
		// A short pause lets the cancelled timer's thread end before the recount.
		Thread.sleep(100);
		assertEquals("the status check timer is stopped", timers, timerThreads());
	}

	private int timerThreads() {
		// java.util.Timer names its threads Timer-N by default, which is what the name check
		// matches.
		int n = 0;
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().startsWith("Timer-") && t.isAlive())
				n++;
		return n;
	}

	private String rows(String table) throws Exception {
		// DATE(cdate) drops the time of day, so each row prints as date, contract and value.
		ResultSet rs = market.connection().createStatement().executeQuery("SELECT DATE(cdate), contract, val FROM " + table + " ORDER BY cdate");
		StringBuilder sb = new StringBuilder();
		while (rs.next())
			sb.append(sb.length() > 0 ? ";" : "").append(rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3));
		return sb.toString();
	}

	private void dropTables() throws Exception {
		Statement st = market.connection().createStatement();
		st.execute("DROP TABLE IF EXISTS lcoc1_close, ngc1_close");
		// asset_master is created if absent so that the DELETE also runs on a fresh database.
		st.execute("CREATE TABLE IF NOT EXISTS asset_master (commodity varchar(50) NOT NULL, commodity_field varchar(100), commodity_fieldoriginal varchar(100))");
		st.execute("DELETE FROM asset_master WHERE commodity IN ('LCOc1','NGc1')");
	}
}
