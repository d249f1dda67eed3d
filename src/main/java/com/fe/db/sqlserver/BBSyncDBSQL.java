/*
 * Stores and reads Bloomberg download schedules (bbsync rows) with their linked field and contract
 * rows, and also the field mapping, run logs, sync stamps, reference data and peer sessions, all
 * through the inherited connection(). Readers turn each row into a column-label map with
 * GeneralUtilDB.resultsetToMap and attach "fieldsids" (a Vector of decimal strings) and "tickers"
 * (one comma-joined string) from the child tables. Writers first look up whether the parent row
 * exists, then update or insert it, and delete and re-insert the child rows so they mirror the
 * given lists. If a method fails midway, the statements it already ran stay in place unless the
 * caller rolls the connection back.
 */
package com.fe.db.sqlserver;

import com.fe.data.BBSyncTrigger;
import com.fe.db.BBSyncDB;
import com.fe.db.GeneralUtilDB;
import com.fe.util.InputStringTokenParser;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * SQL Server implementation of BBSyncDB, mirroring BBSyncDBMariaDB. Nothing here commits or
 * rolls back. MariaDB's reference database is addressed as reference.dbo.
 */
public class BBSyncDBSQL extends BBSyncDB {

	private Logger log = Logger.getLogger(BBSyncDB.class);

	/**
	 * One map per bbsync row ordered by name, plus "fieldsids" and "tickers".
	 */
	public Vector listAll() throws Exception {
		Statement st = connection().createStatement();
		ResultSet rs = st.executeQuery("SELECT * FROM bbsync ORDER BY name");
		Vector vector = new Vector();
		while (rs.next()) {
			vector.add(GeneralUtilDB.resultsetToMap(rs));
		}
		rs.close();
		st.close();

		// Rows are read fully before the per-row queries run on the same connection.
		for (int i = 0; i < vector.size(); i++) {
			Map map = (Map) vector.get(i);
			// resultsetToMap keeps the driver's type for id, so casting to Number works whether
			// the driver returns an Integer, Long or BigDecimal.
			int id = ((Number) map.get("id")).intValue();
			// Each schedule costs two more queries, so N schedules take 1 + 2N queries in all.
			map.put("fieldsids", getFieldIds(id));
			map.put("tickers", getContracts(id));
		}

		return vector;
	}

	public ArrayList fieldMapping4BBSync(int bbsyncID) throws Exception {
		// Because of the IN subquery, a mapping row appears at most once even if bbsync_fields
		// links it twice to the same schedule.
		PreparedStatement ps = connection().prepareStatement(
				"SELECT * FROM field_mapping WHERE id IN (SELECT field_id FROM bbsync_fields WHERE bbsync_id=?)");
		ps.setLong(1, bbsyncID);
		ResultSet rs = ps.executeQuery();

		ArrayList query_fields = new ArrayList();
		while (rs.next()) {
			query_fields.add(GeneralUtilDB.resultsetToMap(rs));
		}
		rs.close();
		ps.close();

		return query_fields;
	}

	/**
	 * Returns null when no bbsync row has this id.
	 */
	public Map getDownloadQuery(long schedule) throws Exception {
		PreparedStatement ps = connection().prepareStatement("SELECT * FROM bbsync WHERE id=?");
		ps.setLong(1, schedule);
		ResultSet rs = ps.executeQuery();

		Map map = null;
		// Only the first matching row is read. The id is treated as selecting one schedule.
		if (rs.next()) {
			map = GeneralUtilDB.resultsetToMap(rs);
		}
		rs.close();
		ps.close();

		// Child lists are fetched only for a found row, so a missing id gives null rather than a
		// map with empty lists.
		if (map != null) {
			map.put("fieldsids", getFieldIds(schedule));
			map.put("tickers", getContracts(schedule));
		}

		return map;
	}

