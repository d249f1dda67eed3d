/*
 * Serves reference-data screens: it reads commodity contracts, the general and security field
 * mappings, commodity info, per-ticker info and user-defined flexi fields, and it writes changes
 * back. Most public methods follow one pattern. They obtain a DB helper, connect it to the
 * database named by the static dbname, do one read or write, close the helper and return the
 * result. On failure they pass the exception to ClientErrorMgmt.reportError and rethrow it.
 * Methods that add, update or delete re-read the affected list afterwards, so the caller gets the
 * post-change state in the same call. Saving flexi data for some tables also re-indexes that
 * ticker in Lucene.
 */
package com.fe.client;

import com.fe.Config;
import com.fe.data.CommodityInfo;
import com.fe.data.FlexiField;
import com.fe.db.BBSyncDB;
import com.fe.db.FlexiFieldDB;
import com.fe.db.ReferenceDB;
import com.fe.lucene.LuceneCrawler;
import com.fe.lucene.TickerIndexRecord;
import com.fe.lucene.TokenCollectorFactory;
import com.fe.util.BeanUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.directwebremoting.WebContextFactory;

public class ReferenceMgmt {

	/**
	 * Stays null when the no-argument constructor is used; getRequest then falls back to the DWR
	 * web context.
	 */
	private HttpServletRequest request = null;

	private Logger log = Logger.getLogger(ReferenceMgmt.class);

	/**
	 * Read from Config once, when the class loads, and shared by every instance; all DB helpers in
	 * this class connect to this database.
	 */
	private static String dbname = Config.getString("db_bbsync_name");

	/**
	 * Needs a non-null request, because the session lookup runs on whatever getRequest returns.
	 */
	public ReferenceMgmt(HttpServletRequest request) throws Exception {
		this.request = request;
		String loginAttr = (String) getRequest().getSession().getAttribute(AdminMgmt.LOGGED_IN_ATTRIBUTE);
		if (loginAttr != null && loginAttr.equalsIgnoreCase("true")){
		// Nothing happens
		}
	}

	/**
	 * Works only inside a DWR call: without a web context getRequest returns null and getSession
	 * throws a NullPointerException.
	 */
	public ReferenceMgmt() throws Exception {
		String loginAttr = (String) getRequest().getSession().getAttribute(AdminMgmt.LOGGED_IN_ATTRIBUTE);
		if (loginAttr != null && loginAttr.equalsIgnoreCase("true")){
			// Nothing happens
		}
	}

	/**
	 * Get list of commodities
	 *
	 * @return
	 * @throws Exception
	 */
	public Map getCommodities() throws Exception {
		try {
			ReferenceDB rdb = ReferenceDB.getReferenceDB();
			rdb.connectDB(getDBName());
			Map commodities = rdb.getComContracts();
			rdb.closeDB();
			return commodities;
		} catch (Exception e) {
			ClientErrorMgmt.reportError(e, null);
			throw e;
		}
	}

	/**
	 * Other classes can use this to reach the same configured database without creating an
	 * instance.
	 */
	public static String getDBName() {
		return dbname;
	}

	/**
	 * Get the list of all field mapping
	 *
	 * @return the list of mapping
	 * @throws Exception
	 */
	public Vector listAllMapping() throws Exception {
		try {
			ReferenceDB rdb = ReferenceDB.getReferenceDB();
			rdb.connectDB(getDBName());
			Vector list = rdb.getFieldMapping();
			rdb.closeDB();
			return list;
		} catch (Exception e) {
			ClientErrorMgmt.reportError(e, null);
			throw e;
		}
	}

	/**
	 * Get the list of all security field mapping
	 *
	 * @return the list of mapping
	 * @throws Exception
	 */
	public Vector listAllSecMapping() throws Exception {
		try {
			ReferenceDB rdb = ReferenceDB.getReferenceDB();
			rdb.connectDB(getDBName());
			Vector list = rdb.getSecFieldMapping();
			rdb.closeDB();
			return list;
		} catch (Exception e) {
			ClientErrorMgmt.reportError(e, null);
			throw e;
		}
	}

