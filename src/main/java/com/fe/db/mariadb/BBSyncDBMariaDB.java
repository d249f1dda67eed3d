/*
 * Stores and reads sync schedules and their related data in MariaDB: schedule rows in bbsync with
 * their field ids in bbsync_fields and contracts in bbsync_contracts, field mappings, per-schedule
 * run logs, reference values for contracts and securities, per-item sync timestamps and peer
 * sessions. Every method gets its connection from the inherited connection() and runs its own
 * statements, and no method here commits or rolls back, so multi-step writes such as saveSchedule
 * and updateContractReference depend on the connection's commit mode. The read methods listAll and
 * getDownloadQuery build a map from the bbsync row and attach "fieldsids" and "tickers" from the
 * two private helpers. saveSchedule writes the same tables back by replacing the child rows.
 */
package com.fe.db.mariadb;

import com.fe.data.BBSyncTrigger;
import com.fe.db.BBSyncDB;
import com.fe.db.GeneralUtilDB;
import com.fe.util.InputStringTokenParser;

import java.sql.Connection;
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

public class BBSyncDBMariaDB extends BBSyncDB {
	
	/**
	 * The logger is keyed by the parent BBSyncDB class, so this class's debug output appears under
	 * the parent's category.
	 */
	private Logger log = Logger.getLogger(BBSyncDB.class);

    /**
     * Returns one map per bbsync row, ordered by name, each with two added keys: "fieldsids" (a
     * Vector of field ids as strings) and "tickers" (the contracts joined by commas). Each row
     * costs two extra queries, and these run while the outer result set is still open.
     */
    public Vector listAll() throws Exception {
    	Connection con = connection();
        Statement st = con.createStatement();
        ResultSet rs = st.executeQuery("Select * from bbsync order by name");
        Vector vector = new Vector();
        while (rs.next()) {
            Map map = GeneralUtilDB.resultsetToMap(rs);

            // The cast needs resultsetToMap to hold the id column as an Integer. Any other type
            // throws ClassCastException.
            Integer id = (Integer) map.get("id");

            Vector v = getFieldIds(id.intValue());
            String tickers = getContracts(id.intValue());

            map.put("fieldsids", v);
            map.put("tickers", tickers);
            vector.add(map);
        }

        return vector;
    }

    
    /**
     * Returns the full field_mapping rows whose id is linked to this schedule through
     * bbsync_fields. The result is an empty list when the schedule has no fields or does not
     * exist.
     */
    public ArrayList fieldMapping4BBSync(int bbsyncID)
    throws Exception {
    	Connection con = connection();        
    	PreparedStatement sd =
            con.prepareStatement(
                        "select * from field_mapping where id in (select field_id from bbsync_fields where bbsync_id=?)");
        sd.setLong(1, bbsyncID);
        
        ResultSet rs = sd.executeQuery();
        
        ArrayList query_fields = new ArrayList();
        while (rs.next()) {
        	 Map qf = GeneralUtilDB.resultsetToMap(rs);
        	 query_fields.add(qf);
        }

        rs.close();
        sd.close();

        return query_fields;
    }
   

    /**
     * Returns null when no bbsync row has this id. Otherwise it returns a map shaped like each
     * listAll entry.
     */
    public Map getDownloadQuery(long schedule) throws Exception {
    	Connection con = connection();
        PreparedStatement sd =
            con.prepareStatement("Select * from bbsync where id=?");
        sd.setLong(1, schedule);
        ResultSet rs = sd.executeQuery();

        Map map = null;
        if (rs.next()) {
            map = GeneralUtilDB.resultsetToMap(rs);
        }

        rs.close();
        sd.close();

        // The child lookups run only after the first statement is closed, and only when a row was
        // found, so a missing schedule never gets the extra keys.
        if (map != null) {
            Vector v = getFieldIds(schedule);
            String tickers = getContracts(schedule);

            map.put("fieldsids", v);
            map.put("tickers", tickers);
        }

        return map;

        
    }

