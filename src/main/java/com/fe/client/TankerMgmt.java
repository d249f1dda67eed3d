/*
 * Serves client requests for the tanker dataset: listing contracts, importing current and
 * historical source files, and listing field tables. Contract and field-table lookups use the
 * database name that a HistoricalTankerData object reports through getDB. Imports run
 * CurrentTankerData or HistoricalTankerData directly, and only once at least one source file is
 * found. Every public method reports a failure to ClientErrorMgmt with its arguments, then
 * rethrows it.
 */
package com.fe.client;

import com.fe.db.SuperDB;
import com.fe.db.UtilDB;
import com.fe.migrate.current.CurrentTankerData;
import com.fe.migrate.historical.HistoricalTankerData;

import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

public class TankerMgmt extends MigrationMgmt {

	private Logger log = Logger.getLogger(TankerMgmt.class);

	/**
	 * With allCommoditiesSelected, dateQuery, commodities and commString feed
	 * generateAllContracts; otherwise only fieldTable is passed on.
	 */
	public String genTankerContracts(String fieldTable, boolean allCommoditiesSelected, String dateQuery, Vector commodities, String commString) throws Exception {
		String contracts = null;
		try {
			if (allCommoditiesSelected) {
				contracts = generateAllContracts(new HistoricalTankerData(this).getDB(), fieldTable, dateQuery, commodities, commString);
			} else {
				contracts = generateContracts(new HistoricalTankerData(this).getDB(), fieldTable);
			}
		} catch (Exception ex) {
			ClientErrorMgmt
					.reportError(ex, "fieldtable:" + fieldTable + ",allCommoditiesSelected:" + allCommoditiesSelected + ",dateQuery:" + dateQuery + ",commodities:" + commodities + ",commString:"
							+ commString);
			throw ex;
		}
		return contracts;
	}

	public boolean importTankerCurrentData() throws Exception {
		CurrentTankerData currentData = new CurrentTankerData(this);
		try {
			// An empty file list is turned into an exception, which the catch below reports and
			// rethrows, so the method either returns true or throws.
			if (currentData.getFiles().length > 0) {
				currentData.startProcess();
				return true;
			} else {
				throw new Exception("Importing Current data failed. No source files found!");
			}
		} catch (Exception ex) {
			ClientErrorMgmt.reportError(ex, null);
			throw ex;
		}
	}

	public boolean importTankerHistoryData(boolean ignoreDupCheck) throws Exception {
		// chkDup is the inverse of ignoreDupCheck, so passing false asks startProcess to look for
		// duplicates.
		boolean chkDup = !ignoreDupCheck;
		HistoricalTankerData historicalData = new HistoricalTankerData(this);
		try {
			setMessageClientServe("Processing...");
			if (historicalData.getFiles().length > 0) {
				setMessageClientServe("Processing...");
				historicalData.startProcess(chkDup);
			} else {
				throw new Exception("Importing historical data failed. No source files found!");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			ClientErrorMgmt.reportError(ex, "ignoreDupCheck:" + ignoreDupCheck);
			throw ex;
		}
		return true;
	}

	/**
	 * Failures inside getFieldTables are reported there and again here before they reach the
	 * caller.
	 */
	public List getTankerFieldTables(String mtable) throws Exception {
		try {
			return getFieldTables(new HistoricalTankerData(this).getDB(), mtable);
		} catch (Exception ex) {
			ClientErrorMgmt.reportError(ex, "mtable:" + mtable);
			throw ex;
		}
	}

	private List getFieldTables(String db, String mtable) throws Exception {
		try {
			SuperDB dbFactory = new SuperDB();
			UtilDB util = dbFactory.getUtilDB(db);
			util.connectDB(db);
			List fieldTables = util.listFieldTables(util.connection(), mtable);
			util.closeDB();
			return fieldTables;
		} catch (Exception ex) {
			ClientErrorMgmt.reportError(ex, "mtable:" + mtable);
			throw ex;
		}
	}

}
