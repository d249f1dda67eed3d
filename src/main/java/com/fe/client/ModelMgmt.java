/*
 * Drives model data imports and queries for contracts and field tables. Each public method reports
 * any failure through ClientErrorMgmt.reportError, with its arguments as context, and then
 * rethrows it. Current and historical imports start processing only when their data object finds
 * source files; with none, they throw. Contract generation and field-table listing take the
 * database name from a new HistoricalModelData built on this instance.
 */
package com.fe.client;

import com.fe.db.SuperDB;
import com.fe.db.UtilDB;
import com.fe.migrate.current.CurrentModelData;
import com.fe.migrate.historical.HistoricalModelData;

import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

public class ModelMgmt extends MigrationMgmt{
    
    private Logger log = Logger.getLogger(ModelMgmt.class);
    
    /**
     * Only the all-commodities branch uses dateQuery, commodities and commString; the other branch
     * uses just fieldTable. Both take the database from a new HistoricalModelData.
     */
    public String genModelContracts(String fieldTable,boolean isAllCommoditiesSelected,String dateQuery,Vector commodities,String commString) throws Exception{
        try{
           if(isAllCommoditiesSelected){
             HistoricalModelData historicalModelData = new HistoricalModelData(this);
             return generateAllContracts(historicalModelData.getDB(),fieldTable,dateQuery,commodities,commString);
           }else{
              HistoricalModelData historicalModelData = new HistoricalModelData(this);
              return generateContracts(historicalModelData.getDB(),fieldTable);
           }
        }catch(Exception e){
              // Each argument is written as a name:value pair, so null values appear as "null" in
              // the report.
              ClientErrorMgmt.reportError(e, "fieldtable:" + fieldTable + ","
                                          + "allCommoditiesSelected:"
                                          + isAllCommoditiesSelected+ ","
                                          + "dateQuery:" + dateQuery
                                          + ","+ "commodities:" + commodities
                                          + ","+ "commString:" + commString);
          throw e;
        }
    }
    
    /**
     * Returns true only after startProcess completes; an empty file list becomes an exception, so
     * callers never receive false.
     */
    public boolean importModelCurrentData() throws Exception{
        CurrentModelData currentModelData = new CurrentModelData(this);
        try{
            if(currentModelData.getFiles().length>0){
                currentModelData.startProcess();
            }else{
                throw new Exception("Importing Current data failed. No source files found!");
            }
        }catch(Exception e){
            // Null context, since this method takes no arguments.
            ClientErrorMgmt.reportError(e, null);
            throw e;
        }
        return true;
    }
    
    public boolean importModelHistoryData(boolean ignoreDupCheck)throws Exception{
        // startProcess takes whether to check for duplicates, so the flag is inverted; for
        // example, ignoreDupCheck=true passes false.
        boolean dupCheck=!ignoreDupCheck;
        HistoricalModelData historicalModelData;
        historicalModelData = new HistoricalModelData(this);
        try{
            // The status message is set both before the file check and again right before
            // startProcess.
            this.setMessageClientServe("Processing...");
            if(historicalModelData.getFiles().length>0){
                this.setMessageClientServe("Processing...");
                historicalModelData.startProcess(dupCheck);
            }else {
               throw new Exception ("Importing historical data failed. No source files found!");
            }
        }catch(Exception e){
            // Only this method prints the stack trace before reporting.
            e.printStackTrace();
            ClientErrorMgmt.reportError(e, "ignoreDupCheck:" + ignoreDupCheck);
            throw e;
        }
        return true;
    }
    
    public List getModelFieldTables(String table)throws Exception{
        try{
            HistoricalModelData historicalModelData = new HistoricalModelData(this);
            return getFieldTables(historicalModelData.getDB(),table);
        }catch(Exception e){
            // A failure inside getFieldTables is reported there and then reported again here with
            // the same mtable value.
            ClientErrorMgmt.reportError(e, "mtable:" + table);
            throw e;
        }
    }
    
     /**
      * Gets a UtilDB for the given database name, connects it, and lists the field tables for
      * mtable on its connection. It closes the database before returning the list.
      */
     private List getFieldTables(String dbName,String mtable) throws Exception{
         try{
             SuperDB superDB = new SuperDB();
             UtilDB utildb = superDB.getUtilDB(dbName);
             utildb.connectDB(dbName);
             List tables = utildb.listFieldTables(utildb.connection(), mtable); 
             utildb.closeDB();
             return tables;
         }catch(Exception e){
             ClientErrorMgmt.reportError(e, "mtable:" + mtable);
             throw e;         
         } 
     }
}