	/**
	 * Field ids as decimal strings.
	 */
	private Vector getFieldIds(long schedule) throws Exception {
		PreparedStatement ps = connection().prepareStatement(
				"SELECT field_id FROM bbsync_fields WHERE bbsync_id=?");
		ps.setLong(1, schedule);
		ResultSet rs = ps.executeQuery();

		Vector v = new Vector();
		while (rs.next()) {
			// A field_id of 7 becomes "7". saveSchedule turns these strings back into ints with
			// Integer.parseInt, so a list read here can be saved back unchanged.
			v.add(rs.getInt("field_id") + "");
		}
		rs.close();
		ps.close();

		return v;
	}

	/**
	 * The schedule's contracts joined with commas, or "" when there are none.
	 */
	private String getContracts(long id) throws Exception {
		PreparedStatement ps = connection().prepareStatement(
				"SELECT contract FROM bbsync_contracts WHERE bbsync_id=?");
		ps.setLong(1, id);
		ResultSet rs = ps.executeQuery();

		// The first contract is taken as is and each later one gets a leading comma. Rows CLZ4 and
		// COF5 give "CLZ4,COF5". The order is whatever the database returns, since the query has
		// no ORDER BY.
		String tickers = "";
		while (rs.next()) {
			tickers += (tickers.equals("") ? rs.getString("contract") : ("," + rs.getString("contract")));
		}
		rs.close();
		ps.close();

		return tickers;
	}

	public Vector getFieldMapping() throws Exception {
		PreparedStatement ps = connection().prepareStatement("SELECT * FROM field_mapping");
		ResultSet rs = ps.executeQuery();

		Vector v = new Vector();
		while (rs.next()) {
			v.add(GeneralUtilDB.resultsetToMap(rs));
		}
		rs.close();
		ps.close();

		return v;
	}

	/**
	 * last_executed gets the end time, like trigger_endedat.
	 */
	public void updateTriggeredDate(int id, Timestamp startTime, Timestamp endTime) throws Exception {
		PreparedStatement ps = connection().prepareStatement(
				"UPDATE bbsync SET trigger_startedat=?, trigger_endedat=?, last_executed=? WHERE id=?");
		ps.setTimestamp(1, startTime);
		ps.setTimestamp(2, endTime);
		// The same end time goes to both trigger_endedat and last_executed.
		ps.setTimestamp(3, endTime);
		ps.setInt(4, id);
		ps.executeUpdate();
		ps.close();
	}

	public void deleteFieldMapping(int fieldmappingid) throws Exception {
		PreparedStatement ps = connection().prepareStatement("DELETE FROM field_mapping WHERE id=?");
		ps.setInt(1, fieldmappingid);
		ps.executeUpdate();
		ps.close();
	}

	public void addFieldMapping(String db_field, String bb_field) throws Exception {
		PreparedStatement ps = connection().prepareStatement(
				"INSERT INTO field_mapping(db_field, bb_field) VALUES (?,?)");
		ps.setString(1, db_field);
		ps.setString(2, bb_field);
		ps.executeUpdate();
		ps.close();
	}

	/**
	 * Inserts or refreshes one contractSync row per contract and field, stamped endedAt. As in
	 * MariaDB, contract_name takes "field sector" and contract_field takes the contract.
	 */
	public void updateContractLogs(Vector<String> fieldSet, String marketSector, Timestamp endedAt,
			Map<String, String> fieldMapping, Collection contracts) throws Exception {
		// Each contract prepares its own lookup, insert and update statements. They are reused for
		// every field and closed before the next contract.
		for (Iterator iterator = contracts.iterator(); iterator.hasNext();) {
			String contract = (String) iterator.next();

			PreparedStatement ps = connection().prepareStatement(
					"SELECT * FROM reference.dbo.contractSync WHERE contract_name=? AND contract_field=?");
			PreparedStatement psI = connection().prepareStatement(
					"INSERT INTO reference.dbo.contractSync(last_sync,contract_name,contract_field) VALUES(?,?,?)");
			PreparedStatement psU = connection().prepareStatement(
					"UPDATE reference.dbo.contractSync SET last_sync=? WHERE contract_name=? AND contract_field=?");

			for (Iterator iterator2 = fieldSet.iterator(); iterator2.hasNext();) {
				String field = (String) iterator2.next();
				// The key joins the trimmed field and the sector with one space, so field "
				// PX_LAST" with sector "Comdty" gives "PX_LAST Comdty".
				String fieldName = field.trim() + " " + marketSector;

				ps.setString(1, fieldName);
				ps.setString(2, contract);
				ResultSet rs = ps.executeQuery();
				boolean found = rs.next();
				rs.close();

				// The insert and the update bind their parameters in the same order (stamp, name,
				// field), so one set of calls serves whichever statement was picked.
				PreparedStatement w = found ? psU : psI;
				w.setTimestamp(1, endedAt);
				w.setString(2, fieldName.trim());
				w.setString(3, contract);
				w.execute();
			}
			ps.close();
			psI.close();
			psU.close();
		}
	}

