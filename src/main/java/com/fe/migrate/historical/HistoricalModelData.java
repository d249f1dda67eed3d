/*
 * Imports model historical workbooks from the configured model folder. Each .xls file goes to a
 * model reader, with this object as both row and sheet listener, and is then moved into an archive
 * folder stamped with the day's date. createTable connects to the model database, records the
 * commodity and sheet in the master table, creates the SVal data table and closes; createRecord
 * writes one row through the connection the caller supplies.
 */
package com.fe.migrate.historical;

import com.fe.Config;
import com.fe.client.MigrationMgmt;
import com.fe.db.ContractDB;
import com.fe.db.SuperDB;
import com.fe.xls.historical.XLSModelHistoricalReader;
import com.fe.xls.listener.HistoricalRowListener;
import com.fe.xls.listener.HistoricalStrategySheetListener;

import java.io.File;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/*
 * Purpose: Responsible for managing model data migration
 * 
 */

public class HistoricalModelData extends HistoricalData implements HistoricalRowListener, HistoricalStrategySheetListener{
	
	public HistoricalModelData(MigrationMgmt clientGateway) {
		super(clientGateway);
	}

	public void startProcess(boolean duplicateCheck) throws Exception {
		setDuplicateCheck(duplicateCheck);
		File files[] = getFiles();
		// A null listing, as for a missing folder, throws; an empty folder simply imports nothing.
		if(files != null) {
			for(int i=0;i<files.length;i++) {
				XLSModelHistoricalReader xr = new XLSModelHistoricalReader(files[i]);
                xr.processFile(this, this);
                SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMMyy");
    			String backupPath = getArchiveFolder() + dateFormat.format(new Date());
                if(!new File(backupPath).exists()) {
                	new File(backupPath).mkdirs();
                }
                // If the move fails, the exception ends the run with this file already imported
                // and later files untouched.
                if(!files[i].renameTo(new File(backupPath + File.separator + files[i].getName())))
                	throw new Exception("Imported " + files[i].getName() + " but could not move it to " + backupPath);
			}
		} else {
			throw new Exception("No source file found");
		}
	}
	
	public void createRecord(Connection conn, String sheetName, Vector row) throws Exception{
		// The commodity keeps its leading and trailing spaces as underscores, while the sheet name
		// is trimmed, so commodity " Gold" and sheet "Daily " give _gold_daily.
		ContractDB cdb = new SuperDB().getContractDB(resolvedColNameNoTrim(getCommodity()) + "_" + resolvedColName(sheetName), null);
		if(duplicateCheck)
			cdb.updateSValRecords(conn, row);
		else
			cdb.addSValRecords(conn, row);
	}
	
	public void createTable(String sheetname) throws Exception {
		ContractDB cdb = new SuperDB().getContractDB(resolvedColNameNoTrim(getCommodity()) + "_" + resolvedColName(sheetname), getDB());
		cdb.connectDB(getDB());
		cdb.updateMasterTable(cdb.connection(), getCommodity(), sheetname);
		cdb.createSValTable(cdb.connection(), 8);
		cdb.closeDB();
	}
	
	public String getFolder() throws Exception {
		return Config.getString("xls_model_historical_folder");
	}
	public String getArchiveFolder() throws Exception {
		return Config.getString("xls_model_historical_archive");
	}
	public String getDB() throws Exception {
		return Config.getString("db_model_name");
	}
}
