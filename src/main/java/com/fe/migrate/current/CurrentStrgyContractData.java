/*
 * Binds the CurrentStrategyData import to the strategy-contract folder, dated archive prefix and
 * database name read from Config. getHistoricalData builds a new HistoricalStrgyContractData on
 * every call, and the parent calls it once per TreeMap key, so no writer state carries over
 * between commodities.
 */
package com.fe.migrate.current;

import com.fe.Config;
import com.fe.client.MigrationMgmt;
import com.fe.migrate.historical.HistoricalData;
import com.fe.migrate.historical.HistoricalStrgyContractData;

import org.apache.log4j.Logger;

public class CurrentStrgyContractData extends CurrentStrategyData
{
	private Logger log = Logger.getLogger(CurrentStrgyContractData.class);

	public CurrentStrgyContractData(MigrationMgmt clientGateway)
	{
		super(clientGateway);
	}
	
	public String getFolder() throws Exception
	{
		return Config.getString("xls_strgycontract_current_folder");		
	}
	
	public String getArchiveFolder() throws Exception
	{
		return Config.getString("xls_strgycontract_current_archive");
	}
	
	public String getDB() throws Exception
	{
		return Config.getString("db_strgycontract");
	}
	
	public HistoricalData getHistoricalData()
	{
		return new HistoricalStrgyContractData(clientGateway);
	}
    
	
}
