/*
 * Lists and deletes saved charts in the database that HistoricalMarketData reports. Each method
 * builds a UtilDB from SuperDB for that database, connects, runs its query on the open connection
 * and closes in finally, even when the query throws.
 */
package com.fe.client;

import com.fe.db.SuperDB;
import com.fe.db.UtilDB;
import com.fe.migrate.historical.HistoricalMarketData;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.directwebremoting.WebContextFactory;

public class ChartMgmt {

	private Logger log = Logger.getLogger(ChartMgmt.class);
	private HttpServletRequest request = null;

	public ChartMgmt(HttpServletRequest request) {
		this.request = request;

	}

	public ChartMgmt() {

	}

	public Map getSavedCharts() throws Exception {
		UtilDB utilDB = new SuperDB().getUtilDB(new HistoricalMarketData(new MigrationMgmt()).getDB());
		utilDB.connectDB(new HistoricalMarketData(new MigrationMgmt()).getDB());
		try {
			return utilDB.listSavedChart(utilDB.connection());
		} finally {
			utilDB.closeDB();
		}
	}

	/**
	 * After deleting, it returns the reloaded list from the same connection, so the caller sees
	 * the remaining charts.
	 */
	public Map deleteSavedCharts(int id) throws Exception {
		UtilDB utilDB = new SuperDB().getUtilDB(new HistoricalMarketData(new MigrationMgmt()).getDB());
		utilDB.connectDB(new HistoricalMarketData(new MigrationMgmt()).getDB());
		try {
			utilDB.deleteSavedChart(utilDB.connection(), id);
			return utilDB.listSavedChart(utilDB.connection());
		} finally {
			utilDB.closeDB();
		}
	}

	private HttpServletRequest getRequest() throws Exception {
		return (request == null && WebContextFactory.get() != null) ? WebContextFactory.get().getHttpServletRequest()
				: request;
	}

}
