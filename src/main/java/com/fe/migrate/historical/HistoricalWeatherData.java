package com.fe.migrate.historical;

import com.fe.Config;
import com.fe.client.MigrationMgmt;

/*
 * Purpose: Responsible for migrating historical weather data
 * 
 */

public class HistoricalWeatherData extends HistoricalMarketData {

	/**
	 * Keeps the market-data reading, archiving and numeric record and table calls, and swaps in the
	 * weather config keys. The weather sheets hold numbers only, as the market ones do.
	 */
	public HistoricalWeatherData(MigrationMgmt clientGateway) {
		super(clientGateway);
	}
	
	public String getFolder() throws Exception {
		return Config.getString("xls_weather_historical_folder");
	}
	public String getArchiveFolder() throws Exception {
		return Config.getString("xls_weather_historical_archive");
	}
	public String getDB() throws Exception {
		return Config.getString("db_weather_name");
	}
}
