/*
 * Extends CurrentModelData but replaces every getter. Weather files are read from their own
 * folder, archived under their own prefix and written to their own database, with a new
 * HistoricalWeatherData for each excecuteContinue call.
 */
package com.fe.migrate.current;

import com.fe.Config;
import com.fe.client.MigrationMgmt;
import com.fe.migrate.historical.HistoricalData;
import com.fe.migrate.historical.HistoricalWeatherData;

public class CurrentWeatherData extends CurrentModelData
{
	public CurrentWeatherData(MigrationMgmt clientGateway)
	{
		super(clientGateway);
	}
	
	public String getFolder() throws Exception
	{
		return Config.getString("xls_weather_current_folder");
	}
	
	public String getArchiveFolder() throws Exception
	{
		return Config.getString("xls_weather_current_archive");
	}
	
	public String getDB() throws Exception
	{
		return Config.getString("db_weather_name");
	}
	
	public HistoricalData getHistoricalData()
	{
		return new HistoricalWeatherData(clientGateway);
	}
}
