/*
 * Extends CurrentMarketData but overrides all four getters, so only the import flow is inherited.
 * The model folder, archive prefix and database come from Config, and each excecuteContinue call
 * gets a new HistoricalModelData writer.
 */
package com.fe.migrate.current;

import com.fe.Config;
import com.fe.client.MigrationMgmt;
import com.fe.migrate.historical.HistoricalData;
import com.fe.migrate.historical.HistoricalModelData;

public class CurrentModelData extends CurrentMarketData
{
	public CurrentModelData(MigrationMgmt clientGateway)
	{
		super(clientGateway);
	}
	
	public String getFolder() throws Exception
	{
		return Config.getString("xls_model_current_folder");
	}
	
	public String getArchiveFolder() throws Exception
	{
		return Config.getString("xls_model_current_archive");
	}
	
	public String getDB() throws Exception
	{
		return Config.getString("db_model_name");
	}
	
	public HistoricalData getHistoricalData()
	{
		return new HistoricalModelData(clientGateway);
	}
}
