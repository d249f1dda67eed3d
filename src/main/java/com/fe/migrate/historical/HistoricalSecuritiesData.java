package com.fe.migrate.historical;

import com.fe.Config;
import com.fe.client.MigrationMgmt;

/*
 * Purpose: Responsible for migrating historical securities data
 * 
 */

public class HistoricalSecuritiesData extends HistoricalMarketData {

	/**
	 * Keeps the market-data reading, archiving and numeric record and table calls, and swaps in the
	 * sec config keys.
	 */
	public HistoricalSecuritiesData(MigrationMgmt clientGateway) {
		super(clientGateway);
	}
	
	public String getFolder() throws Exception {
		return Config.getString("xls_sec_historical_folder");
	}
	public String getArchiveFolder() throws Exception {
		return Config.getString("xls_sec_historical_archive");
	}
	public String getDB() throws Exception {
		return Config.getString("db_sec_name");
	}
}
