/*
 * Abstract base for strategy contract imports: subclasses supply the source folder, archive folder
 * and database name. This class reads each .xls file with a strategy contract reader, passing
 * itself as row and sheet listener, then moves the file into a dated archive folder. Rows and
 * tables use the SVal calls of the contract database; createTable manages its own connection, and
 * createRecord uses the one it receives.
 */
package com.fe.migrate.historical;

import com.fe.client.MigrationMgmt;
import com.fe.db.ContractDB;
import com.fe.db.SuperDB;
import com.fe.xls.historical.XLStrgyContractHistoricalReader;
import com.fe.xls.listener.HistoricalRowListener;
import com.fe.xls.listener.HistoricalStrategySheetListener;

import java.io.File;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/*
 * Purpose: Responsible for managing strategy data related migrations 
 * 
 */

public abstract class HistoricalStrategyData extends HistoricalData implements HistoricalRowListener, HistoricalStrategySheetListener {

public HistoricalStrategyData(MigrationMgmt clientGateway) {
		super(clientGateway);
	}

	public void startProcess(boolean duplicateCheck) throws Exception {
		setDuplicateCheck(duplicateCheck);
		File files[] = getFiles();
		// A null listing throws, while an empty folder finishes without work.
		if(files != null) {
			for(int i=0;i<files.length;i++) {
				XLStrgyContractHistoricalReader xr = new XLStrgyContractHistoricalReader(files[i]);
                xr.processFile(this, this);
                SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMMyy");
    			String backupPath = getArchiveFolder() + dateFormat.format(new Date());
                if(!new File(backupPath).exists()) {
                	new File(backupPath).mkdirs();
                }
                // A failed move throws after this file's rows are stored, so later files are not
                // read.
                if(!files[i].renameTo(new File(backupPath + File.separator + files[i].getName())))
                	throw new Exception("Imported " + files[i].getName() + " but could not move it to " + backupPath);
			}
		} else {
			throw new Exception("No source file found");
		}
	}
	
	
	public void createRecord(Connection conn, String sheetName, Vector row) throws Exception{
		ContractDB cdb = new SuperDB().getContractDB(resolvedColNameNoTrim(getCommodity()) + "_" + resolvedColName(sheetName), null);
		if(duplicateCheck)
			cdb.updateSValRecords(conn, row);
		else
			cdb.addSValRecords(conn, row);
	}
	
	public void createTable(String sheetname) throws Exception {
		// Each name part keeps only letters, digits and underscores and is cut to 25 characters,
		// so a table name is at most 51 characters long.
		ContractDB cdb = new SuperDB().getContractDB(resolvedColNameNoTrim(getCommodity()) + "_" + resolvedColName(sheetname), getDB());  
		cdb.connectDB(getDB());
		cdb.updateMasterTable(cdb.connection(), getCommodity(), sheetname);
		cdb.createSValTable(cdb.connection(), 8);
		cdb.closeDB();
	}
}
