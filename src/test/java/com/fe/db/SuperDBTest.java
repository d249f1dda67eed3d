/*
 * Checks the database layer against the live server. It covers a connection to the bbsync catalog,
 * the concrete MariaDB or MySQL class each SuperDB factory returns, and that accessor methods
 * close their statements. It also checks the queue history filter from two query builders, and
 * team themes plus a daily counter in the infrastructure database. Most factories are static; the
 * contract, util and weather accessors come from an instance and take a database name, and every
 * test that connects closes in finally.
 */
package com.fe.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fe.Config;
import com.fe.db.mariadb.BBSyncDBMariaDB;
import com.fe.db.mariadb.ConstructQueryDBMariaDB;
import com.fe.db.mariadb.DBManagerDBMariaDB;
import com.fe.db.mariadb.FlexiFieldDBMariaDB;
import com.fe.db.mariadb.IExecDBMariaDB;
import com.fe.db.mariadb.InfrastructureDBMariaDB;
import com.fe.db.mariadb.RFunctionDBMariaDB;
import com.fe.db.mariadb.ReferenceDBMariaDB;
import com.fe.db.mariadb.SchedulerDBMariaDB;
import com.fe.db.mariadb.TradeDBMariaDB;
import com.fe.db.mysql.ContractDBMySql;
import com.fe.db.mysql.UtilDBMySql;
import com.fe.db.mysql.WeatherNewDBMySql;
import com.fe.db.sqlserver.ConstructQueryDBSQL;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;

import org.junit.Test;

/**
 * The shipped settings reach the MariaDB server of scripts/services.sh and choose the MariaDB/MySQL
 * classes.
 */
public class SuperDBTest {

	@Test
	public void connectDBReachesTheServerOfTheSettings() throws Exception {
		SuperDB db = new SuperDB();
		db.connectDB(Config.getString("db_bbsync_name"));
		try {
			// isValid waits up to 5 seconds for the server to answer.
			assertTrue(db.connection().isValid(5));
			// The name taken from the settings reaches the driver as the catalog.
			assertEquals("bbsync", db.connection().getCatalog());
		} finally {
			db.closeDB();
		}
	}

	@Test
	public void factoriesChooseTheMariaDBClasses() {
		assertTrue(SuperDB.getBBSyncDB() instanceof BBSyncDBMariaDB);
		assertTrue(SuperDB.getFlexiFieldDB() instanceof FlexiFieldDBMariaDB);
		assertTrue(SuperDB.getReferenceDB() instanceof ReferenceDBMariaDB);
		assertTrue(SuperDB.getSchedulerDB() instanceof SchedulerDBMariaDB);
		assertTrue(SuperDB.getRFunctionDB() instanceof RFunctionDBMariaDB);
		assertTrue(SuperDB.getTradeDB() instanceof TradeDBMariaDB);
		assertTrue(SuperDB.getIExcecDB() instanceof IExecDBMariaDB);
		assertTrue(SuperDB.getDBManagerDB() instanceof DBManagerDBMariaDB);
		assertTrue(SuperDB.getConstructQueryDB() instanceof ConstructQueryDBMariaDB);
		assertTrue(SuperDB.getInfrastructureDB() instanceof InfrastructureDBMariaDB);
		String market = Config.getString("db_mkt_name");
		assertTrue(new SuperDB().getContractDB("cl_close", market) instanceof ContractDBMySql);
		assertTrue(new SuperDB().getUtilDB(market) instanceof UtilDBMySql);
		assertTrue(new SuperDB().getWeatherNewDB(Config.getString("db_weather_new")) instanceof WeatherNewDBMySql);
	}

	/** Open statements of the accessor's connection, as the driver counts them. */
	private static int openStatements(SuperDB db) throws Exception {
		// Unwraps to the driver's own Connection class to read how many of its statements are
		// still open.
		return db.connection().unwrap(com.mysql.jdbc.Connection.class).getActiveStatementCount();
	}

