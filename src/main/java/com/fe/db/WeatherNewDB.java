/*
 * Abstract contract for weather data, obtained only through SuperDB.getWeatherNewDB. That factory
 * returns the MySQL implementation when the database's driver is set to the MySQL driver, and null
 * otherwise. Each method takes the Connection to use; getGMapData filters on a longitude range and
 * a report date.
 */
package com.fe.db;

import java.sql.Connection;
import java.util.Date;
import java.util.Map;
import java.util.Vector;

public abstract class WeatherNewDB extends SuperDB {
	public abstract Vector getNodes(Connection con, String name, String id) throws Exception;
	public abstract Vector getColumnNames(Connection con, String name, String id) throws Exception;
	public abstract Vector getData(Connection con, String name, String startDate, String endDate, String node) throws Exception;
	public abstract Vector getGMapData(Connection con, String fields, String name, double startLongitude, double endLongitude, Date reportDate, String timeStep, Vector latcols) throws Exception;
	public abstract void saveLastGMap(Connection c, int zoomLevel,double lastLat,double lastLongitude) throws Exception;
	public abstract Map getLastGMap(Connection c) throws Exception;
    public abstract Vector getStData(Connection con, int latcol, int lngrow,String name,Date reportDate)throws Exception;
}
