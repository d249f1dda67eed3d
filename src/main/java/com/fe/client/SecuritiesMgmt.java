/*
 * Handles securities administration on top of MigrationMgmt. It lists unique fields and source
 * files, starts historical and current imports, generates contracts, removes and lists field
 * tables, starts sync runs, and searches the security index. Every database operation uses the
 * name returned by a new HistoricalSecuritiesData(this).getDB(), which is created again for each
 * use. Most methods report failures through ClientErrorMgmt and rethrow. getSecuritiesFiles and
 * removeFieldTable only rethrow, and removeFieldTable also closes its connection in a finally
 * block.
 */
package com.fe.client;

import com.fe.Config;
import com.fe.connectbl.SyncManager;
import com.fe.db.SuperDB;
import com.fe.db.UtilDB;
import com.fe.lucene.LuceneCrawler;
import com.fe.lucene.MyIndexer;
import com.fe.lucene.SearchSession;
import com.fe.migrate.current.CurrentSecuritiesData;
import com.fe.migrate.historical.HistoricalSecuritiesData;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.log4j.Logger;

public class SecuritiesMgmt extends MigrationMgmt {

	private Logger log = Logger.getLogger(SecuritiesMgmt.class);

	/**
	 * Returns "data", the unique field list, together with "db", the database it was read from.
	 */
	public Map getUniqueSecuriteisFields() throws Exception {
		try {
			UtilDB util = new SuperDB().getUtilDB(new HistoricalSecuritiesData(this).getDB());
			util.connectDB(new HistoricalSecuritiesData(this).getDB());
			List fields = util.listAllUniqueFields(util.connection());
			util.closeDB();
			TreeMap map = new TreeMap();
			map.put("data", fields);
			map.put("db", new HistoricalSecuritiesData(this).getDB());
			return map;
		} catch (Exception e) {
			ClientErrorMgmt.reportError(e, null);
			throw e;
		}
	}

	public Map getSecuritiesFiles() throws Exception {
		try {
			TreeMap map = new TreeMap();
			// The "history" and "current" folders each come from their own data class and are
			// listed by inherited helpers.
			map.put("history", getHistoricalFiles(new HistoricalSecuritiesData(this).getFolder()));
			map.put("current", getCurrentFiles(new CurrentSecuritiesData(this).getFolder()));
			return map;
		} catch (Exception e) {
			throw e;
		}
	}

	public boolean importSecuritiesHistoryData(boolean ignoreDupCheck) throws Exception {
		log.debug("importSecuritiesHistoryData() called");
		// The flag is inverted here, so ignoreDupCheck=true starts the import with duplicate
		// checking off.
		boolean dupcheck = !ignoreDupCheck;
		HistoricalSecuritiesData sec = new HistoricalSecuritiesData(this);
		try {
			// An empty source folder throws inside the try block, so this case is also reported
			// before it reaches the caller.
			if (sec.getFiles().length > 0) {
				setMessageClientServe("Processing...");
				sec.startProcess(dupcheck);
			} else {
				throw new Exception("Importing historical data failed. No source files found!");
			}

		} catch (Exception e) {
			ClientErrorMgmt.reportError(e, "ignoreDupCheck:" + ignoreDupCheck);
			throw e;
		}
		return true;
	}

	public boolean importSecuritiesCurrentData() throws Exception {
		CurrentSecuritiesData sec = new CurrentSecuritiesData(this);
		try {
			if (sec.getFiles().length > 0) {
				sec.startProcess();
			} else {
				throw new Exception("Importing Current data failed. No source files found!");
			}
		} catch (Exception e) {
			ClientErrorMgmt.reportError(e, "");
			throw e;
		}
		return true;
	}

