/*
 * Imports fundamental spreadsheets with the same list, read and archive loop as CurrentData, but
 * reads them through XLSCurrentFundamentalReader, which delivers contracts as a TreeMap per field.
 * The four config getters point the inherited logic at the fundamental folder, archive prefix and
 * database. getHistoricalData supplies the HistoricalFundamentalData writer. The inherited
 * sheetsBegin and sheetsEnd still open and close the ContractDB that each record is written
 * through.
 */
package com.fe.migrate.current;

import com.fe.Config;
import com.fe.client.MigrationMgmt;
import com.fe.data.Contract;
import com.fe.migrate.historical.HistoricalData;
import com.fe.migrate.historical.HistoricalFundamentalData;
import com.fe.xls.current.XLSCurrentFundamentalReader;
import com.fe.xls.listener.CurrentFundamentalRowListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.log4j.Logger;

public class CurrentFundamentalData extends CurrentData implements CurrentFundamentalRowListener
{
	private Logger log = Logger.getLogger(CurrentFundamentalData.class);

	public CurrentFundamentalData(MigrationMgmt clientGateway)
	{
		super(clientGateway);
	}
	
	public String getFolder() throws Exception
	{
		return Config.getString("xls_fundamental_current_folder");		
	}
	
	public String getArchiveFolder() throws Exception
	{
		return Config.getString("xls_fundamental_current_archive");
	}
	
	public String getDB() throws Exception
	{
		return Config.getString("db_fundamental_name");
	}
	
	public HistoricalData getHistoricalData()
	{
		// Builds a new writer on each call, so in excecuteContinue every commodity's setCommodity
		// and createTable act on a separate instance.
		return new HistoricalFundamentalData(clientGateway);
	}
    
	/**
	 * Keys must be commodity-name Strings and values Contracts, or the casts fail. TreeMap order
	 * makes contracts load in sorted name order. Each contract gets a fresh HistoricalData whose
	 * commodity is its key, and it is written as a one-element vector. sheetName and
	 * rowindex are not read here.
	 */
	public boolean excecuteContinue(String sheetName, String field,TreeMap contracts, int rowindex) throws Exception {
		// A non-empty field with an empty map creates no table and writes nothing, but still
		// returns true.
		if(field != null && !field.equals(""))
		{
			Set set = contracts.keySet();
			Iterator it = set.iterator();
			while (it.hasNext()) {
				String commodity = (String) it.next();
				HistoricalData hd = getHistoricalData();
				hd.setCommodity(commodity);
				hd.createTable(field);
				Vector v = new Vector();
				Contract contract = (Contract)contracts.get(commodity);
				v.add(contract);
			log.debug("Contract:"+contract+" getContractDB().connection "+getContractDB().connection());
				hd.createRecord(getContractDB().connection(),field,v);
			}				
			
			return true;
		}
		else
			return false;
	}

    /**
     * Repeats the base loop only to use XLSCurrentFundamentalReader instead. If processFile
     * throws, the file is not moved and the remaining files are skipped.
     */
    public void startProcess() throws Exception
	{
		File[] files = getFiles();
		
		if(files != null)
		{
			for(int i=0;i<files.length;i++)
			{				
				XLSCurrentFundamentalReader reader =  new XLSCurrentFundamentalReader(files[i]);
				reader.processFile(this,this);

				SimpleDateFormat archiveFormat = new SimpleDateFormat("ddMMMyy");				
				String archiveFolder = getArchiveFolder() + archiveFormat.format(new Date());
				if(!new File(archiveFolder).exists())
					new File(archiveFolder).mkdirs();	
				// A failed rename throws after the file's rows were already written. The file
				// stays in the source folder, so the next startProcess lists and reads it again.
				if(!files[i].renameTo(new File(archiveFolder+File.separator+files[i].getName())))
					throw new Exception("Imported "+files[i].getName()+" but could not move it to "+archiveFolder);
			}	
		}
		else
			throw new Exception("No source file found");
	}

}
