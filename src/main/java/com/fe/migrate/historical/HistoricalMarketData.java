package com.fe.migrate.historical;

import com.fe.Config;
import com.fe.client.MigrationMgmt;
import com.fe.xls.historical.XLSMarketHistoricalReader;
import com.fe.xls.listener.HistoricalRowListener;
import com.fe.xls.listener.HistoricalSheetListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/*
 * Purpose: Responsible for migrate historical market data
 * 
 */
public class HistoricalMarketData extends HistoricalData implements HistoricalRowListener, HistoricalSheetListener {
	
	public HistoricalMarketData(MigrationMgmt clientGateway) {
		super(clientGateway);
	}

	public void startProcess(boolean duplicateCheck) throws Exception {
		setDuplicateCheck(duplicateCheck);
		// File list for the concerned directory
		File files[] = getFiles();
		if(files != null) {
			// The commodity is the file name up to its last dot, e.g. "Crude Oil.xls" gives "Crude
			// Oil" and a table prefix of "crude_oil". It is set before reading so every row of the
			// file uses it.
			for(int i=0;i<files.length;i++) {
				// For every file, store the commodity taken from the file name as attribute
				setCommodity(files[i].getName().substring(0, files[i].getName().lastIndexOf('.')));
				// xls file reader
				XLSMarketHistoricalReader xr = new XLSMarketHistoricalReader(files[i]);
				// Process start
                xr.processFile(this, this);
                // Move the file to an archive folder named after todays date
                SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMMyy");
    			// The date text is appended directly to the configured archive path, so that path
    			// needs a trailing separator.
    			String backupPath = getArchiveFolder() + dateFormat.format(new Date());
                if(!new File(backupPath).exists()) {
                	new File(backupPath).mkdirs();
                }
                // Runs only after the whole file has been processed, so a failed file stays put
                // and stops the loop.
                if(!files[i].renameTo(new File(backupPath + File.separator + files[i].getName())))
                	throw new Exception("Imported " + files[i].getName() + " but could not move it to " + backupPath);
			}
		} else {
			// A missing or unreadable folder throws here. An empty one just does nothing.
			throw new Exception("No source file found");
		}
	}
	
	public String getFolder() throws Exception {
		return Config.getString("xls_mkt_historical_folder");
	}
	public String getArchiveFolder() throws Exception {
		return Config.getString("xls_mkt_historical_archive");
	}
	public String getDB() throws Exception {
		return Config.getString("db_mkt_name");
	}
}
