package com.fe.client;

import com.fe.db.SuperDB;
import com.fe.db.UtilDB;
import com.fe.migrate.current.CurrentWeatherData;
import com.fe.migrate.historical.HistoricalWeatherData;

import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * This is the older version of managing class for weather related.
 *
 * User's use this for managing historical temperature climate.
 *
 *
 */
public class WeatherMgmt extends MigrationMgmt {
    private Logger log = Logger.getLogger(WeatherMgmt.class);
    /**
     *
     * @param fieldtable
     * @param allCommoditiesSelected
     * @param dateQuery
     * @param commodities
     * @param commString
     * @return
     * @throws Exception
     */
    public String genWeatherContracts(String fieldtable, boolean allCommoditiesSelected, String dateQuery, Vector commodities, String commString)throws Exception {
        try{

            HistoricalWeatherData hd= new HistoricalWeatherData(this);
            String db= hd.getDB();

            if(allCommoditiesSelected){
                return this.generateAllContracts(db, fieldtable, dateQuery, commodities, commString);
            }else{
                return this.generateContracts (db, fieldtable);
            }
        }catch(Exception x){
            ClientErrorMgmt.reportError(x, "fieldtable:"+fieldtable+",allCommoditiesSelected:"+allCommoditiesSelected+",dateQuery:"+dateQuery+",commodities:"+commodities+",commString:"+commString);
            throw x;
        }
    }

    public boolean importWeatherCurrentData()throws Exception{
        CurrentWeatherData current= new CurrentWeatherData(this);

        try{
            //check config folder of where to pick the files
            if(current.getFiles().length> 0){
                current.startProcess();
                return true;
            }else{
                throw new Exception("Importing Current data failed. No source files found!");
            }

        }catch(Exception x){
            ClientErrorMgmt.reportError(x, null);
            throw x;
        }

    }
    /**
     *
     * @param ignoreDupCheck false always check for dup
     * @return
     * @throws Exception
     */
    public boolean importWeatherHistoryData(boolean ignoreDupCheck)throws Exception{


        boolean checkDup= !ignoreDupCheck;
        HistoricalWeatherData historical= new HistoricalWeatherData(this);

        try{
            this.setMessageClientServe("Processing...");
            //check config folder of where to pick the files
            if(historical.getFiles().length> 0){
                this.setMessageClientServe("Processing...");
                historical.startProcess(checkDup);
                return true;
            }else{
                throw new Exception("Importing historical data failed. No source files found!");
            }

        }catch(Exception x){
            x.printStackTrace();
            ClientErrorMgmt.reportError(x, "ignoreDupCheck:"+ignoreDupCheck);
            throw x;
        }
    }
    /**
     * Get field table for this db
     * @param mtable from mappings.xml
     * @return
     * @throws Exception
     */
    public List getWeatherFieldTables(String mtable) throws Exception{
        
        try{
            HistoricalWeatherData hd= new HistoricalWeatherData(this);
            return this.getFieldTables(hd.getDB(), mtable);
        }catch(Exception x){
            ClientErrorMgmt.reportError(x, "mtable:"+mtable);
            throw x;
        }
    }

    private List getFieldTables(String db, String mtable) throws Exception{
        try{
            SuperDB superdb= new SuperDB();
            UtilDB util= superdb.getUtilDB(db);
            util.connectDB(db);
            List list= util.listFieldTables(util.connection(), mtable);
            util.closeDB();
            return list;
        }catch(Exception x){
            ClientErrorMgmt.reportError(x, "mtable:"+mtable);
            throw x;
        }
    }


}
