/*
 * Backs a browser page: it imports market, strategy and fundamental data files, lists and removes
 * field tables, builds contract listings, pulls live series into a grid or workbook, and keeps an
 * admin login in the HTTP session. Each import method builds a Historical* or Current* importer
 * around this object, checks that the importer found source files, and then calls startProcess.
 * Most listing methods ask an importer for its database name, open a UtilDB for it, make one
 * listing call and close it. Progress text, active tab, login flags, navigation choice and
 * generated workbooks are all kept as session attributes under string keys.
 */
package com.fe.client;

import com.fe.Config;
import com.fe.connectbl.ConnectBloomberg;
import com.fe.connectbl.SyncManager;
import com.fe.data.Contract;
import com.fe.db.ContractDB;
import com.fe.db.ReferenceDB;
import com.fe.db.SuperDB;
import com.fe.db.UtilDB;
import com.fe.db.mysql.MySQLDateQueryGen;
import com.fe.lucene.LuceneCrawler;
import com.fe.lucene.MyIndexer;
import com.fe.lucene.SearchSession;
import com.fe.migrate.current.CurrentData;
import com.fe.migrate.current.CurrentFundamentalData;
import com.fe.migrate.current.CurrentMarketData;
import com.fe.migrate.current.CurrentStrgyContractData;
import com.fe.migrate.historical.HistoricalData;
import com.fe.migrate.historical.HistoricalFundamentalData;
import com.fe.migrate.historical.HistoricalMarketData;
import com.fe.migrate.historical.HistoricalModelData;
import com.fe.migrate.historical.HistoricalStrgyAllocationData;
import com.fe.migrate.historical.HistoricalStrgyContractData;
import com.fe.migrate.historical.HistoricalStrgyIndicatorData;
import com.fe.util.InputStringTokenParser;
import com.fe.util.PasswordService;
import com.fe.util.SVNInfo;
import com.fe.xml.XMLCommodity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.directwebremoting.WebContextFactory;
import org.tmatesoft.svn.core.SVNLogEntry;

public class MigrationMgmt {

  private Logger log = Logger.getLogger(MigrationMgmt.class);

  /**
   * When this is null, getRequest takes the request of the current DWR call instead.
   */
  private HttpServletRequest request = null;

  /**
   * Session key for the selected tab number, which getActiveTab reads with a default of 1.
   */
  private String ACTIVE_TAB_ATTRIBUTE = "$$$ActiveTab";

  /**
   * Session key for the latest progress text. setMessageClientServe writes it and
   * getMessageFromServe reads it back.
   */
  private String clientMessage = "$$$ClientMessage";

  /**
   * Prefix of a per-page session key. addNavigationalData appends the page number, so page 2 reads
   * the attribute named by this prefix followed by 2.
   */
  private String currentSecNavigationAttrib = "$$$curSecNa";

  /**
   * 
   * @param ignoreDupCheck
   *          true to bypass duplicated checking
   * @return boolean true if all imports are successful 
   * @throws Exception
   */
  public boolean importMarketHistoryData(boolean ignoreDupCheck) throws Exception {
    // The flag is inverted: passing true switches duplicate checking off for startProcess.
    boolean historicalImportDupCheck = !ignoreDupCheck;

    HistoricalMarketData marketData = new HistoricalMarketData(this);
    try {
      // An empty source folder counts as an error, not a no-op. The exception is reported and
      // rethrown, so the method returns true or throws and never returns false.
      if (marketData.getFiles().length > 0) {
        // Progress text is stored before the possibly long startProcess call.
        setMessageClientServe("Processing...");
        marketData.startProcess(historicalImportDupCheck);
        return true;
      } else {
        throw new Exception("Importing historical data failed. No source files found!");
      }

    } catch (Exception ex) {
      // The argument value is reported as context, and the exception is then rethrown so the
      // caller still sees the failure.
      ClientErrorMgmt.reportError(ex, "ignoreDupCheck:" + ignoreDupCheck);
      throw ex;
    }
  }

  /**
   * Returns the stored progress text, or an empty string when there is no request or nothing has
   * been stored, so the caller never gets null.
   */
  public String getMessageFromServe() throws Exception {
    try {
      String message = null;
      if (getRequest() != null) {
        message = (String) getRequest().getSession().getAttribute(clientMessage);
      }

      if (message == null) {
        return "";
      }

      return message;
    } catch (Exception ex) {
      ClientErrorMgmt.reportError(ex, "");
      throw ex;
    }
  }

  /**
   * Does nothing when no request is available, so it can be called outside a web call without
   * failing.
   */
  public void setMessageClientServe(String message) throws Exception {
    if (getRequest() != null) {
      getRequest().getSession().setAttribute(clientMessage, message);
    }
  }

  /**
   * @exclude
   * @param ignoreDupCheck
   * @return boolean true if all imports are successful
   * @throws Exception
   */
  public boolean importStrategyHistoryData(boolean ignoreDupCheck) throws Exception {
    boolean historicalImportDupCheck = !ignoreDupCheck;

    HistoricalStrgyContractData strgyHistoricalData = new HistoricalStrgyContractData(this);
    try {
      // Progress text is written before the file check as well, so it is set even when no files
      // are found and the call then fails.
      setMessageClientServe("Processing...");
      if (strgyHistoricalData.getFiles().length > 0) {

        setMessageClientServe("Processing...");
        strgyHistoricalData.startProcess(historicalImportDupCheck);
        return true;
      } else {
        throw new Exception("Importing historical data failed. No source files found!");
      }

    } catch (Exception ex) {
      ex.printStackTrace();
      ClientErrorMgmt.reportError(ex, "ignoreDupCheck:" + ignoreDupCheck);
      throw ex;
    }
  }

  /**
   * @exclude
   * @param ignoreDupCheck
   * @return boolean true if all imports are successful
   * @throws Exception
   */
  public boolean importFundamentalHistoryData(boolean ignoreDupCheck) throws Exception {
    boolean historicalImportDupCheck = !ignoreDupCheck;

    HistoricalFundamentalData fundamentalHistoricalData = new HistoricalFundamentalData(this);
    try {
      setMessageClientServe("Processing...");
      if (fundamentalHistoricalData.getFiles().length > 0) {

        setMessageClientServe("Processing...");
        fundamentalHistoricalData.startProcess(historicalImportDupCheck);
        return true;
      } else {
        throw new Exception("Importing historical data failed. No source files found!");
      }

    } catch (Exception ex) {
      ClientErrorMgmt.reportError(ex, "ignoreDupCheck:" + ignoreDupCheck);
      throw ex;
    }
  }

