/*
 * Keeps download schedules and field mappings in the database named by the db_bbsync_name setting,
 * and pulls reference data for securities and contracts through ConnectBBReference into that
 * database. Each public method gets a BBSyncDB (plus a ReferenceDB for the sync methods), connects
 * to dbname, reads or writes, closes, and usually returns freshly reloaded data so the caller can
 * redraw its view. Saving a schedule writes the row and then asks BloombergDownloadJob to
 * reschedule it. The sync methods write each returned record back and then reindex it in Lucene.
 * Most failures are reported through ClientErrorMgmt or printed, then rethrown.
 */
package com.fe.client;

import com.fe.Config;
import com.fe.connectbl.ConnectBBReference;
import com.fe.data.BBSyncTrigger;
import com.fe.db.BBSyncDB;
import com.fe.db.ReferenceDB;
import com.fe.lucene.LuceneCrawler;
import com.fe.lucene.TickerIndexRecord;
import com.fe.lucene.TokenCollectorFactory;
import com.fe.scheduler.BloombergDownloadJob;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.directwebremoting.WebContextFactory;

public class BBSyncMgmt {

	/**
	 * Read once when the class loads; every method here, and DBManagerMgmt.getTreeViewData,
	 * connects to this database name.
	 */
	private static String dbname = Config.getString("db_bbsync_name");
	private Logger log = Logger.getLogger(BBSyncMgmt.class);
	/**
	 * Request given to the constructor; when it is null, getRequest falls back to the request of
	 * the current DWR call.
	 */
	private HttpServletRequest request = null;

	public static String getDBName() {
		return dbname;
	}
	public BBSyncMgmt(HttpServletRequest request) throws Exception {
		this.request = request;
		String logged = (String) getRequest().getSession().getAttribute(AdminMgmt.LOGGED_IN_ATTRIBUTE);
		if (logged != null) {
			if (logged.equalsIgnoreCase("true")) {

			}
		}
	}

	/**
	 * Here request is always null, so the session comes from the current DWR call; outside one,
	 * getRequest returns null and the getSession call throws a NullPointerException.
	 */
	public BBSyncMgmt() throws Exception {
		String logged = (String) getRequest().getSession().getAttribute(AdminMgmt.LOGGED_IN_ATTRIBUTE);
		if (logged != null) {
			if (logged.equalsIgnoreCase("true")) {

			}
		}
	}

	/**
	 * Does no session lookup at all, so it can be built outside any web request.
	 */
	public BBSyncMgmt(String s) throws Exception {

	}

	/**
	 * Returns a sorted map with "schedules" (every schedule row) and "field_mapping". In each row,
	 * a last_executed Timestamp is replaced in place by a display string with the pattern d MMM,yy
	 * HH:mm: unpadded day, short month, two-digit year, then a 24-hour time.
	 */
	public Map loadFirst() throws Exception {
		BBSyncDB bbdb = BBSyncDB.getBBSyncDB();
		bbdb.connectDB(dbname);
		TreeMap treemap = new TreeMap();
		Vector schedules = bbdb.listAll();
		Vector vecmap = bbdb.getFieldMapping();
		for (int i = 0; i < schedules.size(); i++) {
			Map map = (Map) schedules.get(i);
			Object lastexecobj = map.get("last_executed");
			// Values that are not Timestamps, such as null or a string, are left unchanged.
			if (lastexecobj instanceof Timestamp && lastexecobj != null) {
				map.put("last_executed", new SimpleDateFormat("d MMM,yy  HH:mm").format((Date) lastexecobj));
			}
		}
		bbdb.closeDB();
		treemap.put("schedules", schedules);
		treemap.put("field_mapping", vecmap);
		return treemap;
	}

	/**
	 * Deletes the mapping with this id and returns the mappings that remain, so the caller can
	 * refresh its list in one round trip.
	 */
	public Vector deleteMapping(int id) throws Exception {
		BBSyncDB bbdb = BBSyncDB.getBBSyncDB();
		bbdb.connectDB(dbname);
		bbdb.deleteFieldMapping(id);
		Vector vecmap = bbdb.getFieldMapping();
		bbdb.closeDB();
		return vecmap;
	}

	public Vector addMapping(String bbfield, String field) throws Exception {
		BBSyncDB bbdb = BBSyncDB.getBBSyncDB();
		bbdb.connectDB(dbname);
		// The DB call takes the local field first and the external field second, the reverse of
		// this method's parameter order.
		bbdb.addFieldMapping(field, bbfield);
		Vector vecmap = bbdb.getFieldMapping();
		bbdb.closeDB();
		return vecmap;
	}

