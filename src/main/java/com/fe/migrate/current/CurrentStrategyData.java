package com.fe.migrate.current;

import com.fe.client.MigrationMgmt;
import com.fe.data.Contract;
import com.fe.migrate.historical.HistoricalData;
import com.fe.xls.current.XLSCurrentStrgyContractReader;
import com.fe.xls.listener.CurrentStrategyRowListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Shared base for strategy imports. Allocation, contract and indicator files are all parsed with
 * XLSCurrentStrgyContractReader.
 */
public abstract class CurrentStrategyData extends CurrentData implements CurrentStrategyRowListener
{
	private Logger log = Logger.getLogger(CurrentStrategyData.class);

	public CurrentStrategyData(MigrationMgmt clientGateway)
	{
		super(clientGateway);
	}

	public abstract HistoricalData getHistoricalData();
	
    
	/**
	 * Map keys must be commodity-name Strings and values Contracts. Each contract, in sorted key
	 * order, gets a new HistoricalData named after its key and a one-element record vector.
	 * sheetName and rowindex are ignored.
	 */
	public boolean excecuteContinue(String sheetName, String field,TreeMap contracts, int rowindex) throws Exception {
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
     * Files are archived only after processFile returns. A failed rename leaves the file in place
     * and ends the run with an error.
     */
    public void startProcess() throws Exception
	{
		File[] files = getFiles();
		
		if(files != null)
		{
			for(int i=0;i<files.length;i++)
			{				
				XLSCurrentStrgyContractReader reader =  new XLSCurrentStrgyContractReader(files[i]);
				reader.processFile(this,this);

				SimpleDateFormat archiveFormat = new SimpleDateFormat("ddMMMyy");				
				String archiveFolder = getArchiveFolder() + archiveFormat.format(new Date());
				if(!new File(archiveFolder).exists())
					new File(archiveFolder).mkdirs();	
				if(!files[i].renameTo(new File(archiveFolder+File.separator+files[i].getName())))
					throw new Exception("Imported "+files[i].getName()+" but could not move it to "+archiveFolder);
			}	
		}
		else
			throw new Exception("No source file found");
	}

}
