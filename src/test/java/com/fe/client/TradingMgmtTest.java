/*
 * Checks TradingMgmt against a live trade database. A request without a login user is refused. The
 * SQL text that TradingMgmt and TradeDB build is either compared as text or run through a plain
 * Statement on four inserted trades. The rows helper turns each result row into a pipe-joined
 * string of the chosen columns, so result sets compare as lists. gridQueriesRunOnTrades owns its
 * rows by their account value and deletes them before inserting and again in finally, so each run
 * starts from the same four trades.
 */
package com.fe.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fe.Config;
import com.fe.db.SuperDB;
import com.fe.db.TradeDB;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.Test;

/**
 * The trading grid: the login check, and the SQL TradingMgmt gives run against tblTrading.
 */
public class TradingMgmtTest {

	@Test
	public void refusedWithoutLogin() throws Exception {
		try {
			// FakeDwr.requestOf(null) gives a request with no user; the constructor is expected to
			// throw, so reaching fail means the login check did not run.
			new TradingMgmt(FakeDwr.requestOf(null));
			fail("no login, no trading grid");
		} catch (Exception e) {
			// The message is compared character for character, so any change to its wording in
			// TradingMgmt must be made here too.
			assertEquals("You're not authorized to use this functionalities", e.getMessage());
		}
	}

	private static List<String> rows(Statement st, String sql, String... columns) throws Exception {
		List<String> rows = new Vector<String>();
		try (ResultSet rs = st.executeQuery(sql)) {
			while (rs.next()) {
				String row = "";
				for (String c : columns) {
					// A separator goes before every column except the first; the expected strings
					// below show qty read back with a decimal part, such as -3.0.
					row += (row.isEmpty() ? "" : "|") + rs.getString(c);
				}
				rows.add(row);
			}
		}
		return rows;
	}

	@Test
	public void gridQueriesRunOnTrades() throws Exception {
		TradeDB db = SuperDB.getTradeDB();
		db.connectDB(Config.getString("db_trading_name"));
		try (Statement st = db.connection().createStatement()) {
			// createTable runs before the DELETE so the table exists on a fresh database.
			db.createTable(db.connection());
			// Removes rows left by an earlier run that was stopped before its finally, so the
			// counts below stay exact.
			st.execute("DELETE FROM tblTrading WHERE account='QX-ACCT'");
			st.execute("INSERT INTO tblTrading(cdate, qty, contract, price, account, source) VALUES"
					+ "('2026-03-02 09:00', 10, 'QXK6', 70.5, 'QX-ACCT', 'desk'),"
					+ "('2026-03-02 15:00', 5, 'QXK6', 71, 'QX-ACCT', 'desk'),"
					+ "('2026-03-03 10:00', -3, 'QXK6', 72, 'QX-ACCT', 'desk'),"
					+ "('2026-03-03 11:00', 2, 'QXN6', 60, 'QX-ACCT', 'broker')");

			TradingMgmt mgmt = new TradingMgmt(FakeDwr.requestOf("tester"));
			Map first = mgmt.loadFirst();
			// contains is used because other rows of the table may add more commodities and
			// accounts than the inserted ones.
			assertTrue(((List) first.get("commodities")).contains("QX"));
			assertTrue(((List) first.get("accounts")).contains("QX-ACCT"));

			// Gives three rows: the QXK6 trades of both days, found although the contract is given
			// in lower case; the QXN6 trade is left out.
			String sql = mgmt.generateSQLXLQuery("account='QX-ACCT'", "qxk6", new Vector(), "", true);
			assertEquals(3, rows(st, sql, "qty").size());

			// Filter map for a date range on cdate; the two Success flags mark both bounds as
			// valid. Only the second day's trades fall inside, one for each contract of the
			// commodity selected by qx.
			Map dates = new HashMap();
			dates.put("filtertype", "daterange");
			dates.put("dobj1Success", "true");
			dates.put("dobj2Success", "true");
			dates.put("cdatefield", "cdate");
			dates.put("dobj1Sqldate", "2026-03-03");
			dates.put("dobj2Sqldate", "2026-03-04");
			sql = mgmt.generateSQLXLQueryByMap(dates, "", new Vector(), "qx", false);
			// ORDER BY is appended to the built query; the QXK6 trade was made an hour before the
			// QXN6 one, so -3.0 comes first.
			assertEquals(Arrays.asList("QXK6|-3.0", "QXN6|2.0"), rows(st, sql + " ORDER BY cdate", "contract", "qty"));

			// open position of each contract of the commodity, summed day by day, for one source and account
			sql = mgmt.generateOpenPositionQuery(null, "", new Vector(), "qx", false, "desk", "QX-ACCT");
			// Worked sum for QXK6: first day 10 + 5 = 15, second day 15 - 3 = 12, a running total.
			// The QXN6 trade has source broker, so the desk filter leaves it out. The Date column
			// comes back as day, short month name and year.
			assertEquals(Arrays.asList("02 Mar 2026|15.0", "03 Mar 2026|12.0"), rows(st, sql, "Date", "QXK6"));
		} finally {
			// A new Statement is opened here because the one from the try header is already closed
			// when finally runs.
			try (Statement st = db.connection().createStatement()) {
				st.execute("DELETE FROM tblTrading WHERE account='QX-ACCT'");
			}
			db.closeDB();
		}
	}

	@Test
	public void sqlBuildersFilters() throws Exception {
		TradeDB db = SuperDB.getTradeDB();
		// The commodity code is lower case; contracts are quoted as given, with any single quote
		// doubled, as o'x shows below.
		Vector commodities = new Vector(Arrays.asList("cl"));
		// commodities count only when not all of them are selected; contracts always
		assertEquals("SELECT * FROM tblTrading ", db.generateSQLXLQuery(null, new Vector(), commodities, true));
		assertEquals("SELECT * FROM tblTrading  WHERE \ncommodity='cl' OR \ncontract='o''x' ",
				db.generateSQLXLQuery("", new Vector(Arrays.asList("o'x")), commodities, false));
		// A non-empty filter is trimmed and joined with AND, each part in its own parentheses.
		assertEquals("SELECT * FROM tblTrading  WHERE (\ncommodity='cl') AND (cdate>'2026-01-01')",
				db.generateSQLXLQuery(" cdate>'2026-01-01' ", new Vector(), commodities, false));
		// source and account are added to the other conditions, each only when given
		assertEquals(" WHERE (source='desk') ",
				db.getUniqueContractsWhereCondQuery(null, new Vector(), commodities, true, "desk", ""));
		commodities.add("qx");
		assertEquals(" WHERE (\ncommodity='cl' OR \ncommodity='qx') AND (source='desk') AND (account='a1') ",
				db.getUniqueContractsWhereCondQuery(null, new Vector(), commodities, false, "desk", "a1"));
		// With all commodities selected and neither source nor account given, there is no
		// condition at all, and the result is null rather than an empty string.
		assertEquals(null, db.getUniqueContractsWhereCondQuery(null, new Vector(), commodities, true, null, null));
	}
}