	/**
	 * Loads one download query and reshapes it for a form. Dates become dd/MM/yyyy strings,
	 * trigger_time is split into integer hour and minute keys, and the fields string is parsed
	 * into fieldsmap. Any exception is reported and rethrown.
	 */
	public Map getDownloadQuery(long queryid) throws Exception {
		try {
			BBSyncDB bbdb = BBSyncDB.getBBSyncDB();
			bbdb.connectDB(dbname);
			Map query = bbdb.getDownloadQuery(queryid);
			Object fromdateobj = query.get("date_from");
			if (fromdateobj != null) {
				query.put("date_from", new SimpleDateFormat("dd/MM/yyyy").format((Date) fromdateobj));
			}
			Object todateobj = query.get("date_to");
			if (todateobj != null) {
				query.put("date_to", new SimpleDateFormat("dd/MM/yyyy").format((Date) todateobj));
			}

			// Example: "09:30" gives trigger_hour 9 and trigger_minute 30. A value that does not
			// parse as HH:mm is ignored, so both keys are absent.
			if (query.get("trigger_time") != null) {
				try {
					Date date = new SimpleDateFormat("HH:mm").parse((String) query.get("trigger_time"));
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(date);
					query.put("trigger_hour", calendar.get(Calendar.HOUR_OF_DAY));
					query.put("trigger_minute", calendar.get(Calendar.MINUTE));
				} catch (Exception e) {

				}
			}
			// Pairs are separated by "|" and split on "~". For example, "A~x|B~y|C" gives {A=x,
			// B=y}: "C" is dropped because it has only one token. A repeated key keeps its last
			// value, and the TreeMap sorts the keys.
			if (query.get("fields") != null) {
				String fields = (String) query.get("fields");
				StringTokenizer strtok = new StringTokenizer(fields, "|");
				TreeMap fieldmap = new TreeMap();
				while (strtok.hasMoreTokens()) {
					String fld = strtok.nextToken();
					StringTokenizer strtok1 = new StringTokenizer(fld, "~");
					if (strtok1.countTokens() == 2) {
						fieldmap.put(strtok1.nextToken(), strtok1.nextToken());
					}
				}
				query.put("fieldsmap", fieldmap);
			}
			bbdb.closeDB();
			return query;
		} catch (Exception e) {
			ClientErrorMgmt.reportError(e, null);
			throw e;
		}
	}

	/**
	 * Saves a schedule and returns the refreshed schedule list without field_mapping. The non-null
	 * trigger among ti1, ti2 and ti3 is used and tagged with synctype 1, 2 or 3 according to its
	 * position.
	 */
	public Map saveSchedule(int id, String queryname, boolean isMktSecurityDb, String dateOption, String fromdate, String todate,
			String dateRecentNumber, Vector fieldIds, String tickers, BBSyncTrigger ti1, BBSyncTrigger ti2, BBSyncTrigger ti3,
			String marketSector, String timezone) throws Exception {
		try {
			log.debug("saveSchedule called");
			BBSyncDB bbdb = BBSyncDB.getBBSyncDB();
			BBSyncTrigger trigobj = new BBSyncTrigger();

			// If no trigger or more than one trigger is given, none of these branches runs, and
			// the empty BBSyncTrigger built above is saved.
			if (ti1 != null && ti2 == null && ti3 == null) {
				trigobj = ti1;
				trigobj.setSynctype(1);
			}
			if (ti1 == null && ti2 != null && ti3 == null) {
				trigobj = ti2;
				trigobj.setSynctype(2);
			}
			if (ti1 == null && ti2 == null && ti3 != null) {
				trigobj = ti3;
				trigobj.setSynctype(3);
			}

			log.debug("trigobj:" + trigobj);
			try {
				bbdb.connectDB(dbname);
				log.debug("after connected");
				java.sql.Date sfromdate = null;
				java.sql.Date stodate = null;
				log.debug("before parsing:" + fromdate);
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
				// Dates use dd/MM/yyyy. A null leaves the value null, while a string that cannot
				// be parsed throws ParseException, which is reported and rethrown.
				if (fromdate != null) {
					log.debug("parseing:" + sdf.parse(fromdate));
					sfromdate = new java.sql.Date(sdf.parse(fromdate).getTime());
				}
				if (todate != null) {
					stodate = new java.sql.Date(sdf.parse(todate).getTime());
				}
				// A missing or non-numeric dateRecentNumber is saved as 0.
				int recentNumber = 0;
				try {
					recentNumber = Integer.parseInt(dateRecentNumber);
				} catch (Exception e) {
				}
				// id is replaced by what the DB call returns, and that returned value is what
				// rescheduleJobs receives.
				id = bbdb.saveSchedule(id, queryname, isMktSecurityDb + "", dateOption, sfromdate, stodate, recentNumber, fieldIds,
						tickers, trigobj, marketSector, timezone);
				bbdb.closeDB();
				// A rescheduling failure is only reported, not rethrown, so the saved row stays
				// and the list is still returned.
				try {
					BloombergDownloadJob job = new BloombergDownloadJob();
					job.rescheduleJobs(id);
				} catch (Exception e) {
					ClientErrorMgmt.reportError(e, "Couldn't schedule the queries");
				}
			} catch (Exception e) {
				ClientErrorMgmt.reportError(e, "Couldn't save scheduling data");
				throw e;
			}
			// loadFirst opens its own connection, which is why it runs after closeDB.
			Map newmap = loadFirst();
			newmap.remove("field_mapping");
			return newmap;
		} catch (Exception e) {
			ClientErrorMgmt.reportError(e, null);
			throw e;
		}
	}

