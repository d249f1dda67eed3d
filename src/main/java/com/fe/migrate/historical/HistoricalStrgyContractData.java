package com.fe.migrate.historical;

import com.fe.Config;
import com.fe.client.MigrationMgmt;

/*
 * Purpose: Responsible for migrating historical strategy contract data
 * 
 */

public class HistoricalStrgyContractData extends HistoricalStrategyData {

	/**
	 * Reading, archiving and the SVal record and table calls come from HistoricalStrategyData.
	 * Folder, archive and database come from the strgycontract config keys.
	 */
	public HistoricalStrgyContractData(MigrationMgmt clientGateway) {
		super(clientGateway);
	}
	
	public String getFolder() throws Exception {
		return Config.getString("xls_strgycontract_historical_folder");
	}
	public String getArchiveFolder() throws Exception {
		return Config.getString("xls_strgycontract_historical_archive");
	}
	public String getDB() throws Exception {
		return Config.getString("db_strgycontract");
	}
}
