/*
 * Saves a chart straight into the market database through UtilDB, then checks that ChartMgmt lists
 * it by name and removes it.
 */
package com.fe.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fe.Config;
import com.fe.db.SuperDB;
import com.fe.db.UtilDB;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Saved charts of the market database listed and deleted.
 */
public class ChartMgmtTest {

	@Test
	public void savedChartsListedAndDeleted() throws Exception {
		String market = Config.getString("db_mkt_name");
		UtilDB db = new SuperDB().getUtilDB(market);
		db.connectDB(market);
		try {
			Map chart = new HashMap();
			chart.put("chartname", "qx spread test");
			chart.put("source1", "market");
			chart.put("security1", "QXK6");
			chart.put("field1", "close");
			// The UtilDB connection is closed before ChartMgmt runs, so the bean must read the row
			// on a connection of its own.
			db.savedChart(db.connection(), chart);
		} finally {
			db.closeDB();
		}

		ChartMgmt mgmt = new ChartMgmt(FakeDwr.requestOf(null));
		Integer id = null;
		// getSavedCharts maps database id to chart name; the id is found by the name, since the
		// database assigns it.
		for (Object e : mgmt.getSavedCharts().entrySet()) {
			Map.Entry entry = (Map.Entry) e;
			if ("qx spread test".equals(entry.getValue())) {
				id = (Integer) entry.getKey();
			}
		}
		assertEquals("qx spread test", mgmt.getSavedCharts().get(id));
		// deleteSavedCharts returns the charts left, which must no longer hold the id.
		assertNull(mgmt.deleteSavedCharts(id).get(id));
	}
}