	/**
	 * Same steps as saveSchedule, but it does not reschedule jobs and returns only the id from the
	 * DB call instead of the schedule list.
	 */
	public int saveSchedule2(int id, String queryname, boolean isMktSecurityDb, String dateOption, String fromdate, String todate,
			String dateRecentNumber, Vector fieldIds, String tickers, BBSyncTrigger ti1, BBSyncTrigger ti2, BBSyncTrigger ti3,
			String marketSector, String timezone) throws Exception {
		try {
			log.debug("saveSchedule called");
			BBSyncDB bbdb = BBSyncDB.getBBSyncDB();
			BBSyncTrigger trigobj = new BBSyncTrigger();

			if (ti1 != null && ti2 == null && ti3 == null) {
				trigobj = ti1;
				trigobj.setSynctype(1);
			}
			if (ti1 == null && ti2 != null && ti3 == null) {
				trigobj = ti2;
				trigobj.setSynctype(2);
			}
			if (ti1 == null && ti2 == null && ti3 != null) {
				trigobj = ti3;
				trigobj.setSynctype(3);
			}

			log.debug("trigobj:" + trigobj);
			try {
				bbdb.connectDB(dbname);
				log.debug("after connected");
				java.sql.Date sfromdate = null;
				java.sql.Date stodate = null;
				log.debug("before parsing:" + fromdate);
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
				if (fromdate != null) {
					log.debug("parseing:" + sdf.parse(fromdate));
					sfromdate = new java.sql.Date(sdf.parse(fromdate).getTime());
				}
				if (todate != null) {
					stodate = new java.sql.Date(sdf.parse(todate).getTime());
				}
				int recentNumber = 0;
				try {
					recentNumber = Integer.parseInt(dateRecentNumber);
				} catch (Exception e) {
				}
				id = bbdb.saveSchedule(id, queryname, isMktSecurityDb + "", dateOption, sfromdate, stodate, recentNumber, fieldIds,
						tickers, trigobj, marketSector, timezone);
				bbdb.closeDB();
				return id;
			} catch (Exception e) {
				ClientErrorMgmt.reportError(e, "Couldn't save scheduling data");
				throw e;
			}
		} catch (Exception e) {
			ClientErrorMgmt.reportError(e, null);
			throw e;
		}
	}

	/**
	 * Reads the query before starting the download, which carries the "manual" tag. A failure in
	 * either step is reported with the task id and rethrown.
	 */
	public boolean downloadOnDemand(int taskid) throws Exception {
		try {
			BBSyncDB bbdb = BBSyncDB.getBBSyncDB();
			bbdb.connectDB(dbname);
			bbdb.getDownloadQuery(taskid);
			bbdb.closeDB();
			new BloombergDownloadJob().download(taskid, "manual");
			return true;
		} catch (Exception e) {
			ClientErrorMgmt.reportError(e, "id:" + taskid);
			throw e;
		}
	}

