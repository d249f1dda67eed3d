package com.fe.migrate.historical;

import com.fe.Config;
import com.fe.client.MigrationMgmt;

/*
 * Purpose: Responsible for migrating historical tanker data
 * 
 */

public class HistoricalTankerData extends HistoricalMarketData {

	/**
	 * Keeps the market-data reading, archiving and numeric record and table calls, and swaps in the
	 * tanker config keys.
	 */
	public HistoricalTankerData(MigrationMgmt clientGateway) {
		super(clientGateway);
	}
	
	public String getFolder() throws Exception {
		return Config.getString("xls_tanker_historical_folder");
	}
	public String getArchiveFolder() throws Exception {
		return Config.getString("xls_tanker_historical_archive");
	}
	public String getDB() throws Exception {
		return Config.getString("db_tanker_name");
	}
}
