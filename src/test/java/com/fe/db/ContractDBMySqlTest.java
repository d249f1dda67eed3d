package com.fe.db;

import static org.junit.Assert.assertEquals;

import com.fe.Config;
import com.fe.data.Contract;

import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

/**
 * A data table of the market database: created, written, updated and read back.
 */
public class ContractDBMySqlTest {

	private static Contract contract(String name, String date, double value) throws Exception {
		Contract c = new Contract();
		c.setName(name);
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
			db.updateRecords(db.connection(), updates);

			assertEquals(2, db.countRecords(db.connection()));
			List titles = new ArrayList(db.getContractTitles(db.connection()));
			Collections.sort(titles);
			assertEquals("[CLH7, CLZ6]", titles.toString());
			try (ResultSet rs = st.executeQuery("SELECT val FROM testcl_close WHERE contract='CLZ6'")) {
				rs.next();
				assertEquals(71.25, rs.getDouble(1), 0);
			}
		} finally {
			db.closeDB();
		}
	}
}