    /**
     * Field ids come back as strings, for example 7 becomes "7". That is the form saveSchedule
     * expects, since it turns them back into numbers with Integer.parseInt.
     */
    private Vector getFieldIds(long schedule) throws Exception {
    	Connection con = connection();
        PreparedStatement sd =
            con.prepareStatement(
                "Select field_id from bbsync_fields where bbsync_id=?");
        sd.setLong(1, schedule);

        ResultSet rs = sd.executeQuery();

        Vector v = new Vector();
        while (rs.next()) {
            // getInt returns 0 for a SQL NULL, so a null field_id appears here as "0".
            v.add(rs.getInt("field_id") + "");
        }
        rs.clearWarnings();
        sd.close();

        return v;
    }

    
    /**
     * Returns the schedule's contracts as a comma-separated string.
     */
    private String getContracts(long id) throws Exception {
    	// Joins rows in the order the database returns them. For example, rows A, B and C give
    	// "A,B,C", and no rows give an empty string.
    	Connection con = connection();
        PreparedStatement sd =
            con.prepareStatement(
                "Select contract from bbsync_contracts where bbsync_id=?");
        sd.setLong(1, id);

        ResultSet rs = sd.executeQuery();

        String tickers = "";
        // The separator is chosen by checking whether the string built so far is still empty, so
        // the first contract gets no leading comma.
        while (rs.next()) {
            tickers +=
                ((tickers.equals("")
                    ? rs.getString("contract")
                    : ("," + rs.getString("contract"))));
        }
        rs.clearWarnings();
        sd.close();

        return tickers;
    }

    
    /* (non-Javadoc)
     * @see com.fe.db.BBSyncDB#getFieldMapping()
     */
    public Vector getFieldMapping() throws Exception {
    	// Returns every field_mapping row as a map. There is no ORDER BY, so the order is whatever
    	// the database returns.
    	Connection con = connection();
        PreparedStatement sd =
            con.prepareStatement("Select * from field_mapping");

        ResultSet rs = sd.executeQuery();

        Vector v = new Vector();

        while (rs.next()) {
            v.add(GeneralUtilDB.resultsetToMap(rs));
        }
        return v;
    }

    /* (non-Javadoc)
     * @see com.fe.db.BBSyncDB#updateTriggeredDate(int, java.sql.Timestamp, java.sql.Timestamp)
     */
    public void updateTriggeredDate(
        int id,
        Timestamp startTime,
        Timestamp endTime)
        throws Exception {
    	// Records a trigger run's start and end. An id that does not exist updates zero rows
    	// without error.
    	Connection con = connection();
        PreparedStatement sd =
            con.prepareStatement(
                "UPDATE bbsync "
                    + "SET trigger_startedat=?, "
                    + "trigger_endedat=?,"
                    + "last_executed=? "
                    + "WHERE id=?");
        sd.setTimestamp(1, startTime);
        sd.setTimestamp(2, endTime);
        // last_executed is given the same value as trigger_endedat, so the last execution time is
        // the end of the run.
        sd.setTimestamp(3, endTime);
        sd.setInt(4, id);
        sd.executeUpdate();
        sd.close();

    }

    /* (non-Javadoc)
     * @see com.fe.db.BBSyncDB#deleteFieldMapping(int)
     */
    public void deleteFieldMapping(int fieldmappingid) throws Exception {
    	// Deletes only the mapping row. This method leaves any bbsync_fields rows that still
    	// reference that id untouched.
    	Connection con = connection();
        PreparedStatement delete_fm_statement =
            con.prepareStatement("DELETE FROM field_mapping where id=?");
        delete_fm_statement.setInt(1, fieldmappingid);
        delete_fm_statement.executeUpdate();
        delete_fm_statement.close();

    }

    
    /* (non-Javadoc)
     * @see com.fe.db.BBSyncDB#addFieldMapping(java.lang.String, java.lang.String)
     */
    public void addFieldMapping(String db_field, String bb_field)
        throws Exception {
    	// The id column is not supplied, so its value comes from the table's default for that
    	// column.
    	Connection con = connection();
        PreparedStatement insert_bbmapping_statement =
            con.prepareStatement(
                "INSERT INTO field_mapping(db_field, bb_field)"
                    + " VALUES (?,?)");
        insert_bbmapping_statement.setString(1, db_field);
        insert_bbmapping_statement.setString(2, bb_field);
        insert_bbmapping_statement.executeUpdate();
        insert_bbmapping_statement.close();

    }