	/**
	 * Same insert-or-refresh scheme as updateContractLogs, against SecuritySync.
	 */
	public void updateSecuritiesLogs(Vector<String> fieldSet, String marketSector, Timestamp endedAt,
			Collection securities) throws Exception {
		for (Iterator iterator = securities.iterator(); iterator.hasNext();) {
			String security = (String) iterator.next();

			PreparedStatement ps = connection().prepareStatement(
					"SELECT * FROM reference.dbo.SecuritySync WHERE security_name=? AND security_field=?");
			PreparedStatement psI = connection().prepareStatement(
					"INSERT INTO reference.dbo.SecuritySync(last_sync,security_name,security_field) VALUES(?,?,?)");
			PreparedStatement psU = connection().prepareStatement(
					"UPDATE reference.dbo.SecuritySync SET last_sync=? WHERE security_name=? AND security_field=?");

			for (Iterator iterator2 = fieldSet.iterator(); iterator2.hasNext();) {
				String field = (String) iterator2.next();
				// Same key scheme as updateContractLogs: trimmed field, a space, then the sector.
				String fieldName = field.trim() + " " + marketSector;

				ps.setString(1, fieldName);
				ps.setString(2, security);
				ResultSet rs = ps.executeQuery();
				boolean found = rs.next();
				rs.close();

				// The existence check just above picks the update statement, so each security and
				// field pair keeps a single SecuritySync row.
				PreparedStatement w = found ? psU : psI;
				w.setTimestamp(1, endedAt);
				w.setString(2, fieldName.trim());
				w.setString(3, security);
				w.execute();
			}
			ps.close();
			psI.close();
			psU.close();
		}
	}

	/**
	 * Contract names from contract_info; with onlyUnSync, only those never reference-synced.
	 */
	public Vector<String> getContractNames2RefSync(boolean onlyUnSync) throws Exception {
		Statement st = connection().createStatement();
		ResultSet rs = null;
		// A zero, negative or NULL ref_synchronized counts as unsynced. updateContractReference
		// writes 1 there, so a contract drops out of this list once its reference data is stored.
		if (onlyUnSync)
			rs = st.executeQuery("SELECT * FROM contract_info WHERE ref_synchronized<=0 OR ref_synchronized IS NULL");
		else
			rs = st.executeQuery("SELECT * FROM contract_info");

		Vector<String> contractNames = new Vector<String>();
		while (rs.next()) {
			contractNames.add(rs.getString("name"));
		}
		rs.close();
		st.close();

		return contractNames;
	}

	/**
	 * "name marketsector" to name for security_info rows; with onlyUnSync, only unsynced ones.
	 */
	public Map<String, String> getSecurityNames2RefSync(boolean onlyUnSync) throws Exception {
		Statement st = connection().createStatement();
		ResultSet rs = null;
		if (onlyUnSync)
			rs = st.executeQuery("SELECT * FROM security_info WHERE ref_synchronized<=0 OR ref_synchronized IS NULL");
		else
			rs = st.executeQuery("SELECT * FROM security_info");

		// A LinkedHashMap keeps the rows in the order they were read. Name "IBM US" with sector
		// "Equity" gives the key "IBM US Equity" mapping to "IBM US". Rows with the same name and
		// sector collapse into one entry.
		Map<String, String> securityMap = new LinkedHashMap<String, String>();
		while (rs.next()) {
			String securityName = rs.getString("name");
			String marketSector = rs.getString("marketsector");
			securityMap.put(securityName + " " + marketSector, securityName);
		}
		rs.close();
		st.close();

		return securityMap;
	}