	/**
	 * Deletes and then re-reads in the same connection, so the returned Vector is the mapping list
	 * without the removed id.
	 */
	public Vector deleteMapping(int id) throws Exception {
		try {
			ReferenceDB rdb = ReferenceDB.getReferenceDB();
			rdb.connectDB(getDBName());
			rdb.deleteFieldMapping(id);
			Vector list = rdb.getFieldMapping();
			rdb.closeDB();
			return list;
		} catch (Exception e) {
			ClientErrorMgmt.reportError(e, null);
			throw e;
		}
	}

	public Vector deleteSecMapping(int id) throws Exception {
		try {
			ReferenceDB rdb = ReferenceDB.getReferenceDB();
			rdb.connectDB(getDBName());
			rdb.deleteSecFieldMapping(id);
			Vector list = rdb.getSecFieldMapping();
			rdb.closeDB();
			return list;
		} catch (Exception e) {
			ClientErrorMgmt.reportError(e, null);
			throw e;
		}
	}

	/**
	 * Returns the full general mapping list after the insert, not just the new row.
	 */
	public Vector addMapping(String fieldname, String mapping) throws Exception {
		try {
			ReferenceDB rdb = ReferenceDB.getReferenceDB();
			rdb.connectDB(getDBName());
			rdb.addFieldMapping(fieldname, mapping);
			Vector list = rdb.getFieldMapping();
			rdb.closeDB();
			return list;
		} catch (Exception e) {
			ClientErrorMgmt.reportError(e, null);
			throw e;
		}
	}

	/**
	 * Same flow as addMapping, but against the security mapping list.
	 */
	public Vector addSecMapping(String fieldname, String mapping) throws Exception {
		try {
			ReferenceDB rdb = ReferenceDB.getReferenceDB();
			rdb.connectDB(getDBName());
			rdb.addSecFieldMapping(fieldname, mapping);
			Vector list = rdb.getSecFieldMapping();
			rdb.closeDB();
			return list;
		} catch (Exception e) {
			ClientErrorMgmt.reportError(e, null);
			throw e;
		}
	}

	/**
	 * BeanUtil copies the map's entries onto a fresh CommodityInfo before the update. The method
	 * returns true only on success; any failure is reported and rethrown instead of returning
	 * false.
	 */
	public boolean updateCommodityInfo(Map map) throws Exception {
		try {
			CommodityInfo info = new CommodityInfo();
			new BeanUtil().convertPropertiesToBean(map, info);
			ReferenceDB rdb = ReferenceDB.getReferenceDB();
			rdb.connectDB(getDBName());
			rdb.updateCommodity(info);
			rdb.closeDB();
			return true;
		} catch (Exception e) {
			ClientErrorMgmt.reportError(e, null);
			e.printStackTrace();
			throw e;
		}
	}

	public Map getCommodityInfo(String commodity) throws Exception {
		try {
			ReferenceDB rdb = ReferenceDB.getReferenceDB();
			rdb.connectDB(getDBName());

			Map map = rdb.getCommodityInfo(commodity);
			// When nothing is stored for the commodity, the caller gets a map holding only the
			// "commodity" key instead of null, so a blank form can still show the name.
			if (map == null) {
				map = new TreeMap();
				map.put("commodity", commodity);
			}
			log.error("getCommodityInfo() called");
			rdb.closeDB();
			return map;
		} catch (Exception e) {
			ClientErrorMgmt.reportError(e, null);
			throw e;
		}
	}

	/**
	 * Removes the ticker from schedule id and then returns the refreshed view. The refresh passes
	 * isContract=true, so it reads the contract tables for this ticker.
	 */
	public Map removeScheduleTicker(int id, String ticker) throws Exception {
		try {
			BBSyncDB db = BBSyncDB.getBBSyncDB();
			db.connectDB(getDBName());
			db.removeScheduleTicker(id, ticker);
			db.closeDB();

			return getTickerBBInfo(ticker, true);
		} catch (Exception e) {
			ClientErrorMgmt.reportError(e, null);
			throw e;
		}
	}