    /* (non-Javadoc)
     * @see com.fe.db.BBSyncDB#updateContractLogs(java.util.Vector, java.lang.String, java.sql.Timestamp, java.util.Map, java.util.Collection)
     */
    public void updateContractLogs(Vector<String> fieldSet, String marketSector, Timestamp endedAt, Map<String, String> fieldMapping,  Collection contracts) throws Exception {

        // For every contract and every field, writes endedAt into reference.contractSync, updating
        // the matching row or inserting a new one. An empty fieldSet or an empty collection writes
        // nothing.
        for (Iterator iterator = contracts.iterator(); iterator.hasNext();) {
            String contract = (String) iterator.next();

            String fieldName = null;

            // The three statements are prepared once per contract, reused for each of its fields
            // and closed when that contract is done.
            PreparedStatement ps = connection().prepareStatement("SELECT * FROM reference.contractSync WHERE contract_name=? AND contract_field=?");
            PreparedStatement psI = connection().prepareStatement("INSERT INTO reference.contractSync(last_sync,contract_name,contract_field) VALUES(?,?,?)");
            PreparedStatement psU = connection().prepareStatement("UPDATE reference.contractSync SET last_sync=? WHERE contract_name=? AND contract_field=?");
            

            for (Iterator iterator2 = fieldSet.iterator(); iterator2.hasNext();) {
                String field = (String) iterator2.next();

                // The key combines the trimmed field and the sector with one space. For example, "
                // F1 " and "S" give "F1 S".
                fieldName = field.trim() + " " + marketSector;
                
                // In all three statements the combined field-and-sector string goes into
                // contract_name and the contract into contract_field, so the lookup and the write
                // use the same pairing.
                ps.setString(1, fieldName);
                ps.setString(2, contract);
                ResultSet rs = ps.executeQuery();
                
                // If a row already exists for this pair, only its timestamp is refreshed.
                // Otherwise a new row is inserted.
                if(rs.next())
                {
                	//found record, update it
	                psU.setTimestamp(1, endedAt);
	                psU.setString(2, fieldName.trim());
	                psU.setString(3, contract);
	                psU.execute();
                }
                else
                {
                	//insert
	                psI.setTimestamp(1, endedAt);
	                psI.setString(2, fieldName.trim());
	                psI.setString(3, contract);
	                psI.execute();
                }
                rs.close();
            }
            ps.close();
            psI.close();
            psU.close();
        }
    	
    }
    
    /* (non-Javadoc)
     * @see com.fe.db.BBSyncDB#updateSecuritiesLogs(java.util.Vector, java.lang.String, java.sql.Timestamp, java.util.Collection)
     */
    public void updateSecuritiesLogs(Vector<String> fieldSet, String marketSector, Timestamp endedAt, Collection securities) throws Exception {

    	// Works like updateContractLogs but writes to reference.SecuritySync. The combined
    	// field-and-sector string goes into security_name and the security into security_field.
    	for (Iterator iterator = securities.iterator(); iterator.hasNext();) {
            String security = (String) iterator.next();

            PreparedStatement ps = connection().prepareStatement("SELECT * FROM reference.SecuritySync WHERE security_name=? AND security_field=?");
            PreparedStatement psI = connection().prepareStatement("INSERT INTO reference.SecuritySync(last_sync,security_name,security_field) VALUES(?,?,?)");
            PreparedStatement psU = connection().prepareStatement("UPDATE reference.SecuritySync SET last_sync=? WHERE security_name=? AND security_field=?");
            

            for (Iterator iterator2 = fieldSet.iterator(); iterator2.hasNext();) {
                String field = (String) iterator2.next();

                String fieldName = field.trim() + " " + marketSector;
                
                // Statements are prepared once per security and reused for each field. The result
                // set is closed after each field before the next lookup runs.
                ps.setString(1, fieldName);
                ps.setString(2, security);
                ResultSet rs = ps.executeQuery();
                if(rs.next())
                {
                	//found record, update it
	                psU.setTimestamp(1, endedAt);
	                psU.setString(2, fieldName.trim());
	                psU.setString(3, security);
	                psU.execute();
                }
                else
                {
                	//insert
	                psI.setTimestamp(1, endedAt);
	                psI.setString(2, fieldName.trim());
	                psI.setString(3, security);
	                psI.execute();
                }
                rs.close();
            }
            ps.close();
            psI.close();
            psU.close();
        }
    }

