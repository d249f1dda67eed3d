/*
 * Configures the inherited CurrentData import for market spreadsheets. The folder, dated archive
 * prefix and database name come from Config keys, and each excecuteContinue call on the Vector
 * path builds a new HistoricalMarketData.
 */
package com.fe.migrate.current;

import com.fe.Config;
import com.fe.client.MigrationMgmt;
import com.fe.migrate.historical.HistoricalData;
import com.fe.migrate.historical.HistoricalMarketData;

public class CurrentMarketData extends CurrentData
{
	public CurrentMarketData(MigrationMgmt clientGateway)
	{
		super(clientGateway);
	}
	
	public String getFolder() throws Exception
	{
		return Config.getString("xls_mkt_current_folder");
	}
	
	public String getArchiveFolder() throws Exception
	{
		return Config.getString("xls_mkt_current_archive");
	}
	
	public String getDB() throws Exception
	{
		return Config.getString("db_mkt_name");
	}
	
	public HistoricalData getHistoricalData()
	{
		return new HistoricalMarketData(clientGateway);
	}
}