	public Map<String, String> getSecurityName2RefSync(String securityName) throws Exception {
		PreparedStatement st = connection().prepareStatement("SELECT * FROM security_info WHERE name=?");
		st.setString(1, securityName);
		ResultSet rs = st.executeQuery();

		// Several rows with this name but different sectors each give their own entry, keyed as in
		// getSecurityNames2RefSync.
		Map<String, String> securityMap = new LinkedHashMap<String, String>();
		while (rs.next()) {
			String name = rs.getString("name");
			String marketSector = rs.getString("marketsector");
			securityMap.put(name + " " + marketSector, name);
		}
		rs.close();
		st.close();

		return securityMap;
	}

	/**
	 * Creates or updates the contract_info row and replaces its contract_info_fields rows with
	 * keyValues. Dates are parsed (yyyy-MM-dd) before any write.
	 */
	public void updateContractReference(String contractName, Map<String, String> keyValues) throws Exception {
		// A new formatter is made on each call, so no formatter state is shared between threads. A
		// text that does not match yyyy-MM-dd throws ParseException.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		java.sql.Date first_notice_date = null;
		java.sql.Date last_trade_date = null;

		if (keyValues.get("FUT_LAST_TRADE_DT") != null) {
			last_trade_date = new java.sql.Date(formatter.parse(keyValues.get("FUT_LAST_TRADE_DT")).getTime());
		}
		if (keyValues.get("FUT_NOTICE_FIRST") != null) {
			first_notice_date = new java.sql.Date(formatter.parse(keyValues.get("FUT_NOTICE_FIRST")).getTime());
		}

		PreparedStatement cPS = connection().prepareStatement("SELECT * FROM contract_info WHERE name=?");
		cPS.setString(1, contractName);
		ResultSet rs = cPS.executeQuery();
		// The row counts as existing if any contract_info row has this name, and that decides
		// between update and insert.
		boolean modifyMode = rs.next();
		rs.close();
		cPS.close();

		PreparedStatement cfPS = null;
		int contractID = 0;
		if (modifyMode) {
			cfPS = connection().prepareStatement(
					"UPDATE contract_info SET ref_synchronized=?,first_notice_date=?,last_trade_date=? WHERE name=?");

			// Old field rows are removed so that the inserts further down leave
			// contract_info_fields holding exactly the keys of keyValues.
			PreparedStatement deleteCF = connection().prepareStatement(
					"DELETE FROM contract_info_fields WHERE contract_id=(SELECT TOP 1 id FROM contract_info WHERE name=?)");
			deleteCF.setString(1, contractName);
			deleteCF.execute();
			deleteCF.close();

			// An UPDATE gives no generated key, so the id is read with a separate query.
			PreparedStatement gs = connection().prepareStatement("SELECT id FROM contract_info WHERE name=?");
			gs.setString(1, contractName);
			ResultSet grs = gs.executeQuery();
			if (grs.next()) {
				contractID = grs.getInt("id");
			}
			grs.close();
			gs.close();
		} else {
			// The id column must be generated by the database. It is read back through
			// getGeneratedKeys after the insert runs.
			cfPS = connection().prepareStatement(
					"INSERT INTO contract_info(ref_synchronized,first_notice_date,last_trade_date,name) VALUES(?,?,?,?)",
					Statement.RETURN_GENERATED_KEYS);
		}

		// Same parameter order in both statements.
		cfPS.setInt(1, 1);
		cfPS.setDate(2, first_notice_date);
		cfPS.setDate(3, last_trade_date);
		cfPS.setString(4, contractName);
		// Writing 1 into ref_synchronized marks the contract as synced for
		// getContractNames2RefSync(true).
		cfPS.executeUpdate();

		if (!modifyMode) {
			ResultSet generatedRS = cfPS.getGeneratedKeys();
			if (generatedRS.next()) {
				contractID = generatedRS.getInt(1);
			}
			generatedRS.close();
		}
		cfPS.close();

		// contractID stays 0 when neither the lookup nor the generated keys gave an id. In that
		// case no field rows are written.
		if (contractID > 0) {
			PreparedStatement cfiPS = connection().prepareStatement(
					"INSERT INTO contract_info_fields(bb_fieldname,[value],contract_id) VALUES(?,?,?)");
			// Each entry of keyValues becomes one row. FUT_LAST_TRADE_DT and FUT_NOTICE_FIRST are
			// stored here as text, and also in the date columns above.
			for (Iterator iterator = keyValues.keySet().iterator(); iterator.hasNext();) {
				String refField = (String) iterator.next();
				cfiPS.setString(1, refField);
				cfiPS.setString(2, keyValues.get(refField));
				cfiPS.setInt(3, contractID);
				cfiPS.executeUpdate();
			}
			cfiPS.close();
		}
	}