	/**
	 * Deletes the query, then returns the schedule list reloaded through loadFirst, with
	 * field_mapping removed.
	 */
	public Map deleteQuery(int id) throws Exception {
		try {
			BBSyncDB bbdb = BBSyncDB.getBBSyncDB();
			bbdb.connectDB(dbname);
			bbdb.deleteQuery(id);
			Map newmap = this.loadFirst();
			newmap.remove("field_mapping");
			bbdb.closeDB();
			return newmap;
		} catch (Exception e) {
			ClientErrorMgmt.reportError(e, "id:" + id);
			throw e;
		}
	}

	/**
	 * The securities map goes from the identifier sent for lookup to the row's unique key. Field
	 * names come from the bb_fieldname of each security field mapping. Having no securities or no
	 * fields throws before any lookup. The keys are returned in the order of the result map.
	 */
	public Vector bbSynchSecurites(boolean full) throws Exception {
		BBSyncDB bbdb = BBSyncDB.getBBSyncDB();
		ReferenceDB refdb = ReferenceDB.getReferenceDB();
		try {
			bbdb.connectDB(dbname);
			refdb.connectDB(dbname);
			Map securities = bbdb.getSecurityNames2RefSync(full);
			if (securities.size() < 1) {
				throw new Exception("No Securities to synchronize");
			}
			Vector fieldmapping = refdb.getSecFieldMapping();
			Vector fieldnames = new Vector();
			for (int i = 0; i < fieldmapping.size(); i++) {
				fieldnames.add(((Map) fieldmapping.get(i)).get("bb_fieldname"));
			}
			if (fieldnames.size() < 1) {
				throw new Exception("No Fields found to synchronize");
			}
			ConnectBBReference bbRef = new ConnectBBReference(new Vector(securities.keySet()), fieldnames, "");

			Map resMap = bbRef.getData();
			Vector Keys = new Vector();
			for (java.util.Iterator it = resMap.keySet().iterator(); it.hasNext();) {
				String CUSIP = (String) it.next();
				java.util.Map values = (java.util.Map) resMap.get(CUSIP);
				String uniquekey = (String) securities.get(CUSIP);
				// The unique key is removed from the returned identifier and the rest is trimmed.
				// For example, "ABC123 K1" with key "K1" becomes "ABC123". replaceAll treats the
				// key as a regular expression, so characters such as . or + in it act as patterns.
				if (uniquekey != null && !uniquekey.equals("")) {
					CUSIP = CUSIP.replaceAll(uniquekey, "");
				}

				bbdb.updateSecurityReference(uniquekey, CUSIP.trim(), values);
				Keys.add(uniquekey);
				indexSecurity(uniquekey);
			}

			return Keys;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			// Both connections are closed here, on success and on failure alike.
			bbdb.closeDB();
			refdb.closeDB();
		}
	}

	/**
	 * Reindexes one security, but only when TokenCollectorFactory has a collector for the security
	 * index table; otherwise nothing is indexed.
	 */
	protected void indexSecurity(String key) throws Exception {
		TickerIndexRecord indexRecord = new TickerIndexRecord();
		indexRecord.setTablename(LuceneCrawler.INDEX_TABLE_SECURITY);
		if (TokenCollectorFactory.getTokenCollector(indexRecord) != null) {
			// now index it
			LuceneCrawler lc = new LuceneCrawler(LuceneCrawler.INDEX_TABLE_SECURITY);
			lc.index(key);
		}
	}

