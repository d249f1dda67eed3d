package com.fe.client;

import com.fe.db.SuperDB;
import com.fe.db.WeatherNewDB;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.directwebremoting.WebContextFactory;

/**
 *
 * Management classes for GEO weather tools. This class use by both
 * general weather and trading economics when used it as "Weather" widget.
 *
 * We use abstract class because this different store in a different DB but
 * still the same structure.
 *
 *
 */
public abstract class WeatherMgmtAbstract {
    private Logger log = Logger.getLogger(WeatherNewMgmt.class);
    private String ACTIVE_TAB_ATTRIBUTE = "$$$ActiveWeatherTab";


    private HttpServletRequest request  = null;

    /**
     * Set the db name
     * @return
     */
    abstract protected String getDB();

    /**
     * return table suffix name
     * @return
     */
    abstract protected String getTsuffix();

    /**
     *
     * @param wdate
     * @return
     * @throws Exception
     */
    public Vector getTables(String wdate) throws Exception{
        SuperDB superdb= new SuperDB();
        WeatherNewDB db= superdb.getWeatherNewDB(this.getDB());
        try{
            log.debug("db:"+this.getDB());
            db.connectDB(this.getDB());
            return db.getNodes(db.connection(), wdate, this.getTsuffix());
        }catch(Exception x){
            ClientErrorMgmt.reportError(x, null);
            throw x;
        }finally{
            db.closeDB();
        }
    }

    /**
     * Get the column names of a table
     * @param tablename
     * @return
     */
    public Vector getFields(String tablename)throws Exception{

        SuperDB superdb= new SuperDB();
        WeatherNewDB db= superdb.getWeatherNewDB(this.getDB());
        try{
            log.debug("db:"+this.getDB());
            db.connectDB(this.getDB());
            return db.getColumnNames(db.connection(), tablename, this.getTsuffix());
        }catch(Exception x){
            ClientErrorMgmt.reportError(x, null);
            throw x;
        }finally{
            db.closeDB();
        }

    }

    
    /**
     *
     * @param tablename
     * @param startDate ,separated list for example 2014-01-01,2014-01-20,2014-01-23,2014-01-27,2014-01-30
     * @param endDate separated list for example 2014-01-01,2014-01-20,2014-01-23,2014-01-27,2014-01-30
     * @param filters
     * @return
     * @throws Exception
     */
    public Map getData(String tablename, String startDate, String endDate, Vector filters)throws Exception{

        SuperDB superdb= new SuperDB();
        WeatherNewDB db= superdb.getWeatherNewDB(this.getDB());
        try{
            log.debug("db:"+this.getDB());
            db.connectDB(this.getDB());
            Vector data= db.getData(db.connection(), tablename, startDate, endDate, this.getTsuffix());
            
            HashMap ret= new HashMap() ;
            Vector columns= new Vector();
            columns.add("report_date");

            /**
             * show the headers. The first one is report_date
             * and the rest are the name displays on the table's view
             */
            columns.addAll(filters);

            ret.put("data", data);
            ret.put("columns", columns);
            ret.put("tablename", tablename);
            
            return ret;
        }catch(Exception x){
            ClientErrorMgmt.reportError(x, null);
            throw x;
        }finally{
            db.closeDB();
        }


    }



     /**
     * Set active tab basen on user's selection
     * @param tabindex
     * @throws Exception
     */
    public boolean setActiveTab(int tabindex) throws Exception{

        this.getRequest().getSession().setAttribute(this.ACTIVE_TAB_ATTRIBUTE, tabindex);
        return true;
    }

    public int getActiveTab() throws Exception{
        HttpSession session= this.getRequest().getSession();

        int ret= 1;

        if(session.getAttribute(this.ACTIVE_TAB_ATTRIBUTE) != null){
            try{
                ret= (Integer)session.getAttribute(this.ACTIVE_TAB_ATTRIBUTE);
            }catch(Exception x){x.printStackTrace();}

        }
        return ret;
    }
 /**
     * Get request object, falling back to the request of the current DWR context
     */
    private HttpServletRequest getRequest() throws Exception{
        return request== null && WebContextFactory.get() != null? WebContextFactory.get().getHttpServletRequest(): request;
    }

}