	/**
	 * isContract picks either the contract queries or the security queries of ReferenceDB. Both
	 * cases store their results under the same keys, "contract" and "contract_fields", so callers
	 * read one shape.
	 */
	public Map getTickerBBInfo(String ticker, boolean isContract) throws Exception {
		try {
			TreeMap map = new TreeMap();

			ReferenceDB rdb = ReferenceDB.getReferenceDB();
			rdb.connectDB(getDBName());
			BBSyncDB bdb = BBSyncDB.getBBSyncDB();
			bdb.connectDB(getDBName());
			Vector fields = null;
			Map info = null;
			if (isContract) {
				fields = rdb.getContractBBInfo(ticker);

				info = rdb.getContractInfo(ticker);
			} else {
				fields = rdb.getSecurityBBInfo(ticker);

				info = rdb.getSecurityInfo(ticker);
			}

			log.debug("cfield:" + fields);
			map.put("contract", info);
			map.put("contract_fields", fields);

			bdb.closeDB();
			rdb.closeDB();

			return map;
		} catch (Exception e) {
			ClientErrorMgmt.reportError(e, null);
			throw e;
		}
	}

	public void getBBSyncInfo4Contract(String ticker) throws Exception {

	}

	/**
	 * An explicitly supplied request takes priority. Otherwise the current DWR call's request is
	 * used, and with neither one this returns null.
	 */
	private HttpServletRequest getRequest() throws Exception {
		if (request == null && WebContextFactory.get() != null) {
			return WebContextFactory.get().getHttpServletRequest();
		} else {
			return request;
		}
	}

	/**
	 * Returns the field and the value mapping for the user defined fields
	 *
	 * @return
	 * @throws Exception
	 */
	public Map getFlexiFieldData(String tablename, String keyname, String ticker) throws Exception {
		// The result holds "fields", the field definitions for tablename, and "data", the stored
		// values for the row where keyname equals ticker.
		try {
			HashMap map = new HashMap();
			FlexiFieldDB fdb = FlexiFieldDB.getFlexiFieldDB();
			fdb.connectDB(dbname);
			Map ffields = fdb.getFlexiFieldData(tablename, keyname, ticker);
			map.put("fields", fdb.getFlexiFields(tablename));
			map.put("data", ffields);
			fdb.closeDB();
			return map;
		} catch (Exception e) {
			ClientErrorMgmt.reportError(e, null);
			throw e;
		}
	}

	/**
	 * Update order of the flexi fields
	 *
	 * @return
	 * @throws Exception
	 */
	public boolean updateFFieldOrder(long[] orderArr) throws Exception {
		try {
			HashMap map = new HashMap();
			FlexiFieldDB fdb = FlexiFieldDB.getFlexiFieldDB();
			fdb.connectDB(dbname);

			// Each id's position in the array becomes its order value; for example {42, 7} gives
			// field 42 order 0 and field 7 order 1.
			for (int i = 0; i < orderArr.length; i++) {
				fdb.updateFlexiFieldOrder(orderArr[i], i);
			}

			fdb.closeDB();
			return true;
		} catch (Exception e) {
			ClientErrorMgmt.reportError(e, null);
			throw e;
		}
	}

	/**
	 * Save the flexi field data
	 *
	 * @return
	 * @throws Exception
	 */
	public boolean saveFlexiFieldData(String tablename, String keyname, String ticker, Map ffields) throws Exception {
		try {
			FlexiFieldDB fdb = FlexiFieldDB.getFlexiFieldDB();
			fdb.connectDB(dbname);
			// Data is saved first, and only then is the ticker re-indexed. The table-name checks
			// ignore case, and other table names are saved without any indexing.
			fdb.saveFlexiFieldData(tablename, keyname, ticker, ffields);
			// Collect token for reference table
			if (tablename.equalsIgnoreCase("security_flexi_data")) {
				indexSecurity(ticker);
			}
			// Collect token for reference table
			if (tablename.equalsIgnoreCase("commodity_flexi_data")) {
				indexCommodity(ticker);
			}
			// Collect token for reference table
			if (tablename.equalsIgnoreCase("fundamental_flexi_data")) {
				indexFundamentalTicker(ticker);
			}
			fdb.closeDB();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			ClientErrorMgmt.reportError(e, null);
			throw e;
		}
	}

