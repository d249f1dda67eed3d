/*
 * Directs the import flow inherited through CurrentMarketData at securities spreadsheets. Every
 * getter is overridden, so no market Config keys are read, and each excecuteContinue call writes
 * through a fresh HistoricalSecuritiesData instance.
 */
package com.fe.migrate.current;

import com.fe.Config;
import com.fe.client.MigrationMgmt;
import com.fe.migrate.historical.HistoricalData;
import com.fe.migrate.historical.HistoricalSecuritiesData;

public class CurrentSecuritiesData extends CurrentMarketData
{
	public CurrentSecuritiesData(MigrationMgmt clientGateway)
	{
		super(clientGateway);
	}
	
	public String getFolder() throws Exception
	{
		return Config.getString("xls_sec_current_folder");
	}
	
	public String getArchiveFolder() throws Exception
	{
		return Config.getString("xls_sec_current_archive");
	}
	
	public String getDB() throws Exception
	{
		return Config.getString("db_sec_name");
	}
	
	public HistoricalData getHistoricalData()
	{
		return new HistoricalSecuritiesData(clientGateway);
	}
}
