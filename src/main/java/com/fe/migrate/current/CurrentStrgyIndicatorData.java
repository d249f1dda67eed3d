/*
 * Feeds the strategy-indicator folder, archive prefix and database name from Config into the
 * CurrentStrategyData read and archive loop. Each commodity key in a row's TreeMap is written
 * through a newly built HistoricalStrgyIndicatorData.
 */
package com.fe.migrate.current;

import com.fe.Config;
import com.fe.client.MigrationMgmt;
import com.fe.migrate.historical.HistoricalData;
import com.fe.migrate.historical.HistoricalStrgyIndicatorData;

public class CurrentStrgyIndicatorData extends CurrentStrategyData
{
	public CurrentStrgyIndicatorData(MigrationMgmt clientGateway)
	{
		super(clientGateway);
	}
	
	public String getFolder() throws Exception
	{
		return Config.getString("xls_strgyindicator_current_folder");		
	}
	
	public String getArchiveFolder() throws Exception
	{
		return Config.getString("xls_strgyindicator_current_archive");
	}
	
	public String getDB() throws Exception
	{
		return Config.getString("db_strgyindicator");
	}
	
	public HistoricalData getHistoricalData()
	{
		return new HistoricalStrgyIndicatorData(clientGateway);
	}   
}