	public String generateSecuritiesContracts(String fieldtable, boolean allsec, String dateQuery, Vector tickers, String ticker)
			throws Exception {
		try {
			// With allsec true, the date query, tickers and ticker are passed on. Otherwise only
			// the field table is used and those arguments are ignored.
			if (allsec) {
				return generateAllContracts(new HistoricalSecuritiesData(this).getDB(), fieldtable, dateQuery, tickers, ticker);
			} else {
				return generateContracts(new HistoricalSecuritiesData(this).getDB(), fieldtable);
			}
		} catch (Exception e) {
			ClientErrorMgmt.reportError(e, "fieldtable:" + fieldtable + ",allCommoditiesSelected:" + allsec + ",dateQuery:" + dateQuery + ",commodities:"
					+ tickers + ",commString:" + ticker);
			throw e;
		}
	}

	@Override
	public List removeFieldTable(String fieldTable, String mtable) throws Exception {
		// The connection is opened before the try block, and the finally block closes it on both
		// success and failure. A false result from removeFieldTable becomes an exception; a true
		// result returns the refreshed list for mtable.
		UtilDB util = new SuperDB(). getUtilDB(new HistoricalSecuritiesData(this).getDB());
		util.connectDB(new HistoricalSecuritiesData(this).getDB());
		try {
			if (util.removeFieldTable(util.connection(), fieldTable)) {
				return (util.listFieldTables4Admin(util.connection(), mtable));
			} else {
				throw new Exception("Couldn't delete the field");
			}
		} finally {
			util.closeDB();
		}
	}

	@Override
	public List getFields4Admin(String mtable) throws Exception {
		try {
			UtilDB util = new SuperDB().getUtilDB(new HistoricalSecuritiesData(this).getDB());
			util.connectDB(new HistoricalSecuritiesData(this).getDB());
			List list = util.listFieldTables4Admin(util.connection(), mtable);
			util.closeDB();
			return list;
		} catch (Exception e) {
			ClientErrorMgmt.reportError(e, "mtable" + mtable);
			throw e;
		}
	}

	@Override
	public boolean synchronize(int numberOfDays) throws Exception {
		try {
			String xlsfile = Config.getString("xls_sec_bloomberg_mapping");
			String db = new HistoricalSecuritiesData(this).getDB();
			SyncManager bsync = new SyncManager(numberOfDays, this, xlsfile, db);
			bsync.start();
			return true;
		} catch (Exception e) {
			ClientErrorMgmt.reportError(e, " lastndays:" + numberOfDays);
			throw e;
		}
	}

	@Override
	public boolean synchronizeXML(int numberOfDays, String filename) throws Exception {
		try {
			// The file is looked for in the folder of the mapping spreadsheet. For example, a
			// mapping at /data/map.xls with filename feed.xml checks /data/feed.xml.
			String xlsfile = new File(Config.getString("xls_sec_bloomberg_mapping")).getParent() + File.separator + filename;
			// Check for file exist or not
			if (!new File(xlsfile).exists()) {
				throw new Exception("XML file does not exist");
			}
			// After the existence check, xlsfile is set back to the mapping path. The XML name
			// reaches SyncManager separately through setFilename.
			xlsfile = Config.getString("xls_sec_bloomberg_mapping");
			String db = new HistoricalSecuritiesData(this).getDB();
			SyncManager bsync = new SyncManager(numberOfDays, this, xlsfile, db);
			bsync.setFilename(filename);
			// This run is started with the sync-date update turned off, unlike synchronize, which
			// does not change that setting.
			bsync.setUpdatesyncdate(false);
			bsync.start();
			return true;
		} catch (Exception e) {
			ClientErrorMgmt.reportError(e, " lastndays:" + numberOfDays + " filename:" + filename);
			throw e;
		}
	}

	/**
	 * @param query
	 */
	public Vector securitiesSearch(String query) throws Exception {
		// Searches the same security index that ReferenceMgmt adds to after security flexi data is
		// saved.
		MyIndexer indexer = new MyIndexer(LuceneCrawler.INDEX_TABLE_SECURITY);
		SearchSession ss = new SearchSession(indexer);
		return ss.results(query, 0);
	}

}
