package com.fe.rhino;

import com.fe.client.BBSyncMgmt;
import com.fe.data.Contract;
import com.fe.data.Strategy;
import com.fe.db.ContractDB;
import com.fe.db.SuperDB;
import com.fe.migrate.historical.HistoricalData;

import java.util.Date;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * 
 * Rhino Wrapper for updating database - it will create both schema and 
 * insert records
 *
 */
public class DbWrapper extends DatabaseSelector {
	private Logger log = Logger.getLogger(DbWrapper.class);
	/**
	 * commodity and fieldname must be set before any record or schema method. Each is passed
	 * through HistoricalData.resolvedColName and joined with "_" to name the table.
	 */
	private String commodity = null;
	private String fieldname = null;
	private boolean duplicateCheck = true;
	
	/**
	 * Initiate sync mechanism, syncing reference securities that doesn't 
	 * exist in database with BBDB
	 * @throws Exception
	 */
	public void syncNewReferenceSecuritiesWithBB() throws Exception {
		// true limits the sync to reference securities not yet in the database. false syncs all of
		// them.
		new BBSyncMgmt("rhinoexposure").bbSynchSecurites(true);
	}

	/**
	 * Can be called from rhino, syncing all reference securities in database
	 * with BBDB
	 * @throws Exception
	 */
	public void syncAllReferenceSecuritiesWithBB() throws Exception {
		new BBSyncMgmt("rhinoexposure").bbSynchSecurites(false);
	}

	/**
	 * Syncing commodity contracts with securities from BBDB
	 * @throws Exception
	 */
	public void syncNewContractSecuritiesWithBB() throws Exception {
		// true limits the sync to contracts not yet in the database. false, below, syncs all of
		// them.
		new BBSyncMgmt("rhinoexposure").bbSynchContracts(true);
	}

	public void syncAllContractSecuritiesWithBB() throws Exception {
		new BBSyncMgmt("rhinoexposure").bbSynchContracts(false);
	}

	/**
	 * On by default: the create methods then update a record of the same name and date instead of
	 * adding a second one
	 * @param duplicateCheck
	 */
	public void setDuplicateCheck(boolean duplicateCheck) {
		this.duplicateCheck = duplicateCheck;
	}
	
	/**
	 * Commodity, EX: ERCOT, GAS
	 * @param commodity
	 * @throws Exception
	 */
	public void setCommodity(String commodity) throws Exception {
		this.commodity = commodity;
	}
	
	/**
	 * Commodity, EX: ERCOT, GAS
	 * @param secName
	 * @throws Exception
	 */
	public void setSecurity(String secName) throws Exception {
		// Same field as setCommodity, so whichever setter is called last wins.
		this.commodity = secName;
	}
	
	/**
	 * Supply field name EX: MKT DA PRICE, NYMEX GAS PRICE
	 * @param fieldname
	 * @throws Exception
	 */
	public void setFieldname(String fieldname) throws Exception {
		// The field name forms the second half of the table name.
		this.fieldname = fieldname;
	}

	/**
	 * Adds a numeric record, no schema is created
	 * @param name - name of row
	 * @param val - val for row
	 * @param cdate - calender date
	 * @throws Exception
	 */
	public void createNumericRecord(String name, double val, Date cdate) throws Exception {
		log.debug("createRecord() called");
		log.debug("createRecord() name:" + name + " val:" + val + " cdate:" + cdate);
		Contract cont = new Contract();
		cont.setName(name);
		cont.setCdate(cdate);
		cont.setValue(val);	
		// Table name is resolvedColName(commodity) + "_" + resolvedColName(field name), e.g. from
		// GAS and NYMEX GAS PRICE.
		ContractDB cndb = new SuperDB().getContractDB(
				HistoricalData.resolvedColName(this.commodity) + "_" + HistoricalData.resolvedColName(this.fieldname), super.db);
		cndb.connectDB(super.db);
		Vector<Contract> list = new Vector<Contract>();
		list.add(cont);
		// addRecords takes a list, so the single record is wrapped in one.
		if (duplicateCheck)
			cndb.updateRecords(cndb.connection(), list);
		else
			cndb.addRecords(cndb.connection(), list);
		cndb.closeDB();
	}

