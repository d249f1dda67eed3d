/*
 * Works on throwaway tables of the market database. One field table is created, filled, updated by
 * contract and date, and read back. A second, holding a hyphenated contract, is queried, has one
 * row's date changed, is counted per field table and renamed, and the last sync date is stored and
 * read. The contract helper builds the Contract rows these calls take, and each test drops its
 * tables first so rows from an earlier failed run do not change the counts.
 */
package com.fe.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fe.Config;
import com.fe.data.Contract;

import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.Test;

/**
 * A data table of the market database: created, written, updated and read back.
 */
public class ContractDBMySqlTest {

	private static Contract contract(String name, String date, double value) throws Exception {
		Contract c = new Contract();
		c.setName(name);
		// A new SimpleDateFormat on each call; the parsed date has no time of day.
		c.setCdate(new SimpleDateFormat("yyyy-MM-dd").parse(date));
		c.setValue(value);
		return c;
	}

	@Test
	public void createWriteUpdateRead() throws Exception {
		String market = Config.getString("db_mkt_name");
		ContractDB db = new SuperDB().getContractDB("testcl_close", market);
		db.connectDB(market);
		try (Statement st = db.connection().createStatement()) {
			st.execute("DROP TABLE IF EXISTS testcl_close");
			db.createTable(db.connection(), 8);

			Vector records = new Vector();
			records.add(contract("CLZ6", "2026-12-01", 70.5));
			db.addRecords(db.connection(), records);

			// the same contract and date is updated, a new one is added
			Vector updates = new Vector();
			updates.add(contract("CLZ6", "2026-12-01", 71.25));
			updates.add(contract("CLH7", "2026-12-01", 65));
			// updateRecords changes CLZ6 on that date and adds CLH7, so the table ends with two
			// rows, not three.
			db.updateRecords(db.connection(), updates);

			assertEquals(2, db.countRecords(db.connection()));
			List titles = new ArrayList(db.getContractTitles(db.connection()));
			// Sorted so the check does not depend on the order getContractTitles returns.
			Collections.sort(titles);
			assertEquals("[CLH7, CLZ6]", titles.toString());
			try (ResultSet rs = st.executeQuery("SELECT val FROM testcl_close WHERE contract='CLZ6'")) {
				rs.next();
				// The update replaced 70.5; a delta of 0 asks for an exact match.
				assertEquals(71.25, rs.getDouble(1), 0);
			}
		} finally {
			db.closeDB();
		}
	}

	@Test
	public void contractNamesAndFieldTablesOfTheMarket() throws Exception {
		String market = Config.getString("db_mkt_name");
		ContractDB db = new SuperDB().getContractDB("tstraw_close", market);
		UtilDB util = new SuperDB().getUtilDB(market);
		db.connectDB(market);
		util.connectDB(market);
		try (Statement st = db.connection().createStatement()) {
			st.execute("DROP TABLE IF EXISTS tstraw_close");
			st.execute("DROP TABLE IF EXISTS tst_settle");
			db.createTable(db.connection(), 8);
			Vector records = new Vector();
			records.add(contract("CL-Z6", "2026-12-01", 70.5));
			db.addRecords(db.connection(), records);
			// a contract name with a hyphen is one column of the plain query
			try (ResultSet rs = st.executeQuery(db.generateSQLXLQueryPlainQuery("tstraw_close", 1200, Collections.singletonList("CL-Z6")))) {
				rs.next();
				assertEquals(70.5, rs.getDouble("CL-Z6"), 0);
			}

			// only the date of a row changes; its value stays
			Map<String, String> old = new HashMap<String, String>();
			// The old row is found by its date in day/month/year form, its contract and its value;
			// the new map carries only the date, so only cdate changes.
			old.put("cdate1", "01/12/2026");
			old.put("contract", "CL-Z6");
			old.put("val", "70.5");
			Map<String, String> updated = new HashMap<String, String>();
			updated.put("cdate1", "02/12/2026");
			util.updateRawData(util.connection(), "tstraw_close", old, updated);
			try (ResultSet rs = st.executeQuery("SELECT DATE_FORMAT(cdate,'%d/%m/%Y'), val FROM tstraw_close")) {
				rs.next();
				assertEquals("02/12/2026", rs.getString(1));
				assertEquals(70.5, rs.getDouble(2), 0);
			}
			// rows of the contract counted per field table of its commodity
			st.execute("INSERT INTO asset_master VALUES ('tst', 'tstraw_close', 'Close')");
			try {
				List counts = util.getRecordCount4Contracts(util.connection(), "tst", "CL-Z6");
				assertEquals("Close", ((Map) counts.get(1)).get("field"));
				// The second entry of the list holds the field table; rw is its row count, here
				// the single CL-Z6 row.
				assertEquals("1", ((Map) counts.get(1)).get("rw") + "");
				// The filter is passed already quoted as SQL.
				assertTrue(util.listCommoditiesWithFilter(util.connection(), "'t'").contains("tst"));
				// Renaming to Settle also renames the table to the lower-case commodity_settle and
				// keeps Settle as its original name; the DROP of tst_settle below relies on that.
				assertTrue(util.renameFieldTable(util.connection(), "tstraw_close", "Settle"));
				assertEquals("Settle", util.getFieldOriginal(util.connection(), "tst_settle"));
			} finally {
				// Removes the master row even if an assertion failed.
				st.execute("DELETE FROM asset_master WHERE commodity='tst'");
			}
			st.execute("DROP TABLE tst_settle");

			util.LastSyncUpdate(util.connection());
			// With the last sync stored as today, a date three days on gives 3.
			assertEquals(3, util.lastSyncDays(util.connection(), java.sql.Date.valueOf(LocalDate.now().plusDays(3))));
			assertNotNull(util.lastSyncDate(util.connection()));
		} finally {
			util.closeDB();
			db.closeDB();
		}

		// a database without asset_master has no commodities
		String other = Config.getString("db_infrastructure_name");
		UtilDB empty = new SuperDB().getUtilDB(other);
		empty.connectDB(other);
		try {
			// A database with no asset_master table gives zero commodities rather than an error.
			assertEquals(0, empty.listCommodities(empty.connection()).size());
		} finally {
			empty.closeDB();
		}
	}
}
