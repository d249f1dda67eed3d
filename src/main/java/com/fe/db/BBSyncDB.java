/*
 * Abstract storage contract that subclasses implement for listing, saving and deleting schedules,
 * for the mapping between dbField and bbField names, for run and sync logs, for reference data of
 * contracts and securities, and for records of peers starting and stopping. No method has a body
 * here, so all SQL and any required order of calls belong to the subclasses. Run times are passed
 * as java.sql.Timestamp and schedule date ranges as java.sql.Date. The peer methods take
 * java.util.Date, written out in full because java.sql.Date is the imported name.
 */
package com.fe.db;

import com.fe.data.BBSyncTrigger;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Vector;

public abstract class BBSyncDB  extends SuperDB{

	public abstract Vector listAll() throws Exception;
	public abstract ArrayList fieldMapping4BBSync(int scheduleId) throws Exception;
	public abstract Map getDownloadQuery(long id)  throws Exception;
	public abstract Vector getFieldMapping() throws Exception;
	public abstract void updateTriggeredDate(int id, Timestamp startTime, Timestamp endTime) throws Exception;
	public abstract void deleteFieldMapping(int id) throws Exception;
	public abstract void addFieldMapping(String dbField, String bbField) throws Exception;
	
	public abstract void updateContractLogs(Vector<String> fieldSet, String marketSector, Timestamp endedAt, Map<String, String> fieldMapping, Collection contracts) throws Exception;
	public abstract void updateSecuritiesLogs(Vector<String> fieldSet, String marketSector, Timestamp endedAt, Collection securities) throws Exception;
	public abstract Vector<String> getContractNames2RefSync(boolean onlyUnSync) throws Exception;
	public abstract Map<String, String> getSecurityNames2RefSync(boolean onlyUnSync) throws Exception;
	public abstract Map<String, String> getSecurityName2RefSync(String securityName) throws Exception;
	public abstract void updateContractReference(String contractName, Map<String, String> references) throws Exception;
	public abstract void updateSecurityReference(String securityName, String marketSector, Map<String, String> references) throws Exception;
	
	public abstract void addSyncLogs(int scheduleId, Timestamp startTime, Timestamp endTime, String message, String status, String runType) throws Exception;
	public abstract void removeScheduleTicker(int scheduleId, String ticker) throws Exception;
	/**
	 * Takes the whole schedule in one call, including its BBSyncTrigger and the tickers as a
	 * single String, and returns an int.
	 */
	public abstract int saveSchedule(int scheduleId, String name, String isMktSecurityDb, String dateOption, Date dateFrom, Date dateTo, int dateRecentNumber, Vector fields, String tickers, BBSyncTrigger trigger, String marketSector, String timezone) throws Exception;
	public abstract void deleteQuery(int scheduleId)  throws Exception;
	public abstract void peerStarted(String hostname, long peerSession, java.util.Date creation)  throws Exception;
	public abstract void peerStopped(String hostname,long peerSession, java.util.Date stopped)  throws Exception;
}