	/**
	 * use with caution, it will perform direct update on an existing record
	 * @param name - name of row
	 * @param val - val for row
	 * @param cdate - calender date
	 * @throws Exception
	 */
	public void updateNumericRecord(String name, double val, Date cdate) throws Exception {
		log.debug("createRecord() called");
		log.debug("createRecord() name:" + name + " val:" + val + " cdate:" + cdate);
		Contract cont = new Contract();
		cont.setName(name);
		cont.setCdate(cdate);
		cont.setValue(val);	
		ContractDB cndb = new SuperDB().getContractDB(
				HistoricalData.resolvedColName(this.commodity) + "_" + HistoricalData.resolvedColName(this.fieldname), super.db);

		cndb.connectDB(super.db);
		Vector<Contract> list = new Vector<Contract>();
		list.add(cont);
		// The record must already exist. This changes it in place rather than inserting.
		cndb.updateRecords(cndb.connection(), list);
		cndb.closeDB();
	}
	
	public void createStringRecord(String name, String sval, Date cdate) throws Exception {
		log.debug("createRecord() called");
		log.debug("createRecord() name:" + name + " val:" + sval + " cdate:" + cdate);
		Strategy cont = new Strategy();
		cont.setName(name);
		cont.setCdate(cdate);
		cont.setSvalue(sval);
		// String-valued records go through Strategy and addSValRecords. Use them with a table made
		// by createSValSchemaIfNotExist.
		ContractDB cndb = new SuperDB().getContractDB(HistoricalData.resolvedColName(this.commodity) + "_" + 
				HistoricalData.resolvedColName(this.fieldname), super.db);
		cndb.connectDB(super.db);
		Vector<Strategy> list = new Vector<Strategy>();
		list.add(cont);
		if (duplicateCheck)
			cndb.updateSValRecords(cndb.connection(), list);
		else
			cndb.addSValRecords(cndb.connection(), list);
		cndb.closeDB();
	}
	
	public void updateStringRecord(String name, String sval, Date cdate) throws Exception {
		log.debug("createRecord() called");
		log.debug("createRecord() name:" + name + " val:" + sval + " cdate:" + cdate);
		Strategy cont = new Strategy();
		cont.setName(name);
		cont.setCdate(cdate);
		cont.setSvalue(sval);
		ContractDB cndb = new SuperDB().getContractDB(HistoricalData.resolvedColName(this.commodity) + "_" + 
				HistoricalData.resolvedColName(this.fieldname), super.db);
		cndb.connectDB(super.db);
		Vector<Strategy> list = new Vector<Strategy>();
		list.add(cont);
		cndb.updateSValRecords(cndb.connection(), list);
		cndb.closeDB();
	}

	public void createSchemaIfNotExist() throws Exception {
		ContractDB cndb = new SuperDB().getContractDB(HistoricalData.resolvedColName(this.commodity) + "_" + 
				HistoricalData.resolvedColName(this.fieldname), super.db);
		cndb.connectDB(super.db);
		// The master table is updated with the raw commodity and field names before the data table
		// is created. The connection is closed once both steps finish.
		cndb.updateMasterTable(cndb.connection(), this.commodity, this.fieldname);
		cndb.createTable(cndb.connection(), 8);
		cndb.closeDB();
	}

	public void createSValSchemaIfNotExist() throws Exception {
		ContractDB cndb = new SuperDB().getContractDB(HistoricalData.resolvedColName(this.commodity) + "_" + 
				HistoricalData.resolvedColName(this.fieldname), super.db);
		cndb.connectDB(super.db);
		cndb.updateMasterTable(cndb.connection(), this.commodity, this.fieldname);
		// String-valued counterpart of createSchemaIfNotExist, for createStringRecord and
		// updateStringRecord.
		cndb.createSValTable(cndb.connection(), 8);
		cndb.closeDB();
	}

}