	/**
	 * As updateContractReference, without dates. marketSector is only written for a new security.
	 */
	public void updateSecurityReference(String securityName, String marketSector, Map<String, String> keyValues)
			throws Exception {
		PreparedStatement cPS = connection().prepareStatement("SELECT * FROM security_info WHERE name=?");
		cPS.setString(1, securityName);
		ResultSet rs = cPS.executeQuery();
		boolean modifyMode = rs.next();
		rs.close();
		cPS.close();

		PreparedStatement cfPS = null;
		int securityID = 0;
		if (modifyMode) {
			// This update has two placeholders, ref_synchronized and name. The insert has three,
			// adding marketsector.
			cfPS = connection().prepareStatement("UPDATE security_info SET ref_synchronized=? WHERE name=?");

			PreparedStatement deleteCF = connection().prepareStatement(
					"DELETE FROM security_info_fields WHERE security_id=(SELECT TOP 1 id FROM security_info WHERE name=?)");
			deleteCF.setString(1, securityName);
			deleteCF.execute();
			deleteCF.close();

			PreparedStatement gs = connection().prepareStatement("SELECT id FROM security_info WHERE name=?");
			gs.setString(1, securityName);
			ResultSet grs = gs.executeQuery();
			if (grs.next()) {
				securityID = grs.getInt("id");
			}
			grs.close();
			gs.close();
		} else {
			cfPS = connection().prepareStatement(
					"INSERT INTO security_info(ref_synchronized,name,marketsector) VALUES(?,?,?)",
					Statement.RETURN_GENERATED_KEYS);
		}

		cfPS.setInt(1, 1);
		cfPS.setString(2, securityName);
		// The third parameter is bound only for the insert. Binding it on the two-placeholder
		// update would throw.
		if (!modifyMode) {
			cfPS.setString(3, marketSector);
		}
		cfPS.executeUpdate();

		if (!modifyMode) {
			ResultSet generatedRS = cfPS.getGeneratedKeys();
			if (generatedRS.next()) {
				securityID = generatedRS.getInt(1);
			}
			generatedRS.close();
		}
		cfPS.close();

		// securityID stays 0 when no id was found or generated, and then no field rows are
		// written.
		if (securityID > 0) {
			PreparedStatement cfiPS = connection().prepareStatement(
					"INSERT INTO security_info_fields(bb_fieldname,[value],security_id) VALUES(?,?,?)");
			for (Iterator iterator = keyValues.keySet().iterator(); iterator.hasNext();) {
				String refField = (String) iterator.next();
				cfiPS.setString(1, refField);
				cfiPS.setString(2, keyValues.get(refField));
				cfiPS.setInt(3, securityID);
				cfiPS.executeUpdate();
			}
			cfiPS.close();
		}
	}

