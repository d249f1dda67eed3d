/*
 * Checks three groups of rules. HistoricalData turns commodity and field labels into lowercase
 * table-name parts. MigrationMgmt's market and strategy history imports add or skip rows depending
 * on their boolean argument. MySQLDateQueryGen rewrites SQL Server style date conditions into
 * MariaDB SQL, which generateMarketContracts then runs against a real table. The import and grid
 * tests attach a FakeDwr first so the beans find a session through WebContextFactory, and they use
 * DataAdminJobsTest helpers to reset data, stage each spreadsheet under a folder key and count
 * rows in a named database.
 */
package com.fe.client;

import static org.junit.Assert.assertEquals;

import com.fe.db.mysql.MySQLDateQueryGen;
import com.fe.migrate.historical.HistoricalData;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Vector;

import org.junit.Test;

/**
 * The rules the imports and grid queries rest on: table names, the duplicate check, and the date
 * conditions turned into MariaDB SQL.
 */
public class ImportRulesTest {

	@Test
	public void tableNamesFromCommodityAndField() {
		// The label is trimmed, spaces become underscores, and characters such as the hyphen and
		// brackets are dropped, so " Crude Oil-Brent " gives crude_oilbrent.
		assertEquals("crude_oilbrent", HistoricalData.resolvedColName(" Crude Oil-Brent "));
		// Without trimming, the outer spaces also become underscores: " Gold " gives _gold_.
		assertEquals("_gold_", HistoricalData.resolvedColNameNoTrim(" Gold "));
		assertEquals("open_interest", HistoricalData.resolvedColName("Open Interest"));
		assertEquals("close_usd", HistoricalData.resolvedColName("Close [USD]"));
		// A 26-letter label comes back 25 characters long, so names are cut to at most 25
		// characters.
		assertEquals("abcdefghijklmnopqrstuvwxy", HistoricalData.resolvedColName("ABCDEFGHIJKLMNOPQRSTUVWXYZ"));
		// Empty and null labels give null, never an empty name.
		assertEquals(null, HistoricalData.resolvedColName(""));
		assertEquals(null, HistoricalData.resolvedColNameNoTrim(null));
	}

	@Test
	public void duplicateCheckOnAndOff() throws Exception {
		// The beans reach their request through WebContextFactory, so the fake session must be
		// attached before any import runs.
		new FakeDwr().attach();
		DataAdminJobsTest.reset();
		// Two imports of the same file with false still leave 6 rows, so false keeps the duplicate
		// check and the second pass adds nothing.
		for (int i = 0; i < 2; i++) {
			DataAdminJobsTest.put("market_history.xls", "xls_mkt_historical_folder");
			new MigrationMgmt().importMarketHistoryData(false);
		}
		assertEquals(6, DataAdminJobsTest.count("db_mkt_name", "SELECT count(*) FROM market_history_close"));
		DataAdminJobsTest.put("market_history.xls", "xls_mkt_historical_folder");
		// With true the check is off, and the same 6 rows are added again, 6 + 6 = 12.
		new MigrationMgmt().importMarketHistoryData(true);
		assertEquals(12, DataAdminJobsTest.count("db_mkt_name", "SELECT count(*) FROM market_history_close"));

		// The strategy import repeats the same rule on brent_position in the strategy contract
		// database.
		DataAdminJobsTest.put("strategy_history.xls", "xls_strgycontract_historical_folder");
		new MigrationMgmt().importStrategyHistoryData(false);
		DataAdminJobsTest.put("strategy_history.xls", "xls_strgycontract_historical_folder");
		new MigrationMgmt().importStrategyHistoryData(false);
		assertEquals(6, DataAdminJobsTest.count("db_strgycontract", "SELECT count(*) FROM brent_position"));
		DataAdminJobsTest.put("strategy_history.xls", "xls_strgycontract_historical_folder");
		new MigrationMgmt().importStrategyHistoryData(true);
		assertEquals(12, DataAdminJobsTest.count("db_strgycontract", "SELECT count(*) FROM brent_position"));
		// numbers are kept without the duplicate check too
		assertEquals(0, DataAdminJobsTest.count("db_strgycontract", "SELECT count(*) FROM brent_position WHERE val IS NULL AND sval IS NULL"));
	}

	@Test
	public void dateConditionsRunOnMariaDB() throws Exception {
		// GETDATE()-145 becomes DATE_SUB of a 145 DAY interval from SYSDATE(), and a bare
		// GETDATE() becomes SYSDATE().
		assertEquals("cdate BETWEEN DATE_SUB(SYSDATE(), INTERVAL 145 DAY) AND SYSDATE()",
				MySQLDateQueryGen.convertFromSQL("cdate BETWEEN GETDATE()-145 AND GETDATE()"));
		// The DATEADD unit and amount are carried into DATE_ADD as given, including the two spaces
		// before -1.
		assertEquals("cdate > DATE_ADD(SYSDATE(), INTERVAL  -1 month)",
				MySQLDateQueryGen.convertFromSQL("cdate > DATEADD(month, -1, current_timestamp)"));
		// A condition without date functions passes through unchanged.
		assertEquals("cdate > '2026-01-01'", MySQLDateQueryGen.convertFromSQL("cdate > '2026-01-01'"));

		// Rows 10, 100 and 200 days old let each converted condition be judged by which contracts
		// it selects.
		try (Connection c = DataAdminJobsTest.connect("db_mkt_name"); Statement st = c.createStatement()) {
			st.execute("DROP TABLE IF EXISTS dates_close");
			st.execute("CREATE TABLE dates_close (cdate datetime NOT NULL, contract varchar(50), val numeric(20,8))");
			st.execute("INSERT INTO dates_close VALUES (DATE_SUB(NOW(), INTERVAL 10 DAY), 'RECENT', 1),"
					+ " (DATE_SUB(NOW(), INTERVAL 100 DAY), 'MONTHS', 2), (DATE_SUB(NOW(), INTERVAL 200 DAY), 'OLD', 3)");
			st.execute("CREATE TABLE IF NOT EXISTS asset_master (commodity varchar(50) NOT NULL, "
					+ "commodity_field varchar(100), commodity_fieldoriginal varchar(100))");
			// The old mapping row is deleted first, so reruns never add a second mapping of
			// dates_close to the commodity dates.
			st.execute("DELETE FROM asset_master WHERE commodity_field='dates_close'");
			st.execute("INSERT INTO asset_master VALUES ('dates', 'dates_close', 'Close')");
		}
		new FakeDwr().attach();
		MigrationMgmt bean = new MigrationMgmt();
		// 145 days back takes RECENT (10 days) and MONTHS (100 days) but not OLD (200 days).
		assertEquals("[MONTHS, RECENT]", DataAdminJobsTest.lines(bean.generateMarketContracts("dates_close", true,
				"cdate BETWEEN GETDATE()-145 AND GETDATE()", new Vector(), "dates")).toString());
		// One month back keeps only the 10-day row, and the single contract comes back as plain
		// text.
		assertEquals("RECENT", bean.generateMarketContracts("dates_close", true,
				"cdate > DATEADD(month, -1, current_timestamp)", new Vector(), "dates"));
		// the conditions after DATEADD stay after it
		assertEquals("MONTHS", bean.generateMarketContracts("dates_close", true,
				"cdate > DATEADD(month, -6, current_timestamp) AND contract IN ('OLD','MONTHS')", new Vector(), "dates"));
	}
}