	/**
	 * Sends the single underlying with exchange code "Comdty" and the contract field mapping.
	 * Every returned record is written and reindexed under the underlying name, not under the key
	 * the lookup returned.
	 */
	public boolean bbSynchOneContract(String underlying) throws Exception {

		BBSyncDB bbdb = BBSyncDB.getBBSyncDB();
		ReferenceDB refdb = ReferenceDB.getReferenceDB();
		try {
			bbdb.connectDB(dbname);
			refdb.connectDB(dbname);
			Vector myVec = new Vector();
			myVec.add(underlying);
			Vector fieldmapping = refdb.getFieldMapping();
			Vector fieldnames = new Vector();
			for (int i = 0; i < fieldmapping.size(); i++) {
				fieldnames.add(((Map) fieldmapping.get(i)).get("bb_fieldname"));
			}
			if (fieldnames.size() < 1) {
				throw new Exception("No Fields found to synchronize");
			}
			String exchangeCode = "Comdty";
			ConnectBBReference bbRef = new ConnectBBReference(myVec, fieldnames, exchangeCode);

			Map resMap = bbRef.getData();
			for (java.util.Iterator it = resMap.keySet().iterator(); it.hasNext();) {
				String key = (String) it.next();
				java.util.Map values = (java.util.Map) resMap.get(key);
				bbdb.updateContractReference(underlying, values);
				indexContract(underlying);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			bbdb.closeDB();
			refdb.closeDB();
		}
	}

	/**
	 * Same flow as bbSynchSecurites, but for the one security that getSecurityName2RefSync returns
	 * for this key; it returns true instead of the list of keys.
	 */
	public boolean bbSynchOneSecurity(String SecurityKey) throws Exception {
		BBSyncDB bbdb = BBSyncDB.getBBSyncDB();
		ReferenceDB refdb = ReferenceDB.getReferenceDB();
		try {
			bbdb.connectDB(dbname);
			refdb.connectDB(dbname);
			Map securities = bbdb.getSecurityName2RefSync(SecurityKey);
			if (securities.size() < 1) {
				throw new Exception("No Securities to synchronize");
			}
			Vector fieldmapping = refdb.getSecFieldMapping();
			Vector fieldnames = new Vector();
			for (int i = 0; i < fieldmapping.size(); i++) {
				fieldnames.add(((Map) fieldmapping.get(i)).get("bb_fieldname"));
			}
			if (fieldnames.size() < 1) {
				throw new Exception("No Fields found to synchronize");
			}
			ConnectBBReference bbRef = new ConnectBBReference(new Vector(securities.keySet()), fieldnames, "");

			Map resMap = bbRef.getData();
			for (java.util.Iterator it = resMap.keySet().iterator(); it.hasNext();) {
				String CUSIP = (String) it.next();
				java.util.Map values = (java.util.Map) resMap.get(CUSIP);
				String uniquekey = (String) securities.get(CUSIP);
				CUSIP = CUSIP.replaceAll(uniquekey, "");

				bbdb.updateSecurityReference(uniquekey, CUSIP.trim(), values);
				indexSecurity(uniquekey);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			bbdb.closeDB();
			refdb.closeDB();
		}
	}

	/**
	 * Contracts use getFieldMapping and exchange code "Comdty", where securities use
	 * getSecFieldMapping and an empty code. Each returned key is written back, collected and
	 * reindexed, and the collected keys are returned.
	 */
	public Vector bbSynchContracts(boolean full) throws Exception {
		BBSyncDB bbdb = BBSyncDB.getBBSyncDB();
		ReferenceDB refdb = ReferenceDB.getReferenceDB();
		try {
			bbdb.connectDB(dbname);
			refdb.connectDB(dbname);
			Vector contracts = null;
			contracts = bbdb.getContractNames2RefSync(full);
			if (contracts.size() < 1) {
				throw new Exception("No Contract to synchronize");
			}
			Vector fieldmapping = refdb.getFieldMapping();
			Vector fieldnames = new Vector();
			for (int i = 0; i < fieldmapping.size(); i++) {
				fieldnames.add(((Map) fieldmapping.get(i)).get("bb_fieldname"));
			}
			if (fieldnames.size() < 1) {
				throw new Exception("No Fields found to synchronize");
			}

			String exchangeCode = "Comdty";
			ConnectBBReference bbRef = new ConnectBBReference(contracts, fieldnames, exchangeCode);
			Map resMap = bbRef.getData();
			Vector Keys = new Vector();
			for (java.util.Iterator it = resMap.keySet().iterator(); it.hasNext();) {
				String key = (String) it.next();
				java.util.Map values = (java.util.Map) resMap.get(key);
				bbdb.updateContractReference(key, values);
				Keys.add(key);
				indexContract(key);
			}
			return Keys;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			bbdb.closeDB();
			refdb.closeDB();
		}
	}

	/**
	 * Contract counterpart of indexSecurity, checking for a collector on the contract index table.
	 */
	private void indexContract(String key) throws Exception {
		TickerIndexRecord indexRecord = new TickerIndexRecord();
		indexRecord.setTablename(LuceneCrawler.INDEX_TABLE_CONTRACT);
		if (TokenCollectorFactory.getTokenCollector(indexRecord) != null) {
			// now index it
			LuceneCrawler lc = new LuceneCrawler(LuceneCrawler.INDEX_TABLE_CONTRACT);
			lc.index(key);
		}
	}

	/**
	 * Prefers the request passed to the constructor. Only when that is null and a DWR context
	 * exists does it use the current call's request; otherwise it returns null.
	 */
	private HttpServletRequest getRequest() throws Exception {
		return (request == null && WebContextFactory.get() != null) ? WebContextFactory.get().getHttpServletRequest()
				: request;
	}

}
