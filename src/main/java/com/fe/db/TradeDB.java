package com.fe.db;

import java.sql.Connection;
import java.util.List;
import java.util.Vector;

/**
 * Trade accessors. SuperDB.getTradeDB picks the subclass from the database type configured for
 * db_trading_name.
 */
public abstract  class TradeDB extends SuperDB {
	public abstract List getAllUniqueAccounts(Connection con) throws Exception;
	 public abstract List getAllCommodities(Connection con) throws Exception;
	 public abstract List getUniqueContracts(Connection con,String commodity) throws Exception;
	 public abstract void createTable(Connection con) throws Exception;
	 /**
	  * The generate methods return SQL text and do not run it.
	  */
	 public abstract String generateSQLXLQuery(String commodity,Vector<String> accounts,Vector valuesToBeFetched,boolean useFullName);
     public abstract String getUniqueContractsWhereCondQuery(String commodity,Vector<String> accounts,Vector valuesToBeFetched,boolean useFullName,String whereCond,String selectedContracts);
     public abstract String generateOpenPositionQuery(List<String> accounts,String commodity,String startDate,String endDate);
}