	/**
	 * Keeps the 11 newest logs of the schedule, then inserts the new one.
	 */
	public void addSyncLogs(int id, Timestamp startTime, Timestamp endTime, String message, String status,
			String runType) throws Exception {
		// The newest 11 rows by start_time survive, and then one row is inserted, so a schedule
		// holds at most 12 logs after the call. With 15 logs, 4 are deleted, 11 remain and 12
		// exist afterwards.
		PreparedStatement statement = connection().prepareStatement(
				"DELETE FROM bbsync_logs WHERE bbsync_id=? AND id NOT IN "
						+ "(SELECT TOP 11 id FROM bbsync_logs WHERE bbsync_id=? ORDER BY start_time DESC)");
		statement.setInt(1, id);
		// The same schedule id is bound twice, once for the outer DELETE and once for the TOP 11
		// subquery.
		statement.setInt(2, id);
		statement.executeUpdate();
		statement.close();

		statement = connection().prepareStatement(
				"INSERT INTO bbsync_logs(bbsync_id,start_time,end_time,message,status,manual_scheduler) VALUES(?,?,?,?,?,?)");
		statement.setInt(1, id);
		statement.setTimestamp(2, startTime);
		statement.setTimestamp(3, endTime);
		statement.setString(4, message);
		statement.setString(5, status);
		statement.setString(6, runType);
		statement.executeUpdate();
		statement.close();
	}

	/**
	 * The ticker is trimmed, as saveSchedule stores it.
	 */
	public void removeScheduleTicker(int id, String ticker) throws Exception {
		PreparedStatement ps = connection().prepareStatement(
				"DELETE FROM bbsync_contracts WHERE bbsync_id=? AND contract=?");
		ps.setInt(1, id);
		// saveSchedule stores each contract trimmed, so trimming here lets a ticker with
		// surrounding spaces still match its row.
		ps.setString(2, ticker.trim());
		ps.executeUpdate();
		ps.close();
	}

	/**
	 * Updates when id > 0, otherwise inserts and takes the generated key; then replaces the
	 * schedule's field and contract rows. Returns the id, or 0 if an insert yielded no key.
	 */
	public int saveSchedule(int id, String name, String isMktSecurityDb, String date_option, Date date_from,
			Date date_to, int date_recentnumber, Vector fields, String tickers, BBSyncTrigger trigger,
			String marketsector, String timezone) throws Exception {
		PreparedStatement ps;
		String query;

		log.debug("saveSchedule() called:");

		// An id above 0 updates that schedule. An id of 0 or below inserts a new one.
		if (id > 0) {
			query = "UPDATE bbsync "
					+ "SET name=?,is_mkt_securitydb=?,date_option=?,date_recentnumber=?,date_from=?,date_to=?,"
					+ "tickers=?,trigger_type=?,fields=?,"
					+ "trigger_time=?,trigger_days=?,trigger_day=?,"
					+ "marketsector=?,trigger_week=?,trigger_dailyhour=?,timezone=? WHERE id=?";
			ps = connection().prepareStatement(query);
		} else {
			query = "INSERT INTO bbsync(name,is_mkt_securitydb,date_option,date_recentnumber,date_from,date_to,"
					+ "tickers,trigger_type,fields,"
					+ "trigger_time,trigger_days,trigger_day,"
					+ "marketsector,trigger_week,trigger_dailyhour,timezone) "
					+ "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			ps = connection().prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
		}

		log.debug("t:" + trigger);
		log.debug("query:" + query);
		log.debug("id:" + id);

		ps.setString(1, name);
		ps.setString(2, isMktSecurityDb);
		ps.setString(3, date_option);
		ps.setInt(4, date_recentnumber);
		ps.setDate(5, date_from);
		ps.setDate(6, date_to);
		// tickers and fields columns stay empty; the lists go to bbsync_contracts / bbsync_fields.
		ps.setString(7, "");
		// The trigger must not be null, since its fields are read directly. Its synctype, day and
		// time fill the trigger columns.
		ps.setInt(8, trigger.getSynctype());
		ps.setString(9, "");
		ps.setString(10, trigger.getTime());
		ps.setString(11, trigger.getDays());
		ps.setInt(12, trigger.getDay());
		ps.setString(13, marketsector);
		// A null week or daily hour is stored as 0, because setInt cannot take null.
		ps.setInt(14, trigger.getWeek() != null ? trigger.getWeek().intValue() : 0);
		ps.setInt(15, trigger.getDailyhour() != null ? trigger.getDailyhour().intValue() : 0);
		ps.setString(16, timezone);

		if (id > 0) {
			// id is parameter 17 only in the UPDATE. The INSERT has 16 placeholders, so it is
			// bound only on this branch.
			ps.setInt(17, id);
			ps.executeUpdate();
		} else {
			ps.executeUpdate();
			ResultSet generatedRS = ps.getGeneratedKeys();
			if (generatedRS.next()) {
				// The returned id is the generated key. If the driver returns none, id stays at
				// the value passed in and the child rows are skipped.
				id = generatedRS.getInt(1);
			}
			generatedRS.close();
		}
		ps.close();

		// The child tables are rewritten only for a real id, so no rows are linked to id 0.
		if (id > 0) {
			PreparedStatement del = connection().prepareStatement("DELETE FROM bbsync_fields WHERE bbsync_id=?");
			del.setInt(1, id);
			del.executeUpdate();
			del.close();

			PreparedStatement psc = connection().prepareStatement(
					"INSERT INTO bbsync_fields(bbsync_id,field_id) VALUES(?,?)");
			for (int i = 0; i < fields.size(); i++) {
				psc.setInt(1, id);
				// Every entry of fields must be a String holding a decimal int, as getFieldIds
				// returns. A non-numeric entry throws NumberFormatException after the bbsync row
				// was written and the old field rows were deleted.
				psc.setInt(2, Integer.parseInt((String) fields.get(i)));
				psc.executeUpdate();
			}
			psc.close();

			// The contract list comes from parsing the free-text tickers. Each token is trimmed
			// again before it is inserted.
			ArrayList contracts = new InputStringTokenParser(tickers).parseFreeTextTokens();

			del = connection().prepareStatement("DELETE FROM bbsync_contracts WHERE bbsync_id=?");
			del.setInt(1, id);
			del.executeUpdate();
			del.close();

			psc = connection().prepareStatement("INSERT INTO bbsync_contracts(bbsync_id,contract) VALUES(?,?)");
			for (int i = 0; i < contracts.size(); i++) {
				psc.setInt(1, id);
				psc.setString(2, ((String) contracts.get(i)).trim());
				psc.executeUpdate();
			}
			psc.close();
		}

		return id;
	}

