/*
 * Runs one SyncManager pass over mapping files written under target, then checks the market
 * database. It expects a field table for the commodity filled with the recent mapped values, its
 * asset_master row, and a fresh asset_sync time. The scheduler file names the commodity file
 * within the same folder and sets a 3-day window, which the constructor also receives.
 */
package com.fe.connectbl;

import static com.fe.connectbl.BloombergData.daysAgo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fe.Config;
import com.fe.client.MigrationMgmt;
import com.fe.db.SuperDB;
import com.fe.db.UtilDB;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * A mapping XML and the stand-in's data fill the commodity_field tables and asset_sync,
 * as the scheduled BloombergSyncJob and MigrationMgmt.synchronize run it.
 */
public class SyncManagerTest {

	private static void write(File file, String text) throws Exception {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void mappingFillsTablesOfTheLastDays() throws Exception {
		// Day 9 lies outside the 3-day window and PX_SETTLE has no mapping, so two of the four
		// rows should arrive.
		BloombergData.use("bloomberg-sync.csv", "security,field,date,value",
				"SYNC1 Comdty,PX_LAST," + daysAgo(9) + ",1",
				"SYNC1 Comdty,PX_LAST," + daysAgo(2) + ",2.5",
				"SYNC2 Comdty,PX_LAST," + daysAgo(1) + ",3.5",
				"SYNC1 Comdty,PX_SETTLE," + daysAgo(1) + ",4");
		File folder = new File("target/sync-mapping");
		folder.mkdirs();
		// The scheduler file refers to commodities.xml by a bare file name, so both files must be
		// in the same folder.
		write(new File(folder, "scheduler.xml"), "<mapping><scheduler>"
				+ "<job filename=\"commodities.xml\" days=\"3\" hour=\"1\" minute=\"0\" database=\"market\"/></scheduler></mapping>");
		write(new File(folder, "commodities.xml"), "<mapping><commodity name=\"SYNCTEST\" bloombergmarketsector=\"Comdty\">"
				+ "<ticker>SYNC1, SYNC2</ticker><field bloomberg=\"PX_LAST\" sqlserver=\"close\"/></commodity></mapping>");

		String market = Config.getString("db_mkt_name");
		UtilDB udb = new SuperDB().getUtilDB(market);
		udb.connectDB(market);
		try (Statement st = udb.connection().createStatement()) {
			// Dropped first so rows from an earlier run cannot add to the asserted list.
			st.execute("DROP TABLE IF EXISTS synctest_close");
			// Cut to whole seconds, so a syncdate stored without milliseconds in the same second
			// does not count as earlier.
			Timestamp before = new Timestamp(System.currentTimeMillis() / 1000 * 1000);

			// The checks follow at once, so the test relies on start finishing the pass before it
			// returns.
			new SyncManager(3, new MigrationMgmt(), new File(folder, "scheduler.xml").getPath(), market).start();

			// PX_LAST of the mapping lands in the table named by its sqlserver name; the value
			// older than 3 days and the unmapped field stay out
			List<String> rows = new ArrayList<String>();
			// The table name is the commodity name and the sqlserver field name in lower case,
			// joined by an underscore.
			try (ResultSet rs = st.executeQuery("SELECT contract, val FROM synctest_close ORDER BY cdate")) {
				while (rs.next()) {
					rows.add(rs.getString(1) + "=" + rs.getDouble(2));
				}
			}
			assertEquals("[SYNC1=2.5, SYNC2=3.5]", rows.toString());
			try (ResultSet rs = st.executeQuery("SELECT commodity_fieldoriginal FROM asset_master WHERE commodity_field='synctest_close'")) {
				rs.next();
				assertEquals("close", rs.getString(1));
			}
			try (ResultSet rs = st.executeQuery("SELECT MAX(syncdate) FROM asset_sync")) {
				rs.next();
				// A sync time equal to the start time also passes.
				assertTrue(!rs.getTimestamp(1).before(before));
			}
			// Cleanup runs only when the assertions pass; after a failure the DROP IF EXISTS of
			// the next run removes the table.
			st.execute("DROP TABLE synctest_close");
			st.execute("DELETE FROM asset_master WHERE commodity='SYNCTEST'");
		} finally {
			udb.closeDB();
		}
	}
}
