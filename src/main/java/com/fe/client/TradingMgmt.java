package com.fe.client;

import com.fe.Config;
import com.fe.db.ConstructQueryDB;
import com.fe.db.TradeDB;
import com.fe.util.InputStringTokenParser;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.directwebremoting.WebContextFactory;

/**
 *
 * Launch trading management tools
 *
 *
 */
public class TradingMgmt {
    private String dbname;
    private HttpServletRequest request = null;
    private Logger log  = Logger.getLogger(TradingMgmt.class);
    public TradingMgmt(HttpServletRequest request)throws Exception {
        this.dbname = Config.getString("db_trading_name");
        this.request= request;
        //make sure that user must be logged in
        String loggedin= (String)this.getRequest().getSession().getAttribute(AdminMgmt.LOGGED_IN_ATTRIBUTE);
        if(loggedin== null || !loggedin.equalsIgnoreCase("true")){
            throw new Exception ("You're not authorized to use this functionalities");
        }
    }

    public TradingMgmt()throws Exception {
        this.dbname = Config.getString("db_trading_name");
        //make sure that user must be logged in
        String loggedin= (String)this.getRequest().getSession().getAttribute(AdminMgmt.LOGGED_IN_ATTRIBUTE);
        if(loggedin== null || !loggedin.equalsIgnoreCase("true")){
            throw new Exception ("You're not authorized to use this functionalities");
        }

    }

    public List listAllCommodities() throws Exception{
        try{

            TradeDB db= TradeDB.getTradeDB();
            db.connectDB(dbname);
            List list= db.getAllCommodities(db.connection());
            db.closeDB();

            return list;

        }catch(Exception x){
            try{
                TradeDB db= TradeDB.getTradeDB();
                db.connectDB(dbname);
                db.createTable(db.connection());
                db.closeDB();
                ClientErrorMgmt.reportError(new Exception("tblTrading table doesn't exist"), " Trading table created");
            }catch(Exception e){
                ClientErrorMgmt.reportError(x, null);
                throw x;
            }

            throw x;//rethrow the exception to the client side
        }
    }

    /**
     * For all first load
     * @return
     * @throws Exception
     */
    public Map loadFirst() throws Exception{
        try{
            List commodities= this.listAllCommodities();

            TradeDB db= TradeDB.getTradeDB();
            db.connectDB(dbname);
            List accounts= db.getAllUniqueAccounts(db.connection());
            db.closeDB();

            TreeMap map= new TreeMap();
            map.put("commodities", commodities);
            map.put("accounts", accounts);

            return map;

        }catch(Exception x){
            ClientErrorMgmt.reportError(x, null);
            throw x;
        }
    }

    /**
     * searchtext:contain field like: [#acct: #comm: #ref: #item:] followed by text values
     * commodities: array of commodities
     * commoditiesString:
     */
    public String generateSQLXLQuery (String datequery, String searchtext, Vector commodities, String commoditiesString, boolean allCommoditiesSelected){
        InputStringTokenParser parser= new InputStringTokenParser(searchtext);
        Vector sttokens= parser.parseFreeTextTokensLowerCase();
        TradeDB db= TradeDB.getTradeDB();

        //add the commodities parsed from the commodities string
        if(!allCommoditiesSelected){
            parser= new InputStringTokenParser(commoditiesString);
            commodities.addAll(parser.parseFreeTextTokensLowerCase());
        }
        return db.generateSQLXLQuery(datequery, sttokens, commodities,allCommoditiesSelected );
    }

    public String generateSQLXLQueryByMap (Map additionalCriteria, String searchtext, Vector commodities, String commoditiesString, boolean allCommoditiesSelected) throws Exception{
        ConstructQueryDB constructQueryDB= ConstructQueryDB.getConstructQueryDB();
        String query= constructQueryDB.constructDateInputQuery(additionalCriteria);
        return this.generateSQLXLQuery(query, searchtext, commodities, commoditiesString, allCommoditiesSelected);
    }
    /**
     * Generate SQL that is used to fill datatable via AJAX
     * @param datequery generate from $ConstructQueryDB's class constructDateInputQuery() method
     * @param searchtext
     * @param commodities
     * @param commoditiesString comma separated list of commodities used for autocomplete field
     * @param allCommoditiesSelected
     * @param source
     * @param account
     * @return
     * @throws Exception
     */
    public String generateOpenPositionQuery(String datequery, String searchtext, Vector commodities, String commoditiesString, boolean allCommoditiesSelected, String source, String account) throws Exception {
        InputStringTokenParser parser= new InputStringTokenParser(searchtext);
        Vector sttokens= parser.parseFreeTextTokensLowerCase();

        //add the commodities parsed from the commodities string
        if(!allCommoditiesSelected){
            parser= new InputStringTokenParser(commoditiesString);
            commodities.addAll(parser.parseFreeTextTokensLowerCase());
        }

        TradeDB db= TradeDB.getTradeDB();
        db.connectDB(dbname);
        String wherecondition= db.getUniqueContractsWhereCondQuery(datequery, sttokens, commodities, allCommoditiesSelected, source, account);
        List contractWithValueAtRisk = db.getUniqueContracts(db.connection(), wherecondition);
        String sql= db.generateOpenPositionQuery(contractWithValueAtRisk, source, account, wherecondition);
        db.closeDB();
        return sql;
   }


    public String generateOpenPositionQueryByMap (Map additionalCriteria, String searchtext, Vector commodities, String commoditiesString, boolean allCommoditiesSelected, String source, String account) throws Exception {
        ConstructQueryDB constructQueryDB= ConstructQueryDB.getConstructQueryDB();
        String query= constructQueryDB.constructDateInputQuery(additionalCriteria);
        return this.generateOpenPositionQuery(query, searchtext, commodities, commoditiesString, allCommoditiesSelected, source, account);
    }


    /**
     * Get request object, falling back to the request of the current DWR context
     */
    private HttpServletRequest getRequest() throws Exception{
        return request== null && WebContextFactory.get() != null? WebContextFactory.get().getHttpServletRequest(): request;
    }



}
