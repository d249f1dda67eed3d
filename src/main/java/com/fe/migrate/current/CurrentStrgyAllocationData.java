/*
 * Supplies the strategy-allocation folder, archive prefix and database name from Config to the
 * CurrentStrategyData loop, which reads files with XLSCurrentStrgyContractReader.
 * getHistoricalData is called once per map entry, so each commodity gets its own
 * HistoricalStrgyAllocationData.
 */
package com.fe.migrate.current;

import com.fe.Config;
import com.fe.client.MigrationMgmt;
import com.fe.migrate.historical.HistoricalData;
import com.fe.migrate.historical.HistoricalStrgyAllocationData;

public class CurrentStrgyAllocationData extends CurrentStrategyData
{
	public CurrentStrgyAllocationData(MigrationMgmt clientGateway)
	{
		super(clientGateway);
	}
	
	public String getFolder() throws Exception
	{
		return Config.getString("xls_strgyallocation_current_folder");		
	}
	
	public String getArchiveFolder() throws Exception
	{
		return Config.getString("xls_strgyallocation_current_archive");
	}
	
	public String getDB() throws Exception
	{
		return Config.getString("db_strgyallocation");
	}
	
	public HistoricalData getHistoricalData()
	{
		return new HistoricalStrgyAllocationData(clientGateway);
	}
    
}
