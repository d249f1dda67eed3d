package com.fe.client;

import com.fe.Config;

public class WeatherStationsMgmt extends WeatherNewMgmt {
     private static String dbname = Config.getString("db_weather_stations") ;
     private static String tablesuffix = "station";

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
     * return table suffix name
     * @return
     */
    @Override
    protected String getTsuffix(){
        return this.tablesuffix;
    }


 

}
