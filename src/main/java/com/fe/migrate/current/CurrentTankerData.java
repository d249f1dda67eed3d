/*
 * Points the inherited CurrentMarketData flow at tanker spreadsheets by overriding all four
 * getters. The folder, archive prefix and database come from tanker Config keys, and each
 * excecuteContinue call builds a new HistoricalTankerData.
 */
package com.fe.migrate.current;

import com.fe.Config;
import com.fe.client.MigrationMgmt;
import com.fe.migrate.historical.HistoricalData;
import com.fe.migrate.historical.HistoricalTankerData;

public class CurrentTankerData extends CurrentMarketData
{
	public CurrentTankerData(MigrationMgmt clientGateway)
	{
		super(clientGateway);
	}
	
	public String getFolder() throws Exception 
	{
		return Config.getString("xls_tanker_current_folder");
	}
	
	public String getArchiveFolder() throws Exception
	{
		return Config.getString("xls_tanker_current_archive");
	}
	
	public String getDB() throws Exception
	{
		return Config.getString("db_tanker_name");
	}
	
	public HistoricalData getHistoricalData()
	{
		return new HistoricalTankerData(clientGateway);
	}
	
}
