/*
 * Imports current spreadsheet data from a configured folder into a database, then archives each
 * source file. startProcess lists the .xls files and gives each one to an XLSCurrentReader,
 * passing this object as both the row listener and the sheet listener. After the read it moves the
 * file into a dated archive folder. sheetsBegin opens the ContractDB that excecuteContinue writes
 * through, and sheetsEnd closes it. Subclasses supply only the folder, archive prefix, database
 * name and HistoricalData writer.
 */
package com.fe.migrate.current;

import com.fe.client.MigrationMgmt;
import com.fe.data.Contract;
import com.fe.db.ContractDB;
import com.fe.db.SuperDB;
import com.fe.migrate.historical.HistoricalData;
import com.fe.xls.current.XLSCurrentReader;
import com.fe.xls.listener.CurrentRowListener;
import com.fe.xls.listener.CurrentSheetListener;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import org.apache.log4j.Logger;

public abstract class CurrentData implements CurrentRowListener , CurrentSheetListener
{	
	private Logger log = Logger.getLogger(CurrentData.class);
	protected MigrationMgmt clientGateway;
	/**
	 * Null until sheetsBegin runs, so getContractDB().connection() in excecuteContinue throws
	 * NullPointerException if no sheet has begun.
	 */
	private ContractDB cdb = null;
	
	public CurrentData(MigrationMgmt clientGateway)
	{
		this.clientGateway = clientGateway;
	}
	
	public abstract String getFolder() throws Exception;
	public abstract String getArchiveFolder() throws Exception;
	public abstract String getDB()throws Exception;
	public abstract HistoricalData getHistoricalData() throws Exception;
	
	public File[] getFiles() throws Exception
	{
		return getFiles(getFolder());
	}
	
	protected ContractDB getContractDB(){
		return cdb; 
	}
	
	/**
	 * File.listFiles returns null when the folder is missing or is not a directory, and
	 * startProcess turns that null into its exception. The lower-casing lets "Data.XLS" match,
	 * while ".xlsx" names are skipped.
	 */
	public static File[] getFiles(String folder) throws Exception
	{
		return new File(folder).listFiles(new FilenameFilter () 
		{
			public boolean accept(File dir, String name) 
			{
				return name.toLowerCase().endsWith(".xls");
			}
		});		
	}
	
	public boolean excecute(Date date, String sheetName, Vector content, int sheetIndex)throws Exception
	{
		return true;
	}
	
	public void sheetsBegin(String fileName, String[] sheetnames) throws Exception
	{
		cdb = new SuperDB().getContractDB(null,getDB());
		cdb.connectDB(getDB());
	}

	public void sheetsEnd() throws Exception
	{
		if (cdb!=null)
			cdb.closeDB();
	}
	
	public void startProcess() throws Exception
	{
		log.debug("startProcess() called");
		File[] files = getFiles();
		if(files != null)
		{			
			for(int i=0;i<files.length;i++)
			{				
				XLSCurrentReader reader =  new XLSCurrentReader(files[i]);
				reader.processFile(this,this);
				
				// Day, month abbreviation in the default locale, and two-digit year are appended
				// directly to the archive setting with no separator. That setting therefore needs
				// its own trailing separator to produce a subfolder.
				SimpleDateFormat archiveFormat = new SimpleDateFormat("ddMMMyy");				
				String archiveFolder = getArchiveFolder() + archiveFormat.format(new Date());
				if(!new File(archiveFolder).exists())
					new File(archiveFolder).mkdirs();	
				// Reached only after processFile returns, so a file whose import throws stays in
				// the source folder. A failed rename ends the loop, and later files are left
				// unread.
				if(!files[i].renameTo(new File(archiveFolder+File.separator+files[i].getName())))
					throw new Exception("Imported "+files[i].getName()+" but could not move it to "+archiveFolder);
			}	
		}
		else
			throw new Exception("No source file found");
	}

	/**
	 * Writes nothing and returns false when field is null or empty.
	 */
	public boolean excecuteContinue(String sheetName, String field, Vector contracts, int rowindex) throws Exception {
		// The sheet name becomes the commodity for every contract in the vector, and this lookup
		// happens even when field is empty.
		HistoricalData hd = getHistoricalData();
		hd.setCommodity(sheetName);
		if(field != null && !field.equals(""))
		{
			hd.createTable(field);				
			for (Contract contract : (Vector<Contract>) contracts) {}
			log.debug("contracts:"+contracts);
			hd.createRecord(getContractDB().connection(),field,contracts);
			return true;
		}
		else
			return false;
	}
}
