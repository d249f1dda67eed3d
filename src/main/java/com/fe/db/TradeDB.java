/*
 * Abstract contract for trade-data access, with SQL Server and MariaDB implementations chosen by
 * SuperDB.getTradeDB. Query and table methods take the Connection to use, while
 * generateSQLXLQuery, getUniqueContractsWhereCondQuery and generateOpenPositionQuery only build
 * SQL text from contracts, commodities and conditions, without a connection.
 */
package com.fe.db;

import java.sql.Connection;
import java.util.List;
import java.util.Vector;

public abstract  class TradeDB extends SuperDB {
	public abstract List getAllUniqueAccounts(Connection con) throws Exception;
	 public abstract List getAllCommodities(Connection con) throws Exception;
	 public abstract List getUniqueContracts(Connection con,String whereCondition) throws Exception;
	 public abstract void createTable(Connection con) throws Exception;
	 public abstract String generateSQLXLQuery(String extraCondition,Vector<String> contracts,Vector commodities,boolean isForIncludingAll);
     public abstract String getUniqueContractsWhereCondQuery(String extraCondition,Vector<String> contracts,Vector commodities,boolean isForIncludingAll,String source,String account);
     public abstract String generateOpenPositionQuery(List<String> contracts,String source,String account,String extraCondition);
}