	/**
	 * Deletes field and contract rows, then the schedule. Does nothing for id <= 0.
	 */
	public void deleteQuery(int id) throws Exception {
		if (id > 0) {
			// Child rows are deleted before the schedule, so a foreign key from bbsync_fields or
			// bbsync_contracts to bbsync, if the schema has one, is never broken. Logs in
			// bbsync_logs are not deleted.
			String[] queries = {
					"DELETE FROM bbsync_fields WHERE bbsync_id=?",
					"DELETE FROM bbsync_contracts WHERE bbsync_id=?",
					"DELETE FROM bbsync WHERE id=?" };
			for (int i = 0; i < queries.length; i++) {
				PreparedStatement ps = connection().prepareStatement(queries[i]);
				ps.setInt(1, id);
				ps.executeUpdate();
				ps.close();
			}
		}
	}

	public void peerStarted(String hostname, long peerSession, java.util.Date creation) throws Exception {
		PreparedStatement ps = connection().prepareStatement(
				"INSERT INTO peer_sessions(peername,sessionid,started_time) VALUES (?,?,?)");
		ps.setString(1, hostname);
		ps.setLong(2, peerSession);
		// getTime keeps the milliseconds of the java.util.Date when building the Timestamp.
		ps.setTimestamp(3, new Timestamp(creation.getTime()));
		ps.executeUpdate();
		ps.close();
	}

	public void peerStopped(String hostname, long peerSession, java.util.Date stopped) throws Exception {
		PreparedStatement ps = connection().prepareStatement(
				"UPDATE peer_sessions SET stopped_time=? WHERE peername=? AND sessionid=?");
		ps.setTimestamp(1, new Timestamp(stopped.getTime()));
		ps.setString(2, hostname);
		ps.setLong(3, peerSession);
		ps.executeUpdate();
		ps.close();
	}
}