	/**
	 * Get contracts listed in contract_info.
	 * Return a vector, each element is the contract name.
	 * If onlyUnSync is true, only contracts which never have been synced to reference from bloomberg are returned.
	 */
	public Vector<String> getContractNames2RefSync(boolean onlyUnSync)
			throws Exception 
	{
		Connection con = connection();
        Statement st = con.createStatement();
        ResultSet rs = null;
        
        // A row counts as unsynced when ref_synchronized is zero, negative or NULL.
        // updateContractReference sets the flag to 1, which removes the contract from this list.
        if(onlyUnSync)
        	rs = st.executeQuery("select * from contract_info WHERE ref_synchronized<=0 OR ref_synchronized is NULL");
        else
        	rs = st.executeQuery("select * from contract_info");
        
        Vector<String> contractNames = new Vector<String>();
        while (rs.next()) {
        	// Duplicate names are kept. Without an ORDER BY, the order is whatever the database
        	// returns.
        	contractNames.add(rs.getString("name"));
        }
        rs.close();
        st.close();
        
        return contractNames;
	}
	
	/**
	 * Get securities listed in security_info.
	 * Return a map, name+" "+marketsector --> name
	 * If onlyUnSync is true, only securities which never have been synced to reference from bloomberg are returned.
	 */
	public Map<String, String> getSecurityNames2RefSync(boolean onlyUnSync)
			throws Exception 
	{
		Connection con = connection();
        Statement st = con.createStatement();
        ResultSet rs = null;
        
        if(onlyUnSync)
        	rs = st.executeQuery("select * from security_info WHERE ref_synchronized<=0 OR ref_synchronized is NULL");
        else
        	rs = st.executeQuery("select * from security_info");
        
        // LinkedHashMap keeps the row order. Rows with the same name and sector collapse into one
        // key, and since the value is the name, nothing is lost.
        Map<String, String> securityMap = new LinkedHashMap<String, String>();
        while (rs.next()) {
        	String securityName = rs.getString("name");
        	String marketSector = rs.getString("marketsector");
        	
        	// For example, name "X" and sector "S" give the key "X S". A NULL sector gives "X
        	// null" through string concatenation.
        	securityMap.put(securityName + " " + marketSector, securityName);
        }
        rs.close();
        st.close();
        
        return securityMap;
	}
	
