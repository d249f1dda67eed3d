package com.fe.db;

import java.sql.Connection;
import java.util.Date;
import java.util.Map;
import java.util.Vector;

/**
 * SuperDB.getWeatherNewDB returns an instance only for a MySQL driver and null otherwise, so
 * callers must check for null.
 */
public abstract class WeatherNewDB extends SuperDB {
	public abstract Vector getNodes(Connection con, String tableName, String regEx) throws Exception;
	public abstract Vector getColumnNames(Connection con, String tableName, String regEx) throws Exception;
	public abstract Vector getData(Connection con, String tableName, String node, String col, String date) throws Exception;
	public abstract Vector getGMapData(Connection con, String tableName, String col, double lat1, double lon1, Date currentDate, String region, Vector nodes) throws Exception;
	public abstract void saveLastGMap(Connection c, int diff,double lat1,double lon1) throws Exception;
	public abstract Map getLastGMap(Connection c) throws Exception;
    public abstract Vector getStData(Connection con, int vicSlice, int vicBlockSlice,String tableName,Date todayDate)throws Exception;
}
