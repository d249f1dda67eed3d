/*
 * Abstract contract for general data maintenance: commodities, field tables, contracts, raw rows,
 * sync dates, saved charts and database sessions. SuperDB.getUtilDB returns the MySQL form when
 * the database's db_driver is the MySQL driver and the SQL Server form otherwise, while
 * getUtilDB4SQLServer decides from db_type. Most methods take the Connection to work on as their
 * first argument.
 */
package com.fe.db;

import com.fe.ValueObject;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/** Class made to be extended by the different database specific accessor classes.
 *
 */
public abstract class UtilDB extends SuperDB {
	 public abstract List<Map> listAllOrphanedAssets(Connection con) throws Exception;
	 public abstract void removeAllOrphanedAssets(Connection con) throws Exception;
	 public abstract List<String> listAllTables4Commodities(Connection con,String fieldTable,Vector<String> commodities) throws Exception;
	 /**
	  * Same inputs as listAllTables4Commodities, but the results come back as ValueObject items
	  * instead of strings.
	  */
	 public abstract Vector<ValueObject> listAllTables4Commodities2(Connection con,String fieldTable,Vector<String> commodities) throws Exception;
	 public abstract List<Map> listAllTables4Fields(Connection con,String fields,String commodities) throws Exception;
	 public abstract List listCommodities(Connection con) throws Exception;
	 public abstract List listCommoditiesWithFilter(Connection con,String filter) throws Exception;
	 public abstract List listCommoditiesFirstLetters(Connection con) throws Exception;
	 public abstract List uniqueFields(Connection con ) throws Exception;
	 public abstract String getFieldOriginal(Connection con ,String field) throws Exception;
	 public abstract List listFieldTables4Admin(Connection con,String commodity) throws Exception;
     public abstract List listFieldTables(Connection con,String commodity) throws Exception;
     /**
      * Overloaded with a commodity argument on the next line.
      */
     public abstract List listAllUniqueFields(Connection con) throws Exception;
     public abstract List listAllUniqueFields(Connection con,String commodity) throws Exception;
     /**
      * Results come in a TreeMap, so iteration follows sorted key order.
      */
     public abstract TreeMap<String,Vector> listAllContractTitles(Connection con, String query) throws Exception;
     public abstract TreeMap<String,Vector> listAllContractTitles2(Connection con, String query) throws Exception;
     public abstract List<String> listAllContractTitles2LCase(Connection con, String query) throws Exception;     
     public abstract boolean removeCommodityAndFields(Connection con, String commodity) throws Exception;
     public abstract boolean removeFieldTable(Connection con, String tableName) throws Exception;
     public abstract boolean renameFieldTable(Connection con, String oldName,String newName) throws Exception;          
     /**
      * Takes a table name, unlike TradeDB.getUniqueContracts, which takes a where condition.
      */
     public abstract Vector getUniqueContracts(Connection con, String tablename) throws Exception;
     public abstract void deleteRawData(Connection con, String tablename,Map<String,String> criteria) throws Exception;
     public abstract void updateRawData(Connection con, String tableName, Map<String,String> pkCriteria,Map<String,String> editMap) throws Exception;
     /**
      * Unlike most methods here, getRawData, getRawData3 and getRawData2Contract take the SQL
      * condition before the Connection.
      */
     public abstract Vector getRawData(String condition,Connection con, String tablename, String contract) throws Exception;
     public abstract List getRecordCount4Contracts(Connection con, String commodity, String contract) throws Exception;
     public abstract Map getRawData3(String condition,Connection con, String tablename, String commodity) throws Exception;     
     public abstract Map getRawData2Contract(String condition,Connection con, String fieldOriginal, String contract,String commodity) throws Exception;  		 
	 public abstract void deleteContracts(Connection con,String table,String contract) throws Exception;
	 public abstract Map listAllCommoditiesAndFields(Connection con) throws Exception;
	 public abstract void LastSyncUpdate(Connection c) throws Exception;
	 /**
	  * The one sync method here that also takes a Date, and it returns an int.
	  */
	 public abstract int lastSyncDays(Connection c,Date date) throws Exception;
	 public abstract Date lastSyncDate(Connection c) throws Exception;
	 public abstract TreeMap dailyStrategyData(Connection con,String cdate,String contract,String fields) throws Exception;
	 public abstract TreeMap listSavedChart(Connection con) throws Exception;
	 public abstract void deleteSavedChart(Connection con,int id) throws Exception;
	 public abstract Map getSavedChartItem(Connection con,int id) throws Exception;
	 public abstract void savedChart(Connection con,Map chartRec) throws Exception;
	 /**
	  * Takes no Connection, only a minute count and a host name.
	  */
	 public abstract ArrayList showOldConnections(int minutes,String hostName) throws Exception;
	 /**
	  * Not the same as the static SuperDB.killConnections(int), which closes this program's own
	  * tracked connections by age; this one takes a list of integer ids.
	  */
	 public abstract void killConnections(List<Integer> pids) throws Exception;
}
