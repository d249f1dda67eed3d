/*
 * Imports fundamental historical workbooks: each .xls file in the configured folder goes to a
 * fundamental reader, with this object as both row and sheet listener, and is then moved into a
 * dated archive folder. Table creation and row writes use the SVal calls of the contract database,
 * with table names built from commodity and sheet name by the base class helpers. createTable
 * opens and closes its own connection, while createRecord writes through the connection it is
 * given.
 */
package com.fe.migrate.historical;

import com.fe.Config;
import com.fe.client.MigrationMgmt;
import com.fe.db.ContractDB;
import com.fe.db.SuperDB;
import com.fe.xls.historical.XLSFundamentalHistoricalReader;
import com.fe.xls.listener.HistoricalRowListener;
import com.fe.xls.listener.HistoricalStrategySheetListener;

import java.io.File;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/*
 * Purpose: Responsible for managing migrating fundamental historical data
 * 
 */

public class HistoricalFundamentalData extends HistoricalData implements HistoricalRowListener, HistoricalStrategySheetListener {
	
public HistoricalFundamentalData(MigrationMgmt clientGateway) {
		super(clientGateway);
	}

	public void startProcess(boolean checkDuplicate) throws Exception {
		setDuplicateCheck(checkDuplicate);
		File files[] = getFiles();
		// A null listing, as for a missing folder, aborts with an exception; an empty folder
		// imports nothing and returns normally.
		if(files != null) {
			for(int i=0;i<files.length;i++) {
				XLSFundamentalHistoricalReader xr = new XLSFundamentalHistoricalReader(files[i]);
                xr.processFile(this, this);
                SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMMyy");
    			// The ddMMMyy stamp is appended with no separator, so the configured archive path
    			// needs its own trailing separator.
    			String backupPath = getArchiveFolder() + dateFormat.format(new Date());
                if(!new File(backupPath).exists()) {
                	new File(backupPath).mkdirs();
                }
                // A failed move throws and stops the loop, leaving later files unread while this
                // file's rows are already stored.
                if(!files[i].renameTo(new File(backupPath + File.separator + files[i].getName())))
                	throw new Exception("Imported " + files[i].getName() + " but could not move it to " + backupPath);
			}
		} else {
			throw new Exception("No source file found");
		}
	}
	
	public String getFolder() throws Exception {
		return Config.getString("xls_fundamental_historical_folder");
	}
	public String getArchiveFolder() throws Exception {
		return Config.getString("xls_fundamental_historical_archive");
	}
	public String getDB() throws Exception {
		return Config.getString("db_fundamental_name");
	}
	
	 // Migrate single row
	public void createRecord(Connection conn, String sheetName, Vector row) throws Exception{
		// With commodity "Crude Oil" and sheet " Brent ", the table is crude_oil_brent.
		ContractDB cdb = new SuperDB().getContractDB(resolvedColNameNoTrim(getCommodity()) + "_" + resolvedColName(sheetName), null);
		if(duplicateCheck)
			cdb.updateSValRecords(conn, row);
		else
			cdb.addSValRecords(conn, row);
	}
	
	// Create data table and update master table
	public void createTable(String sheetname) throws Exception {
		ContractDB cdb = new SuperDB().getContractDB(resolvedColNameNoTrim(getCommodity()) + "_" + resolvedColName(sheetname), getDB());
		cdb.connectDB(getDB());
		cdb.updateMasterTable(cdb.connection(), getCommodity(), sheetname);
		cdb.createSValTable(cdb.connection(), 8);
		cdb.closeDB();
	}
}
