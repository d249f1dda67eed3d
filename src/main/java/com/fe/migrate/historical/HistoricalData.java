package com.fe.migrate.historical;

import com.fe.Config;
import com.fe.client.MigrationMgmt;
import com.fe.db.ContractDB;
import com.fe.db.SuperDB;

import java.io.File;
import java.io.FilenameFilter;
import java.sql.Connection;
import java.util.Date;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/*
 * Purpose: Responsible for migrate historical data to database
 * 
 */

public abstract class HistoricalData {
	
	
	/**
	 * Receives the per-row progress messages sent from excecuteContinue.
	 */
	protected MigrationMgmt clientGateway;
	
	//Data file 
	private Vector data = new Vector();
	// if process required for one sheet only
	private String sheetname = null;
	// Commodity 
	private String commodity = null;
	// If existing records are updated instead of added
	protected boolean duplicateCheck = true;
	// Contract DB
	private ContractDB cdb = null;
	// file name
	private String xlfile = null;
	// Logging
	private Logger log = Logger.getLogger(HistoricalData.class);
	
	// Constructor
	public HistoricalData(MigrationMgmt clientGateway) {
		this.clientGateway = clientGateway;
	}
	///////////////////////////////////////////////////////////////
	//get set
	public void setDuplicateCheck(boolean duplicateCheck) {
		this.duplicateCheck = duplicateCheck;
	}
	public void setSheetname(String sheetname) {
		this.sheetname = sheetname;
	}
	public String getSheetname() {
		return sheetname;
	}
	//////////////////////////////////////////////
	//Abstract method, must be implemented by inheriting classes
	public abstract void startProcess(boolean checkDuplicate) throws Exception;
	public abstract String getFolder() throws Exception;
	public abstract String getArchiveFolder() throws Exception;
	// DB name
	public abstract String getDB() throws Exception;
	/*
	 * Add or update a single row in the database
	 */
	public void createRecord(Connection conn, String sheetName, Vector row) throws Exception{
		// Table name is the sanitized commodity, then "_", then the sanitized sheet name. For
		// example, commodity "Gold" and sheet " Spot Price " give "gold_spot_price". A null
		// commodity or sheet name becomes the text "null" in the name.
		ContractDB cdb = new SuperDB().getContractDB(resolvedColNameNoTrim(getCommodity()) + "_" + resolvedColName(sheetName), getDB());
		// duplicateCheck defaults to true, so rows update existing records unless startProcess
		// passes false.
		if(duplicateCheck)
			cdb.updateRecords(conn, row);
		else
			cdb.addRecords(conn, row);
	}
	
	// Creation of both data and master table
	public void createTable(String sheetname) throws Exception {
		ContractDB cdb = new SuperDB().getContractDB(resolvedColNameNoTrim(getCommodity()) + "_" + resolvedColName(sheetname), getDB());
		cdb.connectDB(getDB());
		// Master table entry and data table are both made on this object's own connection, which
		// is closed once both calls finish.
		cdb.updateMasterTable(cdb.connection(), getCommodity(), sheetname);
		if(getDB().equals(Config.getString("db_strategy_name")))
			cdb.createTable(cdb.connection(), 8);
		else
			cdb.createTable(cdb.connection(), 8);
		cdb.closeDB();
	}
	
	/*
	 * Table name construction using the file name and sheet name
	 */
	public static String resolvedColName(String name) {
		String resolvedName = null;
		
		// Null or empty input returns null. Whitespace-only input returns an empty string after
		// the trim.
		if(name != null && name.length() > 0) {
			name = name.trim();
			int maxLength = 25;
			
			// Letters, digits and the underscores that replaced spaces are kept.
			Pattern p = Pattern.compile("([^a-zA-Z0-9_])");
			Matcher m = p.matcher(name.replaceAll(" ", "_").toLowerCase());
			name = m.replaceAll("");
			
			// The 25-character cut applies after stripping, e.g. " Crude Oil-Brent " becomes
			// "crude_oilbrent".
			name = name.substring(0, name.length() > maxLength ? maxLength : name.length()).replaceAll(" ", "_").toLowerCase();
			resolvedName = name;
		}
		
		return resolvedName;
	}
	
	/*
	 * Table name construction using the file name and sheet name
	 */
	public static String resolvedColNameNoTrim(String name) {
		String resolvedName = null;
		
		// Without a trim, edge spaces become underscores, e.g. " Gold " becomes "_gold_".
		if(name != null && name.length() > 0) {
			int maxLength = 25;
			
			Pattern p = Pattern.compile("([^a-zA-Z0-9_])");
			Matcher m = p.matcher(name.replaceAll(" ", "_").toLowerCase());
			name = m.replaceAll("");
			
			name = name.substring(0, name.length() > maxLength ? maxLength : name.length()).replaceAll(" ", "_").toLowerCase();
			resolvedName = name;
		}
		
		return resolvedName;
	}
	
	// Get the files from specific folder to process
	public File[] getFiles() throws Exception{
		return getFiles(getFolder());
	}
	// Lists the .xls files in the given folder
	public static File[] getFiles(String folder) throws Exception{
		File source = new File(folder);
		// listFiles returns null when the folder is missing or unreadable. The suffix match
		// ignores case, and .xlsx files are excluded.
		return source.listFiles(new FilenameFilter(){
			public boolean accept(File dir, String name) {
				if (name.toLowerCase().endsWith(".xls")) {
					return true;
				} else {
					return false;
				}
			}
		});
	}
	
	public String getCommodity() {
		return commodity;
	}
	public void setCommodity(String commodity) {
		this.commodity = commodity;
	}
	
	// Beginning of processing
	public void sheetsBegin(String xlfile, String[] sheets) throws Exception {
		log.debug("sheetbegin() called");
		this.xlfile = xlfile;
		// This connection is held for the whole file and shared by every row written in
		// excecuteContinue. sheetsBegin must run first, or cdb is still null there.
		cdb = new SuperDB().getContractDB(null, getDB());
		cdb.connectDB(getDB());
		log.debug("sheetbegin() ended");
	}
	
	// End of processing
	public void sheetsEnd() throws Exception {
		// Can be called even if sheetsBegin never ran.
		if(cdb != null) 
			cdb.closeDB();
	}
	
	// Creation of record 
	public boolean excecuteContinue(String sheetname, Date date, Vector row, int rowindex) throws Exception {
		// The message is HTML. A file name not yet set shows as empty.
		clientGateway.setMessageClientServe("Processing.....&nbsp;&nbsp;&nbsp;&nbsp;<small>File:<b>"+(xlfile != null ? xlfile : "")+"</b>&nbsp;&nbsp;&nbsp;&nbsp;Sheet:<b>"+ sheetname + "</b>&nbsp;&nbsp;&nbsp;&nbsp;Row:<b>"+rowindex+"</b></small>");
		createRecord(cdb.connection(), sheetname, row);
		return true;
	}
	
	// Creation of table
	public boolean excecute(String commodity, String sheetname, Vector titles, int sheetIndex) throws Exception {
		// The commodity stays set on this object, so later createRecord calls use it for their
		// table names.
		setCommodity(commodity);
		return excecute(sheetname, titles, sheetIndex);
	}
	
	public boolean excecute(String sheetname, Vector titles, int sheetIndex) throws Exception {
		// When a single sheet is chosen, only a case-insensitive match gets a table. Every other
		// sheet returns false.
		if(getSheetname() != null){
			if(getSheetname().equalsIgnoreCase(sheetname)){
				createTable(sheetname);
				return true;
			}else{
				return false;
			}
		}else{
			createTable(sheetname);
			return true;
		}
	}

}