	/* (non-Javadoc)
	 * @see com.fe.db.BBSyncDB#getSecurityName2RefSync(java.lang.String)
	 */
	public Map<String, String> getSecurityName2RefSync(String securityName) throws Exception 
	{
		// Builds the same key-to-name map as getSecurityNames2RefSync, but only for rows with this
		// exact name. One name stored under several sectors gives one entry per sector.
		Connection con = connection();
        PreparedStatement st = con.prepareStatement("select * from security_info where name=?");
        st.setString(1, securityName);
        ResultSet rs = st.executeQuery();
        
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
	 * Creates or updates the contract_info row for this name, sets ref_synchronized to 1 and the
	 * two dates, and then writes all of keyValues into contract_info_fields.
	 */
	public void updateContractReference(String contractName, Map<String, String> keyValues) throws Exception
	{
        PreparedStatement cPS = connection().prepareStatement("SELECT * FROM contract_info WHERE name=?");
        
        // Dates must be in yyyy-MM-dd form. A missing key leaves that column NULL, and a value
        // that cannot be parsed throws ParseException before any statement runs.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        java.sql.Date first_notice_date = null;
        java.sql.Date last_trade_date = null;
        
        if(keyValues.get("FUT_LAST_TRADE_DT") != null)
        {
        	last_trade_date = new java.sql.Date(formatter.parse(keyValues.get("FUT_LAST_TRADE_DT")).getTime());
        }
        
        if(keyValues.get("FUT_NOTICE_FIRST") != null)
        {
        	first_notice_date = new java.sql.Date(formatter.parse(keyValues.get("FUT_NOTICE_FIRST")).getTime());
        }
        
        cPS.setString(1, contractName);
        ResultSet rs = cPS.executeQuery();
        
        
        PreparedStatement cfPS = null;
        
        int contractID = 0;
        boolean modifyMode = true;
        // If the contract exists, its old field rows are deleted first so the inserts below
        // replace them rather than add to them. The id is then read with a separate query, because
        // an UPDATE gives no generated key.
        if(rs.next()) {
        	//modify
        	cfPS = connection().prepareStatement("UPDATE contract_info SET ref_synchronized=?,first_notice_date=?,last_trade_date=? WHERE name=?");
        	
        	PreparedStatement deleteCF =  connection().prepareStatement("DELETE FROM contract_info_fields WHERE contract_id=(select id from contract_info where name=? limit 1)");
        	deleteCF.setString(1, contractName);
        	deleteCF.execute();
        	deleteCF.close();
        	
        	PreparedStatement gs = connection().prepareStatement("select id from contract_info where name=?");
        	gs.setString(1, contractName);
        	
        	ResultSet grs = gs.executeQuery();
        	if(grs.next())
        	{
        		contractID = grs.getInt("id");
        	}
        	
        	grs.close();
        	gs.close();
        	
        } else {
        	//mode insert
        	cfPS = connection().prepareStatement("INSERT INTO contract_info(ref_synchronized,first_notice_date,last_trade_date,name) VALUES(?,?,?,?)", PreparedStatement.RETURN_GENERATED_KEYS);
        	modifyMode = false;
        }
        
        rs.close();
        
        // One binding order fits both statements, because the fourth placeholder is the WHERE name
        // in the UPDATE and the name column in the INSERT.
        cfPS.setInt(1, 1);
        cfPS.setDate(2, first_notice_date);
        cfPS.setDate(3, last_trade_date);
        cfPS.setString(4, contractName);
        
        cfPS.executeUpdate();
        
        // On insert, the new id is taken from the generated keys. If none is returned, contractID
        // stays 0.
        if(!modifyMode) {
        	//get the auto increase id
        	ResultSet generatedRS = cfPS.getGeneratedKeys();
        	if(generatedRS.next()) {
        		contractID = generatedRS.getInt(1);
        	}
        	generatedRS.close();        	
        }
        
        cfPS.close();
        
        // When no id was found, contractID is 0 and no field rows are written, even though the
        // contract row was already written above.
        if(contractID > 0) {
        	PreparedStatement cfiPS = connection().prepareStatement("INSERT INTO contract_info_fields(bb_fieldname,value,contract_id) VALUES(?,?,?)");
	        
	        // One row is written per key, including the two date keys, with the value stored as
	        // the raw string.
	        for (Iterator iterator = keyValues.keySet().iterator(); iterator.hasNext();) {
				String refField = (String) iterator.next();
				String refValue = keyValues.get(refField);
				
				cfiPS.setString(1, refField);
				cfiPS.setString(2, refValue);
				cfiPS.setInt(3, contractID);
		        
				cfiPS.executeUpdate();
			}
	        
	        cfiPS.close();
        }        
	}
	
	/* (non-Javadoc)
	 * @see com.fe.db.BBSyncDB#updateSecurityReference(java.lang.String, java.lang.String, java.util.Map)
	 */
	public void updateSecurityReference(String securityName, String marketSector,
			Map<String, String> keyValues) throws Exception {
        // Follows the same create-or-update flow as updateContractReference. The lookup matches on
        // name only, so an existing name with a different sector takes the update path and keeps
        // its stored sector.
        PreparedStatement cPS = connection().prepareStatement("SELECT * FROM security_info WHERE name=?");
        
        cPS.setString(1, securityName);
        ResultSet rs = cPS.executeQuery();
        
        
        PreparedStatement cfPS = null;
        
        int securityID = 0;
        boolean modifyMode = true;
        if(rs.next()) {
        	//modify
        	cfPS = connection().prepareStatement("UPDATE security_info SET ref_synchronized=? WHERE name=?");
        	
        	// The old field rows of an existing security are removed before the new values are
        	// inserted.
        	PreparedStatement deleteCF =  connection().prepareStatement("DELETE FROM security_info_fields WHERE security_id=(select id from security_info where name=? limit 1)");
        	deleteCF.setString(1, securityName);
        	deleteCF.execute();
        	deleteCF.close();
        	
        	PreparedStatement gs = connection().prepareStatement("select id from security_info where name=?");
        	gs.setString(1, securityName);
        	
        	ResultSet grs = gs.executeQuery();
        	if(grs.next())
        	{
        		securityID = grs.getInt("id");
        	}
        	
        	grs.close();
        	gs.close();
        	
        } else {
        	//mode insert
        	cfPS = connection().prepareStatement("INSERT INTO security_info(ref_synchronized, name,marketsector) VALUES(?,?,?)", PreparedStatement.RETURN_GENERATED_KEYS);
        	modifyMode = false;
        }
        
        rs.close();
        
        // The UPDATE has only two placeholders, so the sector is bound only for the
        // three-placeholder INSERT. Binding index 3 on the UPDATE would throw SQLException.
        cfPS.setInt(1, 1);
        cfPS.setString(2, securityName);
       
        if(!modifyMode)
        {
        	cfPS.setString(3, marketSector);
        }
        
        cfPS.executeUpdate();
        
        if(!modifyMode) {
        	//get the auto increase id
        	ResultSet generatedRS = cfPS.getGeneratedKeys();
        	if(generatedRS.next()) {
        		securityID = generatedRS.getInt(1);
        	}
        	generatedRS.close();        	
        }
        
        cfPS.close();
        
        // securityID stays 0 if neither the lookup nor the generated keys gave an id, and then no
        // field values are stored.
        if(securityID > 0) {
        	PreparedStatement cfiPS = connection().prepareStatement("INSERT INTO security_info_fields(bb_fieldname,value,security_id) VALUES(?,?,?)");
	        
	        for (Iterator iterator = keyValues.keySet().iterator(); iterator.hasNext();) {
				String refField = (String) iterator.next();
				String refValue = keyValues.get(refField);
				
				cfiPS.setString(1, refField);
				cfiPS.setString(2, refValue);
				cfiPS.setInt(3, securityID);
		        
				cfiPS.executeUpdate();
			}
	        
	        cfiPS.close();
        }        		
	}

	/**
	 * Add a single schedule sync run log.
	 * Before inserting, only the 11 most recent existing logs of the schedule are kept.
	 */
	public void addSyncLogs(int id, Timestamp startTime, Timestamp endTime, String message, String status, String runType) 
		throws Exception
	{
        // Deletes all but the 11 most recent logs by start_time, then inserts the new one, leaving
        // at most 12. For example, 15 existing logs lose 4, and 11 remain plus the new log.
        PreparedStatement statement =
        	connection().prepareStatement(
            "DELETE FROM bbsync_logs " +
            "WHERE bbsync_id=? AND id NOT IN (select id from (select id from bbsync_logs WHERE bbsync_id=? ORDER BY start_time DESC limit 11) temp_table)"
       );
        
        statement.setInt(1, id);
        statement.setInt(2, id);
              
        statement.executeUpdate();
        	
        statement.close();
		
		
		statement =
        	connection().prepareStatement(
            "INSERT INTO bbsync_logs(bbsync_id,start_time,end_time,message,status,manual_scheduler)" +
            " VALUES(?,?,?,?,?,?)"
        );
        statement.setInt(1, id);
        statement.setTimestamp(2, startTime);
        statement.setTimestamp(3, endTime);
        statement.setString (4,message);
        statement.setString(5, status);
        statement.setString(6, runType);        
  
        statement.executeUpdate();
        statement.close();
	}
	
	public void removeScheduleTicker(int id, String ticker) throws Exception
	{
		// The ticker is trimmed because saveSchedule stores each contract trimmed, so an untrimmed
		// value would match no row.
		PreparedStatement ps =
			connection().prepareStatement(
	            "DELETE FROM bbsync_contracts WHERE bbsync_id=? AND contract=?"
	);
		ps.setInt(1, id);
		ps.setString(2, ticker.trim());
		
		ps.executeUpdate();
		ps.close();
	}
	
	
	/**
	 * Updates the schedule when id is positive, otherwise inserts it and takes the generated id.
	 * It then replaces the schedule's field and contract rows and returns the id, which is 0 if an
	 * insert returned no key. trigger must not be null.
	 */
	public int saveSchedule(int id, String name, String isMktSecurityDb,
			String date_option, java.sql.Date date_from, java.sql.Date date_to,
			int date_recentnumber, Vector fields, String tickers,
			BBSyncTrigger trigger, String marketsector, String timezone)
			throws Exception {
		PreparedStatement ps;
		String query;
		
		log.debug("saveSchedule() called:");
					
			if (id > 0) {
				query = "UPDATE bbsync "
						+ "SET name=?,is_mkt_securitydb=?,date_option=?,date_recentnumber=?,date_from=?,date_to=?,"
						+ "tickers=?,trigger_type=?,fields=?,"
						+ "trigger_time=?,trigger_days=?,trigger_day=?,"
						+ "marketsector=?,trigger_week=?," + "trigger_dailyhour=?,timezone=?" + " WHERE id=?";
	
				ps = connection().prepareStatement(query);
	
			} else {
				query = "INSERT INTO bbsync(name,is_mkt_securitydb,date_option,date_recentnumber,date_from,date_to,"
						+ "tickers,trigger_type,fields,"
						+ "trigger_time,trigger_days,trigger_day,"
						+ "marketsector,trigger_week,"
						+ "trigger_dailyhour,timezone) "
						+ "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ";
	
				ps = connection().prepareStatement(query,java.sql.Statement.RETURN_GENERATED_KEYS);
	
			}
			
			// connection() is called again here only to log the connection.
			log.debug("connection:" + connection());
			log.debug("ps:" + ps);
			log.debug("t:" + trigger);
			log.debug("query:" + query);
			log.debug("id:" + id);
	
			ps.setString(1, name);
			ps.setString(2, isMktSecurityDb);
			ps.setString(3, date_option);
			ps.setInt(4, date_recentnumber);
			ps.setDate(5, date_from);
			ps.setDate(6, date_to);
			// The tickers and fields columns are always written as empty strings. The real values
			// live in bbsync_contracts and bbsync_fields.
			ps.setString(7, "");
			ps.setInt(8, trigger.getSynctype());
			ps.setString(9, "");
			ps.setString(10, trigger.getTime());
			ps.setString(11, trigger.getDays());
			ps.setInt(12, trigger.getDay());
			ps.setString(13, marketsector);
			// A null week or daily hour is stored as 0.
			ps.setInt(14, trigger.getWeek() != null ? trigger.getWeek().intValue() : 0);
			ps.setInt(15, trigger.getDailyhour() != null ? trigger.getDailyhour().intValue() : 0);
			ps.setString(16, timezone);
	
			// Only the UPDATE has a 17th placeholder, for the WHERE id.
			if (id > 0) {
				ps.setInt(17, id);
				ps.executeUpdate();
			} else {
				ps.executeUpdate();
				
				//get the auto increase id
				ResultSet generatedRS = ps.getGeneratedKeys();
	        	if(generatedRS.next()) {
	        		id = generatedRS.getInt(1);
	        	}
	        	generatedRS.close();
			}
			ps.close();
			
			// The child rows are written only when a valid id is known. An insert that returned no
			// key therefore leaves the schedule without fields or contracts.
			if(id>0)
			{
				Statement st = connection().createStatement();
				// The id is an int, so concatenating it into the SQL adds only digits.
				st.execute("DELETE FROM bbsync_fields WHERE bbsync_id=" + id);
				st.close();
				
				PreparedStatement psc = connection().prepareStatement("INSERT into bbsync_fields(bbsync_id,field_id) values(?,?)");
				for (int i = 0; i < fields.size(); i++) {
					psc.setInt(1, id);
					// Each element of fields must be a numeric String, such as those returned by
					// getFieldIds. A non-numeric element throws NumberFormatException after the
					// old field rows have already been deleted.
					psc.setInt(2, Integer.parseInt((String) fields.get(i)));
					psc.executeUpdate();
				}
	
				psc.close();
	
				// add contracts
				ArrayList contracts = new InputStringTokenParser(
						tickers).parseFreeTextTokens();
				
				// The old contract rows are cleared, and then each token parsed from tickers is
				// inserted trimmed. The stored set therefore matches the latest input exactly.
				st = connection().createStatement();
				st.execute("DELETE FROM bbsync_contracts WHERE bbsync_id=" + id);
				st.close();
				
				psc = connection().prepareStatement("INSERT into bbsync_contracts(bbsync_id,contract) values(?,?)");
	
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
	 * A non-positive id does nothing. Child rows are deleted before the schedule row, so none are
	 * left pointing at a removed id.
	 */
	public void deleteQuery(int id) throws Exception
	{
		if(id > 0)
		{
			Statement st = connection().createStatement();
			st.execute("DELETE FROM bbsync_fields WHERE bbsync_id="+ id);
			st.close();
			
			st = connection().createStatement();
			st.execute("DELETE FROM bbsync_contracts WHERE bbsync_id="+ id);
			st.close();
			
			st = connection().createStatement();
			st.execute("DELETE FROM bbsync WHERE id=" + id);
			st.close();
		}
		
	}

	/**
	 * Records a peer session start as a new row keyed by host name and session id.
	 */
	public void peerStarted(String hostname, long peerSession, java.util.Date creation) throws Exception {
		
		// java.util.Date is converted to Timestamp for the JDBC binding, keeping its millisecond
		// value.
		Timestamp tCreation = new Timestamp(creation.getTime());
    	PreparedStatement psPeerSession =
    		connection().prepareStatement(
    			"INSERT INTO peer_sessions(peername, sessionid,started_time) VALUES (?,?,?)");
    	psPeerSession.setString(1, hostname);
    	psPeerSession.setLong(2, peerSession);
    	psPeerSession.setTimestamp(3, tCreation);
    	psPeerSession.executeUpdate();
    	psPeerSession.close();    	
	}
	
	/**
	 * Sets the stop time on the row that peerStarted created for the same host and session.
	 * Without a matching start row, zero rows are updated.
	 */
	public void peerStopped(String hostname, long peerSession, java.util.Date stopped) throws Exception {
		Timestamp tStopped = new Timestamp(stopped.getTime());
		
    	PreparedStatement psPeerSession =
    		connection().prepareStatement(
    			"UPDATE peer_sessions SET stopped_time=? WHERE peername=? AND sessionid=?");
    	psPeerSession.setTimestamp(1, tStopped);
    	psPeerSession.setString(2, hostname);
    	psPeerSession.setLong(3, peerSession);
    	psPeerSession.executeUpdate();
    	psPeerSession.close();		
	}
}