	@Test
	public void accessorsCloseTheirStatements() throws Exception {
		IExecDB iexec = SuperDB.getIExcecDB();
		iexec.connectDB(Config.getString("db_iexec"));
		SchedulerDB scheduler = SuperDB.getSchedulerDB();
		scheduler.connectDB(Config.getString("db_bbsync_name"));
		try {
			// Each call runs once with empty or unknown arguments; the results are ignored, and
			// only statements left open count.
			iexec.listGroups();
			iexec.setGroupOrder(new Vector());
			iexec.listFolders();
			iexec.getFolderName(0);
			iexec.getFolderID("none");
			iexec.listOfFolders("none");
			iexec.renameParentStrategy(0, "none", "none", "none");
			iexec.listStrategies();
			iexec.getStrategy(0);
			iexec.getStrategy("none");
			iexec.getStrategies(new Vector());
			iexec.getUniqueContracts("none");
			iexec.addParameters(new ArrayList<Map>(), "none");
			iexec.removeContract("none", "none");
			iexec.isParent("none");
			scheduler.getThemeTags(0);
			scheduler.getThemeTagName(0);
			// A sum of zero over both connections means every call closed the statements it
			// opened.
			assertEquals(0, openStatements(iexec) + openStatements(scheduler));
		} finally {
			iexec.closeDB();
			scheduler.closeDB();
		}
	}

	@Test
	public void queueHistoryFilterWithoutDatePart() {
		Map filter = new HashMap();
		filter.put("cdatefield", "a.trigger_time");
		// An empty filtervalue leaves out the date part, so only the status condition follows 1=1.
		filter.put("filtervalue", "");
		filter.put("queryCheck", "true");
		filter.put("statfilter", "fail");
		assertEquals("1=1 AND a.status='fail'", new ConstructQueryDBSQL().constructQueueHistoryQuery(filter));
		// The SQL Server builder and the MariaDB builder must give the same text.
		assertEquals("1=1 AND a.status='fail'", new com.fe.db.mariadb.ConstructQueryDBMariaDB().constructQueueHistoryQuery(filter));
	}

	@Test
	public void themesOfAUserAndDailyCounter() throws Exception {
		InfrastructureDB db = SuperDB.getInfrastructureDB();
		db.connectDB(Config.getString("db_infrastructure_name"));
		try (Statement st = db.connection().createStatement()) {
			// The column is named after a user; IF NOT EXISTS lets a rerun go on after a failed
			// cleanup.
			st.execute("ALTER TABLE tblTeamOrganization ADD COLUMN IF NOT EXISTS `tst@example.com` VARCHAR(50) NULL");
			// REPLACE rather than INSERT, so a leftover row with the same key is overwritten.
			st.execute("REPLACE INTO tblTeamOrganization(theme, `tst@example.com`) VALUES ('tsttheme', 'X')");
			try {
				// The user's themes come back with thm- before each theme name.
				assertEquals(Collections.singletonList("thm-tsttheme"), db.getThemeByUsernameAccess("tst@example.com"));
				// The theme is passed already quoted as SQL.
				assertEquals("X", db.getTeamOrg("'tsttheme'", new ArrayList()).get("tst@example.com"));
			} finally {
				st.execute("DELETE FROM tblTeamOrganization WHERE theme='tsttheme'");
				st.execute("ALTER TABLE tblTeamOrganization DROP COLUMN `tst@example.com`");
			}

			// Starts with no row for that day, so the sum begins at zero.
			st.execute("DELETE FROM tblInfrastructureInfo WHERE date='2026-01-25'");
			db.updateBloomberDailyCounter("2026-01-25", 2);
			// Two calls for one day add up, 2 + 3 = 5, so the counter is increased rather than
			// overwritten.
			db.updateBloomberDailyCounter("2026-01-25", 3);
			try (ResultSet rs = st.executeQuery("SELECT BBGDailyCounter FROM tblInfrastructureInfo WHERE date='2026-01-25'")) {
				rs.next();
				assertEquals(5, rs.getInt(1));
			}
			st.execute("DELETE FROM tblInfrastructureInfo WHERE date='2026-01-25'");
		} finally {
			db.closeDB();
		}
	}
}