  /**
   * @exclude
   * @return boolean true if all current data imports are successful 
   * @throws Exception
   */
  public boolean importMarketCurrentData() throws Exception {
    // Current-data imports take no duplicate flag, and no progress text is set before
    // startProcess.
    CurrentMarketData currentMarketData = new CurrentMarketData(this);
    try {
      if (currentMarketData.getFiles().length > 0) {
        currentMarketData.startProcess();
        return true;
      } else {
        throw new Exception("Importing Current data failed. No source files found!");
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      ClientErrorMgmt.reportError(ex, "");
      throw ex;
    }
  }

  /**
   * @exclude
   * @return boolean true if all current strategy data imports are successful 
   * @throws Exception
   */
  public boolean importStrategyCurrentData() throws Exception {
    CurrentStrgyContractData strategyCurrent = new CurrentStrgyContractData(this);
    try {
      if (strategyCurrent.getFiles().length > 0) {
        strategyCurrent.startProcess();
        return true;
      } else {
        throw new Exception("Importing Current data failed. No source files found!");
      }
    } catch (Exception ex) {
      // There are no arguments, so null is passed as the report context.
      ClientErrorMgmt.reportError(ex, null);
      throw ex;
    }
  }

  /**
   * @exclude
   * @return boolean true if all current fundamental data imports are successful 
   * @throws Exception
   */
  public boolean importFundamentalCurrentData() throws Exception {
    log.debug("importFundamentalCurrentData() called");
    CurrentFundamentalData fundamentalCurrentData = new CurrentFundamentalData(this);
    try {
      if (fundamentalCurrentData.getFiles().length > 0) {
        fundamentalCurrentData.startProcess();
        return true;
      } else {
        throw new Exception("Importing Current data failed. No source files found!");
      }
    } catch (Exception ex) {
      ClientErrorMgmt.reportError(ex, null);
      throw ex;
    }
  }

  /**
   * Get unique fields of all data-tables
   * @return Map which contains: 1) 'securitiesuniquecomm' - unique securities fields 
   * 2) 'marketuniquecomm' - unique fields in market data 
   * 3) 'strategyuniquecomm' - unique fields in strategy contract data 
   * 4) 'fundamentalyuniquecomm' - unique fields in fundamental data
   * 5) 'strategy_a_uniquecomm' - unique fields in strategy allocation data
   * 6) 'strategy_i_uniquecomm' - unique fields in strategy indicator data
   * 7) 'model_uniquecomm' - unique fields in model data
   *  
   * @throws Exception
   */
  public Map getUniqueFields4All() throws Exception {
    try {
      // A TreeMap returns the keys sorted by name. Every value except securitiesuniquecomm is a
      // map with data holding the field list and db holding the database name. The entries are
      // fetched one after another, and a failure in any of them aborts the whole result.
      Map map = new TreeMap();

      map.put("securitiesuniquecomm", new SecuritiesMgmt().getUniqueSecuriteisFields());
      map.put("marketuniquecomm", getUniqueMarketFields());
      // Strategy contract, allocation, indicator and model data all go through
      // getUniqueStrategyFields and differ only in the database name their importer reports.
      map.put("strategyuniquecomm", getUniqueStrategyFields(new HistoricalStrgyContractData(this).getDB()));
      map.put("fundamentalyuniquecomm", getUniqueFundamentalFields());
      map.put("strategy_a_uniquecomm", getUniqueStrategyFields(new HistoricalStrgyAllocationData(this).getDB()));
      map.put("strategy_i_uniquecomm", getUniqueStrategyFields(new HistoricalStrgyIndicatorData(this).getDB()));
      map.put("model_uniquecomm", getUniqueStrategyFields(new HistoricalModelData(this).getDB()));
      return map;

    } catch (Exception ex) {
      throw ex;
    }
  }

  private String addNavigationalData(String idprefix, Map storeHolder, String db, int page) throws Exception {
    // The session key is the navigation prefix plus the page number, so page 3 reads a different
    // saved choice than page 1.
    String navkey = currentSecNavigationAttrib + page;
    Map navi = getTables1Navigation(db);
    // Adds an [All] entry mapped to an empty string, so navi is never empty and the size check
    // below always passes.
    navi.put("[All]", "");
    storeHolder.put(idprefix + "_navi", navi);
    String naviDef = (String) getRequest().getSession().getAttribute(navkey);
    // With no saved choice, the default is the value of the first key in the map's sorted order.
    // Depending on how the letter keys compare with [All], that may be the empty [All] value.
    if (naviDef == null && navi.size() > 0) {
      naviDef = (String) navi.values().iterator().next();
      storeHolder.put(idprefix + "_navi_def", naviDef);
    }
    // A choice saved in the session overrides the stored default, and that saved value is also
    // what the method returns.
    if (getRequest().getSession().getAttribute(navkey) != null) {
      storeHolder.put(idprefix + "_navi_def", getRequest().getSession().getAttribute(navkey));
    }
    return naviDef;
  }

  /**
   * Opens the reference database that ReferenceMgmt names, reads the Name field of all securities
   * through getAllSecFieldValues, and closes the database before returning that map.
   */
  private Map getSecurityDescription() throws Exception {
    try {
      ReferenceDB referenceDB = ReferenceDB.getReferenceDB();
      referenceDB.connectDB(ReferenceMgmt.getDBName());
      Map map = referenceDB.getAllSecFieldValues("Name");
      referenceDB.closeDB();
      return map;
    } catch (Exception ex) {
      ex.printStackTrace();
      throw ex;
    }
  }

  /**
   * Returns a map with data holding the unique-field list of db and db holding the name itself.
   * Despite its name, this method also serves the allocation, indicator and model databases.
   */
  private Map getUniqueStrategyFields(String db) throws Exception {
    try {
      UtilDB adminUtilDB = new SuperDB().getUtilDB(db);

      adminUtilDB.connectDB(db);
      List uniqueFields = adminUtilDB.listAllUniqueFields(adminUtilDB.connection());
      adminUtilDB.closeDB();
      Map map = new TreeMap();
      map.put("data", uniqueFields);
      map.put("db", db);
      return map;
    } catch (Exception ex) {
      throw ex;
    }
  }

  /**
   * Has the same shape as getUniqueStrategyFields for the fundamental database. A new
   * HistoricalFundamentalData is built each time the database name is needed.
   */
  private Map getUniqueFundamentalFields() throws Exception {
    try {
      UtilDB adminUtilDB = new SuperDB().getUtilDB(new HistoricalFundamentalData(this).getDB());

      adminUtilDB.connectDB(new HistoricalFundamentalData(this).getDB());
      List uniqueFields = adminUtilDB.listAllUniqueFields(adminUtilDB.connection());
      adminUtilDB.closeDB();
      Map map = new TreeMap();
      map.put("data", uniqueFields);
      map.put("db", new HistoricalFundamentalData(this).getDB());
      return map;
    } catch (Exception ex) {
      throw ex;
    }
  }

  /**
   * Unlike getUniqueStrategyFields, this calls uniqueFields rather than listAllUniqueFields and
   * returns the bare list without the database name.
   */
  private List getStrategyUniqueFields(String db) throws Exception {
    try {
      UtilDB adminUtilDB = new SuperDB().getUtilDB(db);

      adminUtilDB.connectDB(db);
      List uniqueFields = adminUtilDB.uniqueFields(adminUtilDB.connection());
      adminUtilDB.closeDB();
      return uniqueFields;
    } catch (Exception ex) {
      ClientErrorMgmt.reportError(ex, null);
      throw ex;
    }
  }

  /**
   * Returns the commodity tables that listCommodities finds in db, and reports the database name
   * if that fails.
   */
  private List getTables1(String db) throws Exception {
    try {
      UtilDB adminUtilDB = new SuperDB().getUtilDB(db);

      adminUtilDB.connectDB(db);
      List comdsTables = adminUtilDB.listCommodities(adminUtilDB.connection());
      adminUtilDB.closeDB();
      return comdsTables;
    } catch (Exception ex) {
      ClientErrorMgmt.reportError(ex, "db:" + db);
      throw ex;
    }
  }

  private List getTablesWithFilter(String db, String filter) throws Exception {
    try {
      UtilDB adminUtilDB = new SuperDB().getUtilDB(db);

      adminUtilDB.connectDB(db);
      List comdsTables = null;
      // A null or empty filter falls back to the unfiltered commodity listing.
      if (filter != null && !filter.equals("")) {
        String commodityFilter = "";
        StringTokenizer tok = new StringTokenizer(filter, ",");

        while (tok.hasMoreElements()) {
          String comm = tok.nextToken();
          // Quotes each comma-separated name and joins the results with commas, so gold,oil
          // becomes 'gold','oil'. StringTokenizer skips empty tokens, so gold,,oil gives the same
          // result.
          commodityFilter += (commodityFilter.equals("") ? "'" + comm + "'" : ",'" + comm + "'");
        }
        comdsTables = adminUtilDB.listCommoditiesWithFilter(adminUtilDB.connection(), commodityFilter);
      } else {
        comdsTables = adminUtilDB.listCommodities(adminUtilDB.connection());
      }
      adminUtilDB.closeDB();
      return comdsTables;
    } catch (Exception ex) {
      ClientErrorMgmt.reportError(ex, "db:" + db);
      throw ex;
    }
  }

  /**
   * Turns the first letters of the commodity tables into navigation entries for a TreeMap. Each
   * key is a letter or a first-last range, and each value is the comma-joined list of letters it
   * covers.
   */
  private Map getTables1Navigation(String db) throws Exception {
    try {
      UtilDB adminUtilDB = new SuperDB().getUtilDB(db);

      adminUtilDB.connectDB(db);
      List firstLetters = adminUtilDB.listCommoditiesFirstLetters(adminUtilDB.connection());
      adminUtilDB.closeDB();
      Map map = new TreeMap();
      // Ten or more letters are grouped by interval, which uses integer division. For example, 26
      // letters give an interval of 2 and 13 ranges (A-B up to Y-Z), while 19 letters give an
      // interval of 1, one range per letter. The number of ranges can therefore exceed ten.
      if (firstLetters.size() >= 10) {
        int interval = firstLetters.size() / 10;
        Iterator it = firstLetters.iterator();
        while (it.hasNext()) {
          String str = "";
          String firstLetter = null;
          String lastLetter = null;
          // The first pass of this loop always finds an element, because the outer while has just
          // checked hasNext. So firstLetter is set before it is compared below.
          for (int i = 0; i < interval; i++) {
            if (it.hasNext()) {
              String next = (String) it.next();
              str += (str.equals("") ? next : "," + next);

              if (i == 0) {
                firstLetter = next;
              }
              lastLetter = next;
            }
          }
          // A group holding one letter is keyed by that letter alone. For example, 25 letters
          // split by 2 end with a lone Y keyed Y with value Y.
          String naviKey = (firstLetter.equals(lastLetter) ? firstLetter : firstLetter + "-" + lastLetter);
          map.put(naviKey, str);
        }
      } else {
        // With fewer than ten letters, each letter maps to itself.
        Iterator it = firstLetters.iterator();
        while (it.hasNext()) {
          String letter = (String) it.next();
          map.put(letter, letter);
        }
      }
      return map;
    } catch (Exception ex) {
      ClientErrorMgmt.reportError(ex, "db:" + db);
      throw ex;
    }
  }

  /**
   * Get field-tables from given data table (mkt_, strgy_cntct_)
   * @param mtable
   * @return List that contains list of field-tables under given mtable
   * @throws Exception
   */
  public List getFieldTables(String mtable) throws Exception {
    try {
      // Market field tables live in the database that HistoricalMarketData names. A fresh importer
      // is built for each getDB call.
      UtilDB adminUtilDB = new SuperDB().getUtilDB(new HistoricalMarketData(this).getDB());

      adminUtilDB.connectDB(new HistoricalMarketData(this).getDB());
      List fieldTables = adminUtilDB.listFieldTables(adminUtilDB.connection(), mtable);
      adminUtilDB.closeDB();
      return fieldTables;
    } catch (Exception ex) {
      ClientErrorMgmt.reportError(ex, "mtable:" + mtable);
      throw ex;
    }
  }

  /**
   * Public counterpart of getUniqueFundamentalFields for market data. It returns the same map with
   * a data entry and a db entry, and reports failures with no context.
   */
  public Map getUniqueMarketFields() throws Exception {
    try {
      UtilDB adminUtilDB = new SuperDB().getUtilDB(new HistoricalMarketData(this).getDB());

      adminUtilDB.connectDB(new HistoricalMarketData(this).getDB());
      List uniqueFields = adminUtilDB.listAllUniqueFields(adminUtilDB.connection());
      adminUtilDB.closeDB();
      Map map = new TreeMap();
      map.put("data", uniqueFields);
      map.put("db", new HistoricalMarketData(this).getDB());
      return map;
    } catch (Exception ex) {
      ClientErrorMgmt.reportError(ex, null);
      throw ex;
    }
  }

  /**
   * @exclude
   * @param mtable
   * @return List that contains list of field-tables under given strategy-mtable
   * @throws Exception
   */
  public List getStrategyFieldTables(String mtable) throws Exception {
    try {
      // Same lookup as getFieldTables, but against the strategy contract database.
      UtilDB adminUtilDB = new SuperDB().getUtilDB(new HistoricalStrgyContractData(this).getDB());

      adminUtilDB.connectDB(new HistoricalStrgyContractData(this).getDB());
      List fieldTables = adminUtilDB.listFieldTables(adminUtilDB.connection(), mtable);
      adminUtilDB.closeDB();
      return fieldTables;
    } catch (Exception ex) {
      ClientErrorMgmt.reportError(ex, "mtable:" + mtable);
      throw ex;
    }
  }

  /**
   * @exclude
   * @param mtable
   * @return List that contains list of field-tables under given fundamental-mtable
   * @throws Exception
   */
  public List getFundamentalFieldTables(String mtable) throws Exception {
    try {
      // Same lookup as getFieldTables, but against the fundamental database.
      UtilDB adminUtilDB = new SuperDB().getUtilDB(new HistoricalFundamentalData(this).getDB());

      adminUtilDB.connectDB(new HistoricalFundamentalData(this).getDB());
      List fieldTables = adminUtilDB.listFieldTables(adminUtilDB.connection(), mtable);
      adminUtilDB.closeDB();
      return fieldTables;
    } catch (Exception ex) {
      ClientErrorMgmt.reportError(ex, "mtable:" + mtable);
      throw ex;
    }
  }

  /**
   * Generate market-data contracts
   * @param fieldTable field table
   * @param allCommoditiesSelected true to generate contracts of all matching commodity tables
   * @param dateQuery date query
   * @param commodities commodities list
   * @param commString commodities query search
   * @return String that contains contracts
   * @throws Exception
   */
  public String generateMarketContracts(String fieldTable, boolean allCommoditiesSelected, String dateQuery,
      java.util.Vector commodities, String commString) throws Exception {
    try {

      // With allCommoditiesSelected set, dateQuery, commodities and commString narrow a search
      // across many tables. Otherwise only the contract titles of fieldTable are listed, and those
      // three arguments are ignored.
      if (allCommoditiesSelected) {

        return generateAllContracts(new HistoricalMarketData(this).getDB(), fieldTable, dateQuery, commodities,
            commString);

      } else {
        return generateContracts(new HistoricalMarketData(this).getDB(), fieldTable);

      }
    } catch (Exception ex) {
      ClientErrorMgmt.reportError(ex, "fieldtable:" + fieldTable + ",allCommoditiesSelected:" + allCommoditiesSelected
          + ",dateQuery:" + dateQuery + ",commodities:" + commodities + ",commString:" + commString);
      throw ex;
    }
  }

  /**
   * Routes the same way as generateMarketContracts, but against the strategy contract database,
   * and reports every argument on failure.
   */
  public String generateStrategyContracts(String fieldTable, boolean allCommoditiesSelected, String dateQuery,
      java.util.Vector commodities, String commString) throws Exception {

    try {
      if (allCommoditiesSelected) {
        return generateAllContracts(new HistoricalStrgyContractData(this).getDB(), fieldTable, dateQuery, commodities,
            commString);
      } else {
        return generateContracts(new HistoricalStrgyContractData(this).getDB(), fieldTable);
      }
    } catch (Exception ex) {
      ClientErrorMgmt.reportError(ex, "fieldtable:" + fieldTable + ",allCommoditiesSelected:" + allCommoditiesSelected
          + ",dateQuery:" + dateQuery + ",commodities:" + commodities + ",commString:" + commString);
      throw ex;
    }
  }

  /**
   * Routes the same way as generateMarketContracts, but against the fundamental database.
   */
  public String generateFundamentalContracts(String fieldTable, boolean allCommoditiesSelected, String dateQuery,
      java.util.Vector commodities, String commString) throws Exception {

    try {
      if (allCommoditiesSelected) {
        return generateAllContracts(new HistoricalFundamentalData(this).getDB(), fieldTable, dateQuery, commodities,
            commString);
      } else {
        return generateContracts(new HistoricalFundamentalData(this).getDB(), fieldTable);
      }
    } catch (Exception ex) {
      ClientErrorMgmt.reportError(ex, "fieldtable:" + fieldTable + ",allCommoditiesSelected:" + allCommoditiesSelected
          + ",dateQuery:" + dateQuery + ",commodities:" + commodities + ",commString:" + commString);
      throw ex;
    }
  }

  /**
   * Lists the contract titles of one field table through the ContractDB that SuperDB picks for the
   * table and database. Titles are joined by CRLF with no trailing separator: A and B give A,
   * CRLF, B, and no titles give an empty string.
   */
  protected String generateContracts(String db, String fieldTable) throws Exception {
    SuperDB adminSuperDB = new SuperDB();
    ContractDB contractDB = adminSuperDB.getContractDB(fieldTable, db);
    contractDB.connectDB(db);
    List contracts = contractDB.getContractTitles(contractDB.connection());
    contractDB.closeDB();
    String generatedContracts = "";
    Iterator it = contracts.iterator();
    while (it.hasNext()) {
      String name = (String) it.next();
      generatedContracts += (generatedContracts.equals("") ? "" : "\r\n") + name;
    }
    return generatedContracts;
  }

  /**
   * The conditions a page may send, joined by AND or OR: a column compared with a value, BETWEEN
   * two values or IN a list of them; a value is GETDATE(), GETDATE()-days, DATEADD(unit, n, date),
   * a quoted text without quotes or backslashes, a number or a column.
   */
  private static final java.util.regex.Pattern DATE_QUERY = java.util.regex.Pattern.compile(
      "\\s*C(\\s+(AND|OR)\\s+C)*\\s*".replace("C",
          "[\\w.]+\\s*(BETWEEN\\s+(@)\\s+AND\\s+(@)|(<=|>=|<>|<|>|=)\\s*(@)|IN\\s*\\(\\s*(@)(\\s*,\\s*(@))*\\s*\\))")
          .replace("@", "GETDATE\\(\\)(\\s*-\\s*\\d+)?|DATEADD\\(\\s*\\w+\\s*,\\s*-?\\d+\\s*,\\s*(GETDATE\\(\\)|\\w+)\\s*\\)|'[^'\\\\]*'|[\\w.]+"),
      java.util.regex.Pattern.CASE_INSENSITIVE);

  /**
   * Builds one UNION ALL query over every table that matches fieldTable and the commodities,
   * tagging each row with its source table in tbl_name. listAllContractTitles returns the titles
   * grouped by table, and they are joined by CRLF in the order of commtables.
   */
  protected String generateAllContracts(String db, String fieldTable, String dateQuery, java.util.Vector commodities,
      String commString) throws Exception {
    try {
      // A null or empty dateQuery skips the check and adds no WHERE clause. Any other text must
      // match DATE_QUERY as a whole, so it is refused before a connection is opened.
      if (dateQuery != null && !dateQuery.equals("") && !DATE_QUERY.matcher(dateQuery).matches()) {
        throw new Exception("Invalid date query: " + dateQuery);
      }
      UtilDB adminUtilDB = new SuperDB().getUtilDB(db);

      adminUtilDB.connectDB(db);
      // The accepted syntax uses GETDATE and DATEADD. For a MySQL driver, MySQLDateQueryGen
      // converts it before it is placed in the SQL.
      if (adminUtilDB.isMySQLDriver()) {
        dateQuery = MySQLDateQueryGen.convertFromSQL(dateQuery);
        log.debug("datequery:" + dateQuery);
      }

      // Changes the caller's vector by appending the lower-cased free-text tokens of commString,
      // so a vector reused across calls grows each time.
      commodities.addAll(new InputStringTokenParser(commString).parseFreeTextTokensLowerCase());
      log.debug("db:" + db);
      List commtables = adminUtilDB.listAllTables4Commodities(adminUtilDB.connection(), fieldTable, commodities);
      log.debug("commtables:" + commtables);
      int index = 0;
      String allTables = "";
      Iterator it = commtables.iterator();
      while (it.hasNext()) {
        String table = (String) it.next();
        if (index > 0) {
          allTables += "\n UNION ALL ";
        }
        // With tables t1 and t2 and condition X, this gives select *,'t1' as tbl_name FROM t1
        // WHERE X, then a newline and UNION ALL, then the same for t2. Every table gets the same
        // WHERE clause.
        allTables += " select *,'" + table + "' as tbl_name FROM " + table
            + (dateQuery != null && !dateQuery.equals("") ? "  WHERE " + dateQuery + " " : "");
        index++;
      }
      log.debug("jointables:" + allTables);
      // No matching tables leaves the text empty. The connection is closed before the exception is
      // thrown.
      if (allTables != null && allTables.equals("")) {
        adminUtilDB.closeDB();
        throw new Exception("No data found for this commodity/security" + " and field combination");
      }
      Map contracts_map = adminUtilDB.listAllContractTitles(adminUtilDB.connection(), allTables);
      log.debug("contracts:" + contracts_map);
      adminUtilDB.closeDB();
      adminUtilDB.closeDB();
      String generatedContracts = "";
      // Walks commtables again so the output follows table order, skipping tables that have no
      // titles in the map.
      it = commtables.iterator();
      while (it.hasNext()) {
        String table = (String) it.next();
        java.util.Vector contracts = (java.util.Vector) contracts_map.get(table);
        if (contracts != null) {
          Iterator it2 = contracts.iterator();
          while (it2.hasNext()) {
            String contract = (String) it2.next();
            generatedContracts += (generatedContracts.equals("") ? "" : "\r\n") + contract;
          }

        }
      }
      return generatedContracts;
    } catch (Exception ex) {
      throw ex;
    }
  }

  /**
   * Remove field-table from given market data table(mkt_)
   * @param fieldTable
   * @param mtable
   * @return List that contains list of available field-tables under given table
   * @throws Exception
   */
  public List removeFieldTable(String fieldTable, String mtable) throws Exception {
    // The connection opens before the try, so the finally closes exactly what was opened.
    UtilDB adminUtilDB = new SuperDB().getUtilDB(new HistoricalMarketData(this).getDB());
    adminUtilDB.connectDB(new HistoricalMarketData(this).getDB());
    try {
      // On success, returns the refreshed admin listing for mtable over the same connection. A
      // false result from removeFieldTable becomes an exception, and none of these remove methods
      // call reportError.
      if (adminUtilDB.removeFieldTable(adminUtilDB.connection(), fieldTable)) {
        return adminUtilDB.listFieldTables4Admin(adminUtilDB.connection(), mtable);
      } else {
        throw new Exception("Couldn't delete the field");
      }
    } finally {
      adminUtilDB.closeDB();
    }
  }

  /**
   * @exclude
   * @param fieldTable
   * @param mtable
   * @return List that contains list of available field-tables under given strategy-mtable
   * @throws Exception
   */
  public List removeFieldTableStrategy(String fieldTable, String mtable) throws Exception {
    // Same as removeFieldTable, but against the strategy contract database.
    UtilDB adminUtilDB = new SuperDB().getUtilDB(new HistoricalStrgyContractData(this).getDB());
    adminUtilDB.connectDB(new HistoricalStrgyContractData(this).getDB());
    try {
      if (adminUtilDB.removeFieldTable(adminUtilDB.connection(), fieldTable)) {
        return adminUtilDB.listFieldTables4Admin(adminUtilDB.connection(), mtable);
      } else {
        throw new Exception("Couldn't delete the field");
      }
    } finally {
      adminUtilDB.closeDB();
    }
  }

  /**
   * @exclude
   * @param fieldTable
   * @param mtable
   * @return List that contains list of available field-tables under given fundamental-mtable
   * @throws Exception
   */
  public List removeFieldTableFundamental(String fieldTable, String mtable) throws Exception {
    // Same as removeFieldTable, but against the fundamental database.
    UtilDB adminUtilDB = new SuperDB().getUtilDB(new HistoricalFundamentalData(this).getDB());
    adminUtilDB.connectDB(new HistoricalFundamentalData(this).getDB());
    try {
      if (adminUtilDB.removeFieldTable(adminUtilDB.connection(), fieldTable)) {
        return adminUtilDB.listFieldTables4Admin(adminUtilDB.connection(), mtable);
      } else {
        throw new Exception("Couldn't delete the field");
      }
    } finally {
      adminUtilDB.closeDB();
    }
  }

  /**
   * @param mtable
   * @return List that contains list of available field-tables under given data table(mkt_)
   * @throws Exception
   */
  public List getFields4Admin(String mtable) throws Exception {
    try {
      UtilDB adminUtilDB = new SuperDB().getUtilDB(new HistoricalMarketData(this).getDB());

      adminUtilDB.connectDB(new HistoricalMarketData(this).getDB());
      // Uses listFieldTables4Admin, the same listing removeFieldTable returns after a delete,
      // rather than listFieldTables.
      List fieldTables = adminUtilDB.listFieldTables4Admin(adminUtilDB.connection(), mtable);
      adminUtilDB.closeDB();
      return fieldTables;
    } catch (Exception ex) {
      ClientErrorMgmt.reportError(ex, "mtable" + mtable);
      throw ex;
    }
  }

  /**
   * @exclude
   * @param mtable
   * @return List that contains list of available field-tables under given strategy-mtable
   * @throws Exception
   */
  public List getFields4AdminStrategy(String mtable) throws Exception {
    try {
      UtilDB adminUtilDB = new SuperDB().getUtilDB(new HistoricalStrgyContractData(this).getDB());

      adminUtilDB.connectDB(new HistoricalStrgyContractData(this).getDB());
      List fieldTables = adminUtilDB.listFieldTables4Admin(adminUtilDB.connection(), mtable);
      adminUtilDB.closeDB();
      return fieldTables;
    } catch (Exception ex) {
      ClientErrorMgmt.reportError(ex, "mtable" + mtable);
      throw ex;
    }
  }

  /**
   * @exclude
   * @param mtable
   * @return List that contains list of available field-tables under given fundamental-mtable
   * @throws Exception
   */
  public List getFields4AdminFundamental(String mtable) throws Exception {
    try {
      UtilDB adminUtilDB = new SuperDB().getUtilDB(new HistoricalFundamentalData(this).getDB());

      adminUtilDB.connectDB(new HistoricalFundamentalData(this).getDB());
      List fieldTables = adminUtilDB.listFieldTables4Admin(adminUtilDB.connection(), mtable);
      adminUtilDB.closeDB();
      return fieldTables;
    } catch (Exception ex) {
      ClientErrorMgmt.reportError(ex, "mtable" + mtable);
      throw ex;
    }
  }

  /**
   * Summarises a folder as a map. sourcefolder is always present. When there are files, recentdate
   * and filescount are added. A null array from CurrentData.getFiles replaces sourcefolder with a
   * not-found text, and an empty folder gives sourcefolder only.
   */
  protected java.util.Map getCurrentFiles(String sourceFolder) throws Exception {
    try {
      File[] files = CurrentData.getFiles(sourceFolder);
      java.util.Map myMap = new java.util.TreeMap();
      if (files != null) {

        java.util.Vector fileNames = new java.util.Vector();
        Date recentDate = null;
        for (int i = 0; i < files.length; i++) {
          fileNames.add(files[i].getName());
          // Keeps the newest modification time, with the first file seeding it.
          if (recentDate != null && recentDate.before(new Date(files[i].lastModified()))) {
            recentDate = new Date(files[i].lastModified());
          } else if (recentDate == null) {
            recentDate = new Date(files[i].lastModified());
          }
        }
        myMap.put("sourcefolder", sourceFolder);
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");

        if (files.length > 0) {
          String currentDate = sdf.format(recentDate);
          // Compares day strings in dd-MMM-yyyy form, so any time on the current calendar day
          // counts as today.
          if (sdf.format(recentDate).equals(sdf.format(new java.util.Date()))) {
            currentDate += " (Today)";
          }
          myMap.put("recentdate", currentDate);
          myMap.put("filescount", files.length);
        }
      } else {
        myMap.put("sourcefolder", "Folder:" + sourceFolder + " not found");
      }

      return myMap;
    } catch (Exception ex) {
      throw ex;
    }
  }

  private java.util.Map getMarketFiles() throws Exception {
    try {
      java.util.Map myMap = new java.util.TreeMap();
      // Pairs the historical and current folder summaries of market data under history and
      // current.
      myMap.put("history", getHistoricalFiles(new HistoricalMarketData(this).getFolder()));
      myMap.put("current", getCurrentFiles(new CurrentMarketData(this).getFolder()));
      return myMap;
    } catch (Exception ex) {
      throw ex;
    }
  }

  /**
   * Same pairing as getMarketFiles, but the caller supplies both folders.
   */
  private java.util.Map getStrategyFiles(String histFolder, String currentFolder) throws Exception {
    java.util.Map myMap = new java.util.TreeMap();
    myMap.put("history", getHistoricalFiles(histFolder));
    myMap.put("current", getCurrentFiles(currentFolder));
    return myMap;
  }

  private java.util.Map getFundamentalFiles() throws Exception {
    java.util.Map myMap = new java.util.TreeMap();
    myMap.put("history", getHistoricalFiles(new HistoricalFundamentalData(this).getFolder()));
    myMap.put("current", getCurrentFiles(new CurrentFundamentalData(this).getFolder()));
    return myMap;
  }

  /**
   * Builds the same summary as getCurrentFiles, but takes the file list from
   * HistoricalData.getFiles.
   */
  protected java.util.Map getHistoricalFiles(String sourceFolder) throws Exception {
    try {
      File[] files = HistoricalData.getFiles(sourceFolder);
      java.util.Map myMap = new java.util.TreeMap();
      if (files != null) {

        java.util.Vector fileNames = new java.util.Vector();
        Date recentDate = null;
        for (int i = 0; i < files.length; i++) {
          fileNames.add(files[i].getName());
          if (recentDate != null && recentDate.before(new Date(files[i].lastModified()))) {
            recentDate = new Date(files[i].lastModified());
          } else if (recentDate == null) {
            recentDate = new Date(files[i].lastModified());
          }
        }
        myMap.put("sourcefolder", sourceFolder);
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");

        if (files.length > 0) {
          String currentDate = sdf.format(recentDate);
          if (sdf.format(recentDate).equals(sdf.format(new java.util.Date()))) {
            currentDate += " (Today)";
          }
          myMap.put("recentdate", currentDate);
          myMap.put("filescount", files.length);
        }
      } else {
        myMap.put("sourcefolder", "Folder:" + sourceFolder + " not found");
      }

      return myMap;
    } catch (Exception ex) {
      throw ex;
    }
  }

  /**
   * Synchronize market data
   * @param lastNDays last N days 
   * @return boolean value
   * @throws Exception
   */
  public boolean synchronize(int lastNDays) throws Exception {
    try {

      // Builds a SyncManager from lastNDays, the mapping file path from Config and the market
      // database, then calls start. True is returned whenever start throws nothing.
      SyncManager syncManager = new SyncManager(lastNDays, this, Config.getString("xls_mkt_bloomberg_mapping"),
          new HistoricalMarketData(this).getDB());
      syncManager.start();
      return true;
    } catch (Exception ex) {
      ClientErrorMgmt.reportError(ex, " lastndays:" + lastNDays);
      throw ex;
    }
  }

  /**
   * @exclude
   * @param lastNDays last N days value
   * @param filename xml filename 
   * @return true if it is successfully
   * @throws Exception
   */
  public boolean synchronizeXML(int lastNDays, String filename) throws Exception {
    try {

      // The XML file is looked up in the folder of the mapping file: a mapping at dir/map.xls and
      // filename f.xml give dir/f.xml.
      String filePath = new File(Config.getString("xls_mkt_bloomberg_mapping")).getParent() + File.separator
          + filename;

      // The file's existence is checked before any SyncManager is built, so a missing file fails
      // without starting a run.
      if (!new File(filePath).exists()) {
        throw new Exception("XML file does not exist");
      }
      SyncManager syncManager = new SyncManager(lastNDays, this, Config.getString("xls_mkt_bloomberg_mapping"),
          new HistoricalMarketData(this).getDB());
      // Unlike synchronize, this run names the XML file and sets updatesyncdate to false.
      syncManager.setFilename(filename);
      syncManager.setUpdatesyncdate(false);
      syncManager.start();
      return true;
    } catch (Exception ex) {
      ClientErrorMgmt.reportError(ex, " lastndays:" + lastNDays + " filename:" + filename);
      throw ex;
    }
  }

  /**
   * 
   * @param daterange contains the range indicator (ndays/nweeks/nmonths/nyears) and the range value
   * @param dateFrom datefrom value
   * @param dateTo dateto value
   * @param securities securities
   * @param sector sector
   * @param field field
   * @param mode mode
   * @param outputTo output value
   * @return map object that contains row,col and data
   * @throws Exception
   */
  public java.util.Map getBloombergLive(String daterange, String dateFrom, String dateTo, String securities,
      String sector, String field, int mode, int outputTo) throws Exception {
    try {
      // A daterange of unit,n overrides dateFrom and dateTo. dateTo becomes today and dateFrom
      // becomes today minus n units, both as yyyyMMdd, so nweeks,2 puts dateFrom fourteen days
      // back.
      if (daterange != null && !daterange.equals("")) {
        StringTokenizer tokenizer = new StringTokenizer(daterange, ",");
        // Exactly two comma-separated tokens are required. The unit is matched ignoring case, an
        // unknown unit leaves dateFrom equal to today, and a non-numeric count throws
        // NumberFormatException.
        if (tokenizer.countTokens() != 2) {
          throw new Exception("Invalid syntax on Date Range, inputted query:" + daterange);
        }
        String range = tokenizer.nextToken();
        int value = Integer.parseInt(tokenizer.nextToken());
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        if (range.equalsIgnoreCase("ndays")) {
          calendar.add(Calendar.DATE, -value);
        }

        if (range.equalsIgnoreCase("nweeks")) {
          calendar.add(Calendar.DATE, -(value * 7));
        }

        if (range.equalsIgnoreCase("nmonths")) {
          calendar.add(Calendar.MONTH, -value);
        }

        if (range.equalsIgnoreCase("nyears")) {
          calendar.add(Calendar.YEAR, -value);
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        dateFrom = sdf.format(calendar.getTime());
        dateTo = sdf.format(new Date());
      }
      XMLCommodity xmlComm = new XMLCommodity();
      xmlComm.setContracts(securities);
      List contracts = xmlComm.getContractsAsList();
      ConnectBloomberg connectBloomberg = null;
      // Mode 0 posts a progress message and uses the constructor that takes contracts first. Any
      // other mode uses the one that takes field first.
      if (mode == 0) {
        setMessageClientServe("Connecting Bloomberg Server...");
        connectBloomberg = new ConnectBloomberg(contracts, dateFrom, dateTo, field, sector, this);
      } else {
        connectBloomberg = new ConnectBloomberg(field, dateFrom, dateTo, contracts, sector, this);
      }
      java.util.Vector contractsv = new java.util.Vector();
      contractsv = connectBloomberg.getData();
      java.util.Vector uniqueDates = new java.util.Vector();
      uniqueDates.addAll(connectBloomberg.getUniqueDates());
      double[] dataDummy = new double[contracts.size()];
      java.util.Map data4Gen = new java.util.TreeMap();
      java.util.Vector securityDates = new java.util.Vector();
      SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
      // Each distinct date gets its own clone of a zero row sized to the contract list, so rows
      // never share one array. The TreeMap keeps rows in ascending date order, while securityDates
      // follows the order getUniqueDates returned.
      for (int i = 0; i < uniqueDates.size(); i++) {
        Date d = (Date) uniqueDates.get(i);
        data4Gen.put(d, dataDummy.clone());
        securityDates.add(sdf.format(d));
      }
      setMessageClientServe("Processing generating output");
      Iterator it = contractsv.iterator();
      while (it.hasNext()) {
        Contract contract = (Contract) it.next();
        // The column is the contract's position in the requested list, and the length check drops
        // indexes past the end of the row.
        double[] valuesv = (double[]) data4Gen.get(contract.getCdate());
        int contractIndex = contracts.indexOf(contract.getName());
        if (valuesv.length > contractIndex) {
          valuesv[contractIndex] = contract.getValue();
        }
      }
      java.util.Map myMap = new java.util.TreeMap();
      // outputTo 1 stores a workbook in the session and returns only its key under xlid. Any other
      // value returns the row labels, column names and data rows directly.
      if (outputTo == 1) {

        myMap.put("xlid", generateXLFile(securityDates, contracts, data4Gen.values()));
      } else {
        myMap.put("row", securityDates);
        myMap.put("col", contracts);
        myMap.put("data", data4Gen.values());
      }
      return myMap;

    } catch (Exception ex) {
      ClientErrorMgmt.reportError(ex, "daterange:" + daterange + ",datefrom:" + dateFrom + ",dateto:" + dateTo
          + ",securities:" + securities + ",sector:" + sector + ",field:" + field + ",mode:" + mode + ",outputto:"
          + outputTo);
      throw ex;
    }
  }

  /**
   * Row 0 holds the contract names from column 1 on. Each later row has a date label in column 0
   * followed by that date's values.
   */
  private String generateXLFile(java.util.Vector securityDates, List contracts, Collection data) throws Exception {
    HSSFWorkbook hssfWorkbook = new HSSFWorkbook();
    HSSFSheet hssfSheet = hssfWorkbook.createSheet("worksheet1");
    HSSFRow row = null;
    HSSFCell cell = null;
    row = hssfSheet.createRow(0);
    for (int i = 0; i < contracts.size(); i++) {
      cell = row.createCell((short) (i + 1));
      cell.setCellValue((String) contracts.get(i));
    }
    int index = 1;
    java.util.Vector data2Vector = new java.util.Vector();
    data2Vector.addAll(data);
    // Rows are written from the last entry to the first. With ascending dates d0, d1, d2 from the
    // TreeMap, sheet row 1 is d2 and row 3 is d0, with labels taken from securityDates at the same
    // index.
    for (int i = data2Vector.size() - 1; i >= 0; i--) {
      row = hssfSheet.createRow((short) index);
      cell = row.createCell((short) 0);
      cell.setCellValue((String) securityDates.get(i));

      double[] values = (double[]) data2Vector.get(i);

      for (int j = 0; j < values.length; j++) {
        cell = row.createCell((short) (j + 1));
        cell.setCellValue(values[j]);
      }
      index++;
    }
    HttpSession session = getRequest().getSession();
    // The workbook is kept in the session under a random key starting with XLID_, and the caller
    // hands that key back to the page.
    String id = "XLID_" + Math.random();
    session.setAttribute(id, hssfWorkbook);
    return id;
  }

  /**
   * 
   * @param date date
   * @param contractName contract name
   * @param reportTitle title of the workbook, in its first cell
   * @param fields fields
   * @return String that contains the details of the contract in daily basis
   * @throws Exception
   */
  public String dailyStrategyData(String date, String contractName, String reportTitle, String fields)
      throws Exception {
    try {
      // Delegates to StrategyMgmt.dailyData using the strategy contract database.
      return new StrategyMgmt().dailyData(new HistoricalStrgyContractData(this).getDB(), date, contractName,
          reportTitle, fields);
    } catch (Exception ex) {
      ClientErrorMgmt.reportError(ex, "date:" + date + "contractname:" + contractName + ",datefomatted:" + reportTitle
          + ",fields:" + fields);

      throw ex;
    }
  }

  /**
   * Authenticate and set session to logged in
   * @param login username
   * @param password password
   * @return Map that contains success value (success = true or success = false)
   * @throws Exception
   */
  public java.util.Map loginAsAdmin(String login, String password) throws Exception {
    java.util.Map myMap = new java.util.TreeMap();
    try {
      try {
        java.util.Properties props = new java.util.Properties();
        // The user property file is read on every call, so edits to it apply to the next login
        // without a restart.
        props.load(new java.io.FileInputStream(AdminMgmt.DB_USER_PROPERTY_FILE));
        PasswordService ps = PasswordService.getInstance();
        String passwordEnc = ps.encrypt(password);
        boolean ok = false;
        // Passes the password through PasswordService.encrypt and compares the result exactly with
        // the value stored under the lower-cased login, so user names ignore case. A null login
        // throws at toLowerCase and ends in the outer catch.
        if (props.getProperty(login.toLowerCase()) != null && props.getProperty(login.toLowerCase()).equals(passwordEnc)) {
          ok = true;
        }
        if (!ok) {
          // a failed login must not leave the session marked as logged in
          getRequest().getSession().removeAttribute(AdminMgmt.LOGGED_IN_ATTRIBUTE);
          getRequest().getSession().removeAttribute(AdminMgmt.LOGGED_IN_USERNAME);
          myMap.put("success", false);
          myMap.put("message", "Invalid User or Password");
        } else {
          getRequest().getSession().setAttribute(AdminMgmt.LOGGED_IN_ATTRIBUTE, "true");
          getRequest().getSession().setAttribute(AdminMgmt.LOGGED_IN_USERNAME, login.toLowerCase());
          // A successful login sets the session timeout to 12*60*60 = 43200 seconds, twelve hours
          // of inactivity.
          getRequest().getSession().setMaxInactiveInterval(12 * 60 * 60);
          myMap.put("success", true);
        }

      } catch (java.io.IOException ex) {
        // File read errors become a Login failed result. Every other exception is caught below as
        // well, so the method always returns a map instead of throwing.
        myMap.put("success", false);
        myMap.put("message", "Login failed");
      }

    } catch (Exception ex) {
      myMap.put("success", false);
      myMap.put("message", "Login failed");
    }
    return myMap;
  }

  /**
   * The session counts as logged in only when the attribute is the text true in any letter case,
   * and loginAsAdmin stores exactly that.
   */
  private boolean isAdminLoggedIn() throws Exception {
    String logged_in_status = (String) getRequest().getSession().getAttribute(AdminMgmt.LOGGED_IN_ATTRIBUTE);
    if (logged_in_status != null && logged_in_status.equalsIgnoreCase("true")) {
      return true;
    }
    return false;
  }

  /**
   * Log out as admin user
   * @return Map that contains success value (success = true or success = false)
   * @throws Exception
   */
  public java.util.Map logoutAsAdmin() throws Exception {
    // Removes both login attributes and always reports success, even when no one was logged in.
    java.util.Map myMap = new java.util.TreeMap();
    getRequest().getSession().removeAttribute(AdminMgmt.LOGGED_IN_ATTRIBUTE);
    getRequest().getSession().removeAttribute(AdminMgmt.LOGGED_IN_USERNAME);
    myMap.put("success", true);
    return myMap;

  }

  /**
   * set active tab session variable
   * @param tab particular tab example: historical, current, admin and fundamentals
   * @return true if it successfully set the value of the session
   * @throws Exception
   */
  public boolean setActiveTab(int tab) throws Exception {
    // The int is stored autoboxed as an Integer, which getActiveTab casts back.
    getRequest().getSession().setAttribute(ACTIVE_TAB_ATTRIBUTE, tab);
    return true;
  }

  /**
   * returns active tab
   * historical, current, admin and fundamentals
   * @return integer
   * @throws Exception
   */
  public int getActiveTab() throws Exception {
    // Defaults to 1 when nothing is stored. A value of another type fails the cast, is printed,
    // and leaves the default in place.
    HttpSession session = getRequest().getSession();
    int tab = 1;
    if (session.getAttribute(ACTIVE_TAB_ATTRIBUTE) != null) {
      try {
        tab = (Integer) session.getAttribute(ACTIVE_TAB_ATTRIBUTE);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return tab;
  }

  protected HttpServletRequest getRequest() throws Exception {
    // Prefers the request field. When that is null, the current DWR call's request is used, and
    // outside a DWR call null is returned.
    if (request == null && WebContextFactory.get() != null) {
      return WebContextFactory.get().getHttpServletRequest();
    }
    return request;
  }

  /**
   * Get last system release notes
   * @return Vector contains last 10 system release notes
   * @throws Exception
   */
  public java.util.Vector lastSystemReleaseNotes() throws Exception {
    // If the revision log cannot be reached, the result is an empty vector.
    java.util.Vector releaseNotes = new java.util.Vector();
    SVNInfo svnInfo = new SVNInfo();
    if (svnInfo.connect()) {
      int counter = 0;
      java.util.Vector logMessages = new java.util.Vector();
      logMessages.addAll(svnInfo.logMessages());

      // Walks the log entries from the end of the list backwards and skips blank messages. Each
      // note holds the date formatted as dd MMM, yyyy hh:mm a, the revision, and the message with
      // newlines turned into br tags.
      for (int i = logMessages.size() - 1; i >= 0; i--) {
        SVNLogEntry entry = (SVNLogEntry) logMessages.get(i);
        if (entry.getMessage() != null && !entry.getMessage().trim().equals("")) {
          java.util.Map releaseNote = new java.util.HashMap();
          releaseNote.put("date", new SimpleDateFormat("dd MMM, yyyy hh:mm a").format(entry.getDate()));
          releaseNote.put("revision", entry.getRevision());
          releaseNote.put("message", entry.getMessage().replaceAll("\n", "<br>"));
          releaseNotes.add(releaseNote);
          counter++;
        }
        // Setting i to -1 ends the loop. The check runs after every entry, so at most ten notes
        // are returned.
        if (counter >= 10) {
          i = -1;
        }

      }

    }
    return releaseNotes;
  }

  /**
   * Search commodities, order by score
   * @return Vector that contains commodity sets
   * @throws Exception
   */
  public java.util.Vector commoditiesSearch(String query) throws Exception {
    // Opens the commodity index and passes the query with 0 as the second argument to results. The
    // contract and fundamental searches below differ only in the index they open.
    MyIndexer indexer = new MyIndexer(LuceneCrawler.INDEX_TABLE_COMMODITY);
    SearchSession search = new SearchSession(indexer);
    return search.results(query, 0);
  }

  /**
  * Search contract, order by score
  * @return Vector that contains contract sets
  * @throws Exception
  */
  public java.util.Vector contractSearch(String query) throws Exception {
    MyIndexer indexer = new MyIndexer(LuceneCrawler.INDEX_TABLE_CONTRACT);
    SearchSession search = new SearchSession(indexer);
    return search.results(query, 0);
  }

  /**
   * 
   * @param query fundamental query 
   * @return Vector that contains fundamental ticker sets
   * @throws Exception
   */
  public java.util.Vector fundamentalTickerSearch(String query) throws Exception {
    MyIndexer indexer = new MyIndexer(LuceneCrawler.INDEX_TABLE_FUNDAMENTAL_TICKR);
    SearchSession search = new SearchSession(indexer);
    return search.results(query, 0);
  }

}