	/**
	 * @param ticker
	 * @throws Exception
	 */
	private void indexSecurity(String ticker) throws Exception {
		// The record carries only the table name. It is used to ask the factory whether a token
		// collector exists for the security index, and the ticker is indexed only if one does;
		// otherwise it is skipped silently.
		TickerIndexRecord record = new TickerIndexRecord();
		record.setTablename(LuceneCrawler.INDEX_TABLE_SECURITY);
		if (TokenCollectorFactory.getTokenCollector(record) != null) {
			new LuceneCrawler(LuceneCrawler.INDEX_TABLE_SECURITY).index(ticker);
		}
	}

	/**
	 * @param ticker
	 * @throws Exception
	 */
	private void indexCommodity(String ticker) throws Exception {
		// Same probe-then-index steps as indexSecurity, applied to the commodity index.
		TickerIndexRecord record = new TickerIndexRecord();
		record.setTablename(LuceneCrawler.INDEX_TABLE_COMMODITY);
		if (TokenCollectorFactory.getTokenCollector(record) != null) {
			new LuceneCrawler(LuceneCrawler.INDEX_TABLE_COMMODITY).index(ticker);
		}
	}

	/**
	 * @param ticker
	 * @throws Exception
	 */
	private void indexFundamentalTicker(String ticker) throws Exception {
		// Same probe-then-index steps, applied to the fundamental ticker index.
		TickerIndexRecord record = new TickerIndexRecord();
		record.setTablename(LuceneCrawler.INDEX_TABLE_FUNDAMENTAL_TICKR);
		if (TokenCollectorFactory.getTokenCollector(record) != null) {
			new LuceneCrawler(LuceneCrawler.INDEX_TABLE_FUNDAMENTAL_TICKR).index(ticker);
		}
	}

	/**
	 * @param field
	 * @return
	 * @throws Exception
	 */
	public Map addUpdateField(FlexiField field, String tablename, String keyname, String ticker) throws Exception {
		try {
			FlexiFieldDB fdb = FlexiFieldDB.getFlexiFieldDB();
			fdb.connectDB(dbname);
			// An id above zero means the field already exists and is updated; zero or a negative
			// id means a new field is added.
			if (field.getId() > 0) {
				fdb.updateFlexiField(field.getId(), field);
			} else {
				fdb.addFlexiField(field);
			}
			// Returns the same "fields"/"data" shape as getFlexiFieldData, so the screen can
			// redraw from the reply.
			HashMap map = new HashMap();
			Map ffields = fdb.getFlexiFieldData(tablename, keyname, ticker);
			map.put("fields", fdb.getFlexiFields(tablename));
			map.put("data", ffields);
			fdb.closeDB();
			return map;
		} catch (Exception e) {
			ClientErrorMgmt.reportError(e, null);
			throw e;
		}
	}

	/**
	 * @param field
	 * @return
	 * @throws Exception
	 */
	public Map deleteField(FlexiField field, String tablename, String keyname, String ticker) throws Exception {
		try {
			FlexiFieldDB fdb = FlexiFieldDB.getFlexiFieldDB();
			fdb.connectDB(dbname);
			// For an id of zero or below nothing is deleted, but the refreshed fields and data are
			// still returned.
			if (field.getId() > 0) {
				fdb.deleteFlexiField(field.getId());
			}

			HashMap map = new HashMap();
			Map ffields = fdb.getFlexiFieldData(tablename, keyname, ticker);
			map.put("fields", fdb.getFlexiFields(tablename));
			map.put("data", ffields);
			fdb.closeDB();
			return map;
		} catch (Exception e) {
			ClientErrorMgmt.reportError(e, null);
			throw e;
		}
	}

}
