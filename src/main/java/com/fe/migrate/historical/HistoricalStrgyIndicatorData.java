package com.fe.migrate.historical;

import com.fe.Config;
import com.fe.client.MigrationMgmt;

/*
 * Purpose: Responsible for migrating historical strategy indicator data
 * 
 */

public class HistoricalStrgyIndicatorData extends HistoricalStrategyData {

	/**
	 * Reading, archiving and the SVal record and table calls come from HistoricalStrategyData.
	 * Folder, archive and database come from the strgyindicator config keys.
	 */
	public HistoricalStrgyIndicatorData(MigrationMgmt clientGateway) {
		super(clientGateway);
	}
	
	public String getFolder() throws Exception {
		return Config.getString("xls_strgyindicator_historical_folder");
	}
	public String getArchiveFolder() throws Exception {
		return Config.getString("xls_strgyindicator_historical_archive");
	}
	public String getDB() throws Exception {
		return Config.getString("db_strgyindicator");
	}
}
