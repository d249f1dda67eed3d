/*
 * Binds the abstract weather manager to the GEO-location weather database with the "forecast"
 * table suffix. It also saves and loads the last Google Map view in a separate world database.
 * Each map method opens a connection through SuperDB, reports failures to ClientErrorMgmt,
 * rethrows them, and closes the connection in finally. The static names are read from Config once,
 * when the class is loaded.
 */
package com.fe.client;

import com.fe.Config;
import com.fe.db.SuperDB;
import com.fe.db.WeatherNewDB;

import java.util.Map;

/**
 *
 * This class handled GEO Locationing version of weather.
 *
 * For the old version, see {@link WeatherMgmt}
 *
 */
public class WeatherNewMgmt extends WeatherMgmtAbstract{
     private static String dbname = Config.getString("db_weather_new") ;
     private static String weatherworld = Config.getString("db_weather_world") ;
     private static String tablesuffix = "forecast";

    /**
     *
     * Set the db name
     * @return
     */
    @Override
    protected String getDB(){
        return this.dbname;
    }

    /**
     * This is for World's tab
     * @return
     */
    protected String getWorldDB(){
        return this.weatherworld;
    }


    /**
     * return table suffix name
     * @return
     */
    @Override
    protected String getTsuffix(){
        return this.tablesuffix;
    }


    /**
     * Writes to the world database, not the one returned by getDB, so subclasses that override
     * getDB still share this map state.
     */
    public void saveLastGMap(int zoom, double lat, double lng) throws Exception{
        SuperDB superdb= new SuperDB();
        WeatherNewDB db= superdb.getWeatherNewDB(this.getWorldDB());
        try{
            db.connectDB(this.getWorldDB());
            db.saveLastGMap(db.connection(), zoom, lat, lng);
        }catch(Exception x){
            ClientErrorMgmt.reportError(x, null);
            throw x;
        }finally{
            db.closeDB();
        }

    }

    public Map getLastGMap() throws Exception{
        SuperDB superdb= new SuperDB();
        WeatherNewDB db= superdb.getWeatherNewDB(this.getWorldDB());
        try{
            db.connectDB(this.getWorldDB());
            return db.getLastGMap(db.connection());
        }catch(Exception x){
            ClientErrorMgmt.reportError(x, null);
            throw x;
        }finally{
            db.closeDB();
        }
    }

    /**
     * Scales, rounds and divides back. For example, val=12.3456 with precision 2 gives d=100 and
     * round(1234.56)=1235, so the result is 12.35f.
     */
    private float round (double val, int precision){
        float d= (float)Math.pow(10, precision);
        return Math.round(val * d)/d;

    }
 
}
