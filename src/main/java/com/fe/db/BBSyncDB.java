package com.fe.db;

import com.fe.data.BBSyncTrigger;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Vector;

/**
 * Abstract storage for sync schedules, their field mappings, run logs, reference data and peer
 * start and stop records. Each database type supplies an implementation.
 */
public abstract class BBSyncDB  extends SuperDB{

	public abstract Vector listAll() throws Exception;
	public abstract ArrayList fieldMapping4BBSync(int scheduleId) throws Exception;
	public abstract Map getDownloadQuery(long id)  throws Exception;
	public abstract Vector getFieldMapping() throws Exception;
	/**
	 * Both trigger times are java.sql.Timestamp, so they keep the time of day, unlike the Date
	 * values taken by saveSchedule.
	 */
	public abstract void updateTriggeredDate(int id, Timestamp lastTrigger, Timestamp nextTrigger) throws Exception;
	public abstract void deleteFieldMapping(int id) throws Exception;
	public abstract void addFieldMapping(String fields, String user) throws Exception;
	
	public abstract void updateContractLogs(Vector<String> updateRecords, String newFieldName, Timestamp pricedate, Map<String, String> bbSyncFieldMapping, Collection bbTickers) throws Exception;
	public abstract void updateSecuritiesLogs(Vector<String> updateRecords, String newFieldName, Timestamp pricedate, Collection bbTickers) throws Exception;
	public abstract Vector<String> getContractNames2RefSync(boolean reset) throws Exception;
	public abstract Map<String, String> getSecurityNames2RefSync(boolean reset) throws Exception;
	public abstract Map<String, String> getSecurityName2RefSync(String commodity) throws Exception;
	public abstract void updateContractReference(String contractName, Map<String, String> references) throws Exception;
	public abstract void updateSecurityReference(String commodity, String tableName, Map<String, String> references) throws Exception;
	
	public abstract void addSyncLogs(int scheduleId, Timestamp runTimestamp, Timestamp priceDate, String coreNeName, String status, String message) throws Exception;
	public abstract void removeScheduleTicker(int scheduleId, String coreNeName) throws Exception;
	/**
	 * Date here is java.sql.Date from the import. The peer methods below spell out java.util.Date
	 * because the short name is already taken.
	 */
	public abstract int saveSchedule(int scheduleId, String bbQueryName, String description, String syncField, Date startDate, Date endDate, int syncCriteria, Vector logNames, String testField, BBSyncTrigger trigger, String user, String testingResult) throws Exception;
	public abstract void deleteQuery(int scheduleId)  throws Exception;
	public abstract void peerStarted(String ipaddress, long memory, java.util.Date current_date)  throws Exception;
	public abstract void peerStopped(String ipaddress,long memory, java.util.Date current_date)  throws Exception;
}
