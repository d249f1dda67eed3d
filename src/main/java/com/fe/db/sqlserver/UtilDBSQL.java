/*
 * Implements the UtilDB data-access methods for SQL Server around asset_master, a catalogue table
 * that maps each commodity and original field name (commodity_fieldoriginal) to a per-field data
 * table named in commodity_field. Those data tables hold rows keyed by cdate and contract, with a
 * numeric val or a text sval. Many readers first query sysobjects to see whether asset_master,
 * asset_sync or saved_charts exists as a user table, and return an empty result when it does not.
 * Several methods build SQL text, either in the database from asset_master rows or in Java, and
 * then run that text as a second query. Most methods work on a Connection the caller supplies and
 * return Vectors, TreeMaps or DbUtils row maps keyed by column label.
 */
package com.fe.db.sqlserver;

import com.fe.ValueObject;
import com.fe.db.UtilDB;
import com.fe.migrate.historical.HistoricalMarketData;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.commons.dbutils.BasicRowProcessor;
import org.apache.log4j.Logger;

public class UtilDBSQL extends UtilDB{
    /**
     * Logs under the UtilDB category rather than under this subclass's own name.
     */
    private Logger log = Logger.getLogger(UtilDB.class);
    
    @Override
    public List listCommodities(Connection con) throws Exception{
    Statement stmt=con.createStatement();
    // Existence probe: a row comes back only when asset_master is a user table; with no row the
    // method skips the real query and returns an empty Vector.
    ResultSet rs= stmt.executeQuery("select * from sysobjects where id = object_id('asset_master') and OBJECTPROPERTY(id, 'IsUserTable') = 1");
    Vector commodities=new Vector();
    if(rs.next()){
      Statement stmt2=con.createStatement();
      // DISTINCT plus ORDER BY returns each commodity once, in ascending order.
      rs=stmt2.executeQuery("Select distinct commodity from asset_master ORDER BY commodity");
      while(rs.next()){
        commodities.add(rs.getString("commodity"));
      }
      stmt2.close();
      rs.close();
    }
    rs.close();
    stmt.close();
    return commodities;
  }
  
  @Override
  public List listCommoditiesWithFilter(Connection con,String filter)throws Exception{
    Statement stmt=con.createStatement();
    ResultSet rs= stmt.executeQuery("select * from sysobjects where id = object_id('asset_master') and OBJECTPROPERTY(id, 'IsUserTable') = 1");
    Vector commodities=new Vector();
    if(rs.next()){
      Statement stmt2=con.createStatement();
      // The filter is inserted verbatim into the IN list, so it must be a comma-separated list of
      // quoted one-character literals; for example 'A','B' keeps only commodities whose first
      // character is A or B.
      rs=stmt2.executeQuery("Select distinct commodity from asset_master where SUBSTRING (commodity , 1, 1) in ("+filter+") ORDER BY commodity");
      while(rs.next()){
        commodities.add(rs.getString("commodity"));
      }
      stmt2.close();
      rs.close();
    }
    rs.close();
    stmt.close();
    return commodities;
  }


  @Override
  public List listCommoditiesFirstLetters(Connection con)throws Exception{
    Statement stmt=con.createStatement();
    ResultSet rs= stmt.executeQuery("select * from sysobjects where id = object_id('asset_master') and OBJECTPROPERTY(id, 'IsUserTable') = 1");
    Vector alpha=new Vector();
    if(rs.next()){
      Statement stmt2=con.createStatement();
      // Upper-casing happens before DISTINCT, so "gas" and "Gold" both collapse into a single "G".
      rs=stmt2.executeQuery("select distinct(SUBSTRING(UPPER(commodity) , 1, 1)) as l  from asset_master ORDER BY l");
      while(rs.next()){
        alpha.add(rs.getString("l"));
      }
      stmt2.close();
      rs.close();
    }
    rs.close();
    stmt.close();
    return alpha;
  }

  @Override
  public List uniqueFields(Connection con)throws Exception{
     Vector uniquevector=new Vector();
     Statement stmt=con.createStatement();
     ResultSet rs= stmt.executeQuery("select * from sysobjects where id = object_id('asset_master') and OBJECTPROPERTY(id, 'IsUserTable') = 1");
     if(rs.next()){
       Statement stmt2=con.createStatement();
       // Returns each original field name once, in no guaranteed order.
       rs=stmt2.executeQuery("select distinct commodity_fieldoriginal as field from asset_master");
       while(rs.next()){
        uniquevector.add(rs.getString("field"));
       }
       stmt2.close();
       rs.close();
     }
     stmt.close();
     rs.close();
     return uniquevector;
  }
  
  @Override
  public List<Map> listAllTables4Fields(Connection con,String fields,String commodities) throws Exception{
    Vector v=new Vector();
    Statement stmt=con.createStatement();
    // Both arguments are spliced into IN lists as they are, so each must already be a
    // comma-separated list of quoted SQL literals. Each matching catalogue row becomes one map.
    ResultSet rs=stmt.executeQuery("select * from asset_master where commodity_fieldoriginal IN ("+fields+") AND commodity IN ("+commodities+")");
    while(rs.next()){
      v.add(new BasicRowProcessor().toMap(rs));
    }
    stmt.close();
    rs.close();
    return v;
  }

  @Override
  public List<Map> listAllOrphanedAssets(Connection con) throws Exception{
    Vector v=new Vector();
    Statement stmt=con.createStatement();
    // A catalogue row counts as orphaned when its commodity_field names no existing user table
    // (xtype 'U').
    ResultSet rs=stmt.executeQuery("select * from asset_master where commodity_field not in(select name from sysobjects where name in (select commodity_field from asset_master) AND xtype='U')");
    while(rs.next()){
      v.add(new BasicRowProcessor().toMap(rs));
    }
    stmt.close();
    rs.close();
    return v;
  }
  
  @Override
  public void removeAllOrphanedAssets(Connection con)throws Exception{
    Statement stmt=con.createStatement();
    // Deletes the same rows that listAllOrphanedAssets reports, using the same nested sysobjects
    // test.
    stmt.executeUpdate("delete from asset_master WHERE commodity_field IN (select commodity_field from asset_master where commodity_field not in(select name from sysobjects where name in (select commodity_field from asset_master) AND xtype='U'))");
    stmt.close();
  }
  
  @Override
  public List<String> listAllTables4Commodities(Connection con,String fieldTable,Vector<String> commodities) throws Exception{
    Vector v=new Vector();
    // The subquery resolves fieldTable to its original field name, taking the first match through
    // TOP 1. The outer query then finds the table for that same field under each commodity in
    // turn. If table T has original name "Price", passing commodities [C1, C2] returns the tables
    // of C1 and C2 whose original name is "Price".
    PreparedStatement ps=con.prepareStatement("select * from asset_master WHERE commodity_fieldoriginal=(select top 1 commodity_fieldoriginal from asset_master WHERE commodity_field=?) AND commodity=?");
    for (String commodity:commodities){
      // Both parameters are rebound on every pass because the one prepared statement is reused for
      // each commodity.
      ps.setString(1,fieldTable);
      ps.setString(2,commodity);
      ResultSet rs=ps.executeQuery();
      while(rs.next()){
        v.add(rs.getString("commodity_field"));
      }
      rs.close();
    }
    ps.close();
    return v;
  }
  
  /**
   * get original field name of a field table
   */
  @Override
  public String getFieldOriginal(Connection con,String field)throws Exception{
    // Returns the original name from the first matching catalogue row, or null when no row has
    // this commodity_field.
    PreparedStatement ps=con.prepareStatement("select commodity_fieldoriginal from asset_master WHERE commodity_field=?");
      ps.setString(1,field);
      ResultSet rs=ps.executeQuery();
      String field1=null;
      if(rs.next()){
        field1=rs.getString("commodity_fieldoriginal");
      }
      rs.close();
    
    ps.close();
    return field1;  
  }
  
  
  
  
  /**
   * @param commodities vector of commodity names
   */
  @Override
  public Vector<ValueObject> listAllTables4Commodities2(Connection con,String fieldTable,Vector<String> commodities) throws Exception{
    Vector v=new Vector();
    // Uses the same lookup as listAllTables4Commodities, but keeps each table paired with the
    // commodity it was found under: the key is the commodity and the value is the table name.
    PreparedStatement ps=con.prepareStatement("select * from asset_master WHERE commodity_fieldoriginal=(select top 1 commodity_fieldoriginal from asset_master  WHERE commodity_field=?) AND commodity=?");
    for(String commodity:commodities){
      ps.setString(1,fieldTable);
      ps.setString(2,commodity);
      ResultSet rs=ps.executeQuery();
      while(rs.next()){
        ValueObject vo=new ValueObject();
        vo.setKey(commodity);
        vo.setValue(rs.getString("commodity_field"));
        
        v.add(vo);
      }
      rs.close();
    }
    ps.close();
    return v;
  }
  
  /**
   * give result in map
   */
  
  @Override
  public TreeMap<String,Vector> listAllContractTitles(Connection con,String sql)throws Exception{
    // Groups contract names by table name. The sql argument must be a SELECT that exposes contract
    // and tbl_name columns, such as the UNION built by getListAllContractTitlesJoinQuery.
    TreeMap<String,Vector>  tm=new TreeMap();
     Statement stmt=con.createStatement();
     // SQL Server requires an alias on a derived table in FROM, which is why outertable is there.
     // ORDER BY sorts only by tbl_name, so contracts inside one table's list arrive in no set
     // order.
     ResultSet rs= stmt.executeQuery("Select distinct contract,tbl_name FROM ("+sql+") as outertable ORDER BY tbl_name");
     while(rs.next()){
       String t=rs.getString("tbl_name");
       Vector v;
       // The first row for a table creates its list; later rows for that table append to the same
       // list.
       if(tm.get(t)==null){
         v=new Vector();
         tm.put(t, v);
       }
       else{
         v=tm.get(t);
       }
       v.add(rs.getString("contract"));
     }
     stmt.close();
     rs.close();
     return tm;
  }
  
  
  /**
   * give result in map
   */
  
  @Override
  public TreeMap<String,Vector> listAllContractTitles2(Connection con,String sql)throws Exception{
    // Groups exactly as listAllContractTitles does; the UNION from
    // getListAllContractTitles2JoinQuery suits it as well, since it also exposes tbl_name.
    TreeMap<String,Vector> tm=new TreeMap();
     Statement stmt=con.createStatement();
     ResultSet rs= stmt.executeQuery("Select distinct contract,tbl_name FROM ("+sql+") as outertable ORDER BY tbl_name");
     while(rs.next()){
       String t=rs.getString("tbl_name");
       Vector v;
       if(tm.get(t)==null){
         v=new Vector();
         tm.put(t, v);
       }
       else{
         v=tm.get(t);
       }
       v.add(rs.getString("contract"));
     }
     stmt.close();
     rs.close();
     return tm;
  }
  
  /**
   * give result in vector (all in lowercase)
   */
  @Override
  public List<String> listAllContractTitles2LCase(Connection con,String sql)throws Exception{
    Vector contractsVector=new Vector();
     Statement stmt=con.createStatement();
     // DISTINCT runs before lower-casing, so "ABC" and "abc" both survive and appear twice as
     // "abc".
     ResultSet rs= stmt.executeQuery("Select distinct contract FROM ("+sql+") as outertable");
     while(rs.next()){
        contractsVector.add(rs.getString("contract").toLowerCase());
     }
    stmt.close();
    rs.close();
    return contractsVector;
  }
  
  @Override
  public boolean removeCommodityAndFields(Connection con,String commodity) throws Exception{
    // For each table listed under the commodity, drops the table and then deletes its catalogue
    // row, one statement for each step.
    PreparedStatement ps=con.prepareStatement("SELECT commodity_field FROM  asset_master WHERE commodity=?");
    ps.setString(1,commodity);
    ResultSet rs=ps.executeQuery();
    String sql;
    while(rs.next()){
      String fieldtable=rs.getString("commodity_field");
      Statement stmt=con.createStatement();
      // The table name is bracketed and qualified with the dbo schema.
      sql="DROP TABLE [dbo].["+fieldtable+"]";
      boolean result=stmt.execute(sql);
      stmt.close();
      
      sql="DELETE FROM asset_master WHERE commodity_field='"+fieldtable+"'";
      stmt=con.createStatement();
      result=stmt.execute(sql);
      stmt.close();
    }
    rs.close();
    ps.close();
    // Returns true whenever no exception is thrown, including when the commodity had no tables.
    return true;
  }
  
  @Override
  public Vector getRawData(String sql,Connection con,String tablename,String contract) throws Exception{
    
    // CONVERT style 103 renders cdate as dd/mm/yyyy in cdate1, the text that deleteRawData and
    // updateRawData later parse with dd/MM/yyyy. The sql argument is a further predicate appended
    // after AND, so it must be a non-empty, valid condition. Rows come back newest date first.
    PreparedStatement ps=con.prepareStatement("SELECT CONVERT  ( varchar(40),cdate,103 ) as cdate1,  * FROM  ["+tablename+"] WHERE contract=? AND "+sql+" ORDER BY CDATE DESC");
    
    ps.setString(1,contract);
    ResultSet rs=ps.executeQuery();
    Vector v=new Vector();
    while(rs.next()){
      v.add(new BasicRowProcessor().toMap(rs));
    }
    rs.close();
    ps.close();
    return v;
  } 
  
  /**
   * count records of every field of a commodity for one contract
   */
  @Override
  public List getRecordCount4Contracts(Connection con,String commodity,String contract) throws Exception{
    // builds one count query per field table of the commodity
    String sql="select 'select '+char(39)+char(39)+' as rw,'+char(39)+char(39)+' as field,'+char(39)+char(39) union all select 'UNION ALL select count(*) as rw,'+char(39)+commodity_fieldoriginal+char(39)+' as field,'+char(39)+REPLACE(?,char(39),char(39)+char(39))+char(39)+' from ['+commodity_field+'] where contract='+char(39)+REPLACE(?,char(39),char(39)+char(39))+char(39)+' group by contract ' from asset_master where commodity=?"; 
    // The first branch of this query is a constant header, select '' as rw,'' as field,''. Every
    // asset_master row of the commodity adds a fragment of the form UNION ALL select count(*) ...
    // from [table] where contract='...' group by contract. Joined together, the fragments form one
    // statement. REPLACE doubles each apostrophe, char(39), so the values stay inside the
    // generated literals.
    PreparedStatement stmt=con.prepareStatement(sql);
    // Parameter 1 is the commodity written into the generated text; parameter 2 is the contract;
    // parameter 3 is the commodity that filters asset_master.
    stmt.setString(1,commodity);
    stmt.setString(2,contract);
    stmt.setString(3,commodity);
    ResultSet rs=stmt.executeQuery();
    String q1="";
    while(rs.next()){
      // Each fragment is prefixed with two spaces so that adjacent fragments do not run together.
      q1+="  "+rs.getString(1);
    }
    rs.close();
    stmt.close();
    Vector v=new Vector();
    // The header branch has no FROM, so it returns a row even when the commodity has no tables.
    // Example: for a commodity with two tables where the contract appears only in the first, the
    // result includes a map of empty strings and one map with rw set to that table's count.
    if(!q1.equals("")){
      PreparedStatement ps=con.prepareStatement(q1);
      rs=ps.executeQuery();
      while(rs.next()){
        v.add(new BasicRowProcessor().toMap(rs));
      }
      rs.close();
      ps.close();
    }
    return v;
  }
  
  @Override
  public Map getRawData3(String sql,Connection con,String tablename,String commodity) throws Exception{
    log.debug("commodity:"+commodity+" tablename:"+tablename);
    Map hm=new TreeMap();
    Vector v=new Vector();
    // Reads the data table only when asset_master lists tablename under this commodity; otherwise
    // it returns an empty map.
    PreparedStatement ps=con.prepareStatement("select * from asset_master WHERE commodity=? AND commodity_field=?");
    ps.setString(1,commodity);
    ps.setString(2,tablename);
    ResultSet rs=ps.executeQuery();
    if(rs.next()){
      PreparedStatement ps2=con.prepareStatement("SELECT CONVERT  ( varchar(40),cdate,103 ) as cdate1,  * FROM  ["+tablename+"] WHERE contract=? AND "+sql+" ORDER BY CDATE DESC");
      // The contract placeholder is bound to the commodity argument.
      ps2.setString(1,commodity);
      ResultSet rs2=ps2.executeQuery();
      while(rs2.next()){
        v.add(new BasicRowProcessor().toMap(rs2));
      }
      rs2.close();
      ps2.close();
      // On a match the map holds two keys: "tablename" and "data", a Vector of row maps.
      hm.put("tablename", tablename);
      hm.put("data", v);
    }
    
    rs.close();
    ps.close();
    
    return hm;
  }
  
  @Override
  public Map getRawData2Contract(String sql,Connection con,String fieldoriginal,String contract,String commodity) throws Exception{
    log.debug("commodity:"+commodity+" fieldanme:"+fieldoriginal);
    Map hm=new TreeMap();
    Vector v=new Vector();
    // Resolves the data table from the commodity and the original field name, using the first
    // matching catalogue row.
    PreparedStatement ps=con.prepareStatement("select * from asset_master WHERE commodity=? AND commodity_fieldoriginal=?");
    ps.setString(1,commodity);
    ps.setString(2,fieldoriginal);
    ResultSet rs=ps.executeQuery();
    if(rs.next()){
      String tablename=rs.getString("commodity_field");
      PreparedStatement ps2=con.prepareStatement("SELECT CONVERT  ( varchar(40),cdate,103 ) as cdate1,  * FROM  ["+tablename+"] WHERE contract=? AND "+sql+" ORDER BY CDATE DESC");
      log.debug("query:"+"SELECT CONVERT  ( varchar(40),cdate,103 ) as cdate1,  * FROM  ["+tablename+"] WHERE contract=? AND "+sql+" ORDER BY CDATE DESC");
      ps2.setString(1,contract);
      ResultSet rs2=ps2.executeQuery();
      while(rs2.next()){
        v.add(new BasicRowProcessor().toMap(rs2));
      }
      rs2.close();
      ps2.close();
      hm.put("tablename", tablename);
      hm.put("data", v);
    }
    
    rs.close();
    ps.close();
    
    return hm;
  }
  
  @Override
  public void deleteRawData(Connection con,String tablename,Map<String,String> row)throws Exception{
    // The row must carry cdate1 in dd/MM/yyyy, as getRawData produces it, together with the
    // contract; every row with that date and contract is deleted. Any other date format makes
    // parse throw ParseException.
    PreparedStatement ps=con.prepareStatement("DELETE FROM ["+tablename+"] WHERE cdate=? AND contract=?");
    SimpleDateFormat sdf=new SimpleDateFormat("dd/MM/yyyy");
    ps.setDate(1, new Date(sdf.parse(row.get("cdate1")).getTime()));
    ps.setString(2, row.get("contract"));
    ps.executeUpdate();
    ps.close();
  }
  
  @Override
  public void updateRawData(Connection con,String tablename,Map<String,String> existingData,Map<String,String> updatedData)throws Exception{
    // Updates the val column by default, and switches to sval when either map carries an sval. The
    // updated map takes precedence over the existing one.
    String sql="UPDATE ["+tablename+"] SET cdate=?, contract=?,val=? WHERE cdate=? AND contract=?",sval=null;
    if(updatedData.get("sval")!=null){
      sval=updatedData.get("sval");
    }
    else if(existingData.get("sval")!=null){
      sval=existingData.get("sval");
    }
    
    if(sval!=null)
    sql="UPDATE ["+tablename+"] SET cdate=?, contract=?,sval=? WHERE cdate=? AND contract=?";
    PreparedStatement ps=con.prepareStatement(sql);
    SimpleDateFormat sdf=new SimpleDateFormat("dd/MM/yyyy");
    Date cdate;
    // The new date comes from updatedData when it is present and otherwise from existingData.
    if(updatedData.get("cdate1")!=null){
      cdate=new Date(sdf.parse(updatedData.get("cdate1")).getTime());
    }
    else{
      cdate=new Date(sdf.parse(existingData.get("cdate1")).getTime());
    }
    
    // A numeric value is bound when updatedData has val, or when no sval exists and the existing
    // val is parsed instead. Example: existing {cdate1 D, contract X, val "1.5"} with updated {val
    // "2"} sets val to 2.0 while keeping date D and contract X.
    Double val=0D;
    boolean isNum=false;
    if(updatedData.get("val")!=null){
      val=Double.parseDouble(updatedData.get("val"));
      isNum=true;
    }
    else if(sval==null){
       val=Double.parseDouble(existingData.get("val"));
       isNum=true;
    }
    
    // The WHERE clause uses the old date and contract, so the row is still found when the update
    // changes either of them.
    Date cdate1=new Date(sdf.parse(existingData.get("cdate1")).getTime());   
    
    ps.setDate(1, cdate);
    ps.setString(2, updatedData.get("contract")!=null?updatedData.get("contract"):existingData.get("contract"));
    if(isNum){
      ps.setDouble(3,val);
    }
    else if(sval!=null){
      ps.setString(3, sval);
    }
    ps.setDate(4, cdate1);
    ps.setString(5, existingData.get("contract"));
    
    ps.executeUpdate();
    ps.close();
  } 

  @Override
  public boolean removeFieldTable(Connection con,String field) throws Exception{
    // The catalogue row is deleted first, then the table is dropped; the method returns true
    // unless an exception is thrown.
    String sql="DELETE FROM asset_master WHERE commodity_field=?";
    PreparedStatement ps=con.prepareStatement(sql);
    ps.setString(1,field);
    boolean result=ps.execute();
    
    Statement stmt=con.createStatement();
    sql="DROP TABLE [dbo].["+field+"]";
    result=stmt.execute(sql);
    stmt.close();
    ps.close();
    return true;
    
  }


  @Override
  public boolean renameFieldTable(Connection con,String field,String newName) throws Exception{
    PreparedStatement ps=con.prepareStatement("SELECT * FROM asset_master WHERE commodity_field=?");
    ps.setString(1,field);
    ResultSet rs=ps.executeQuery();
    String newFieldname=null;
    if(rs.next()){
      String ccom=rs.getString("commodity");
      // The new table name is resolvedColName(commodity), then "_", then resolvedColName(newName).
      // It is computed only when the field exists in the catalogue.
      newFieldname=HistoricalMarketData.resolvedColName(ccom)+"_"+HistoricalMarketData.resolvedColName(newName);
    }
    if(newFieldname!=null){
      Statement stmt=con.createStatement();
      // sp_rename renames the table first; then the catalogue row is updated with the new original
      // name and table name. When the field is not catalogued, nothing changes and the method
      // returns false.
      stmt.executeUpdate("sp_rename '"+field+"','"+newFieldname+"'");
      stmt.close();
      ps=con.prepareStatement("UPDATE asset_master SET commodity_fieldoriginal=?,commodity_field=?  WHERE commodity_field=?");
      ps.setString(1, newName);
      ps.setString(2, newFieldname);
      ps.setString(3, field);
      ps.executeUpdate();
      ps.close();
      return true;
    }
    return false;
  }  
  /**
   * list field tables of a commodity with their record counts
   */
  @Override
  public List listFieldTables4Admin(Connection con,String commodity) throws Exception{
    PreparedStatement ps=con.prepareStatement("Select commodity_field,commodity_fieldoriginal from asset_master WHERE commodity=?");
    ps.setString(1,commodity);
    ResultSet rs=ps.executeQuery();
    String sql="";
    // c counts the tables found. It places UNION ALL only between branches and lets the count
    // query be skipped when there are none. For tables T1 and T2 the result is SELECT count(*) ...
    // FROM T1 UNION ALL SELECT count(*) ... FROM T2.
    int c=0;
    while(rs.next()){
      if(c>0)
        sql+=" UNION ALL ";
      c++;
      // The table name and title are embedded as literals, so each count row carries its own
      // labels.
      sql+="SELECT count(*) as recs,'"+rs.getString("commodity_field")+"' as tabl,'"+rs.getString("commodity_fieldoriginal")+"' as title FROM "+rs.getString("commodity_field");
    }
    ps.close();
    rs.close();
    Vector v=new Vector();
    if(c>0){
      Statement stmt=con.createStatement();
      rs=stmt.executeQuery(sql);
      while(rs.next()){
        // Each output map holds total, ftable, fname and the commodity that was passed in.
        TreeMap<String,Object> tm=new TreeMap();
        tm.put("total", rs.getObject("recs"));
        tm.put("ftable", rs.getObject("tabl"));
        tm.put("fname", rs.getObject("title"));
        tm.put("commodity", commodity);
        v.add(tm);
      }
      stmt.close();
      rs.close();
    }
    return v;
  }
  
  /**
   * find associated asset
   */
  @Override
  public List listFieldTables(Connection con,String commodity) throws Exception{
    Statement stmt=con.createStatement();
    ResultSet rs= stmt.executeQuery("select * from sysobjects where id = object_id('asset_master') and OBJECTPROPERTY(id, 'IsUserTable') = 1");
    Vector v=new Vector();
    if(rs.next()){
      // Returns one map per catalogue row of the commodity, with keys fieldname and fieldtable;
      // the result is empty when asset_master does not exist.
      PreparedStatement ps=con.prepareStatement("Select * from asset_master where commodity=?");
      ps.setString(1,commodity);
      rs=ps.executeQuery();
      while(rs.next()){
        TreeMap tm=new TreeMap();
        tm.put("fieldname",rs.getString("commodity_fieldoriginal"));
        tm.put("fieldtable",rs.getString("commodity_field"));
        v.add(tm);
      }
      ps.close();
      rs.close();
    }
    rs.close();
    stmt.close();
    return v;
  }
  /**
   * get all fields
   */
  @Override
  public List listAllUniqueFields(Connection con) throws Exception{
    Statement stmt=con.createStatement();
    ResultSet rs= stmt.executeQuery("select * from sysobjects where id = object_id('asset_master') and OBJECTPROPERTY(id, 'IsUserTable') = 1");
    Vector v=new Vector();
    if(rs.next()){
      Statement stmt2=con.createStatement();
      // Returns one row per original field name, and picks the alphabetically greatest table name
      // (MAX) as its representative fieldtable.
      ResultSet rs2=stmt2.executeQuery("select commodity_fieldoriginal,MAX(commodity),MAX(commodity_field) as commodity_field1 from asset_master group by commodity_fieldoriginal");
      while(rs2.next()){
        TreeMap tm=new TreeMap();
        tm.put("fieldname",rs2.getString("commodity_fieldoriginal"));
        tm.put("fieldtable",rs2.getString("commodity_field1"));
        v.add(tm);
      }
      stmt2.close();
      rs2.close();
    }
    rs.close();
    stmt.close();
    return v;
  }
  
  
  @Override
  public List listAllUniqueFields(Connection con,String commodity) throws Exception{
    Vector v=new Vector();
    // The row count rw is the largest sysindexes rows value among the table's indexes. The WHERE
    // on b.commodity keeps only tables catalogued under the requested commodity.
    PreparedStatement ps=con.prepareStatement("SELECT a.rw,commodity_field as fieldtable,b.commodity_fieldoriginal from (SELECT  [TableName] = so.name, [rw] = MAX(si.rows) FROM  sysobjects so,  sysindexes si WHERE  so.xtype = 'U'  AND  si.id = OBJECT_ID(so.name) " +
            " GROUP BY  so.name ) as a left outer join asset_master b on a.TableName=b.commodity_field where b.commodity=?");
    ps.setString(1,commodity);
    ResultSet rs=ps.executeQuery();
    while(rs.next()){
      Map hm=new BasicRowProcessor().toMap(rs);
      
      // Copies the original name under the key fieldname, next to the column keys that toMap
      // already produced.
      hm.put("fieldname",rs.getString("commodity_fieldoriginal"));
      v.add(hm);
    }
    rs.close();
    return v;
  }
  
  @Override
  public void deleteContracts(Connection con,String field,String fieldcontract) throws Exception{
    // Deletes every row of that contract in the given table.
    PreparedStatement ps=con.prepareStatement("delete  from  ["+field+"]  WHERE  contract=?");
    ps.setString(1, fieldcontract);
    ps.executeUpdate();
    ps.close();
  }
  
  @Override
  public Vector getUniqueContracts(Connection con,String field) throws Exception{
     // For each contract, computes the row count and the first and last cdate; the contracts with
     // the most recent data come first.
     PreparedStatement ps=con.prepareStatement("select * from (select contract,count(*) recs,min(cdate) as first,max(cdate) as last  from   ["+field+"] group by contract) as outtable order by last desc");
     ResultSet rs=ps.executeQuery();
     Vector v=new Vector();
     while(rs.next()){
      Map hm=new BasicRowProcessor().toMap(rs);
      java.util.Date d1=(java.util.Date)hm.get("first");
      java.util.Date d2=(java.util.Date)hm.get("last");
      // Adds a "dd MMM yyyy - dd MMM yyyy" range only when both dates are non-null; the casts rely
      // on the driver returning a java.util.Date subtype.
      if(d1!=null&&d2!=null)
      hm.put("dates", (new SimpleDateFormat("dd MMM yyyy")).format(d1)+" - "+(new SimpleDateFormat("dd MMM yyyy")).format(d2));
      v.add(hm);
    }
    rs.close();
    ps.close();
    return v;
  }
  
  @Override
  public Map listAllCommoditiesAndFields(Connection con)throws Exception{
    // Maps each commodity to a Vector of ValueObjects: the key is the table name and the value is
    // the original field name. The TreeMap keeps commodities sorted.
    Map comVector=new TreeMap();
    Statement stmt=con.createStatement();
    ResultSet rs= stmt.executeQuery("select * from sysobjects where id = object_id('asset_master') and OBJECTPROPERTY(id, 'IsUserTable') = 1");
    if(rs.next()){
      rs=con.createStatement().executeQuery("select * from asset_master order by commodity");
      while(rs.next()){
        String c=rs.getString("commodity");
        Vector vv;
        if(comVector.get(c)==null){
          vv=new Vector();
          comVector.put(c, vv);
        }
        else{
          vv=(Vector)comVector.get(c);
        }
        ValueObject vo=new ValueObject();
        vo.setKey(rs.getString("commodity_field"));
        vo.setValue(rs.getString("commodity_fieldoriginal"));
        vv.add(vo);
      }
    }
    stmt.close();
    rs.close();
    return comVector;
  }
  
  @Override
  public void LastSyncUpdate(Connection con)throws Exception{
    // Creates asset_sync when it is missing, then appends a row stamped with the server's current
    // time. Each call adds a row, and lastSyncDays and lastSyncDate read the latest one.
    String sql="IF NOT EXISTS (select * from sysobjects where id = object_id('asset_sync') and OBJECTPROPERTY(id, 'IsUserTable') = 1) ";
    sql+="BEGIN ";
    sql+="CREATE TABLE asset_sync ( ";
    sql+="syncdate datetime";
    sql+=") ";
    sql+="END ";
    Statement stmt=con.createStatement();
    boolean r=stmt.execute(sql);
    stmt.close();
    stmt=con.createStatement();
    int i=stmt.executeUpdate("INSERT into asset_sync(syncdate) VALUES(getdate()) ");
    stmt.close();
  }
  
  @Override
  public int lastSyncDays(Connection con,java.util.Date cdate)throws Exception{
    // Stays -1 when asset_sync is missing or empty. Otherwise it is the number of days from the
    // latest sync to cdate, counted by daysBetween.
    int days=-1;
    Statement stmt=con.createStatement();
    ResultSet rs= stmt.executeQuery("select * from sysobjects where id = object_id('asset_sync') and OBJECTPROPERTY(id, 'IsUserTable') = 1 ");
    if(rs.next()){
      rs=con.createStatement().executeQuery("select top 1 syncdate from asset_sync ORDER BY syncdate DESC");
      if(rs.next()){
        Date c=rs.getDate("syncdate");
        Calendar cal1=Calendar.getInstance();
        cal1.setTime(cdate);
        Calendar cal2=Calendar.getInstance();
        cal2.setTime(c);
        days=daysBetween(cal2,cal1);
      }
      
    }
    rs.close();
    stmt.close();
    return days;
  }
  
  /**
   * get last sync update
   */
  @Override
  public java.util.Date lastSyncDate(Connection con)throws Exception{
    java.util.Date syncDate=null;
    Statement stmt=con.createStatement();
    ResultSet rs= stmt.executeQuery("select * from sysobjects where id = object_id('asset_sync') and OBJECTPROPERTY(id, 'IsUserTable') = 1 ");
    if(rs.next()){
      rs=con.createStatement().executeQuery("select top 1 syncdate from asset_sync ORDER BY syncdate DESC");
      if(rs.next()){
        // Parses the driver's text form of syncdate with this pattern; any other text form makes
        // parse throw ParseException.
        SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        syncDate=sdf.parse(rs.getString("syncdate"));
      }
    }
    rs.close();
    stmt.close();
    return syncDate;
  }
  private int daysBetween(Calendar earlier,   
                                   Calendar later) {
     // Steps a copy of earlier forward one day at a time while it is still before later, so
     // partial days round up. Example: earlier at day 1 00:00 and later at day 3 12:00 gives 3;
     // later at day 3 00:00 gives 2; a later that is not after earlier gives 0.
     Calendar cal=(Calendar)earlier.clone();
     int i; 
     for( i=0 ;cal.before(later); i++ ){
       cal.add(Calendar.DATE, +1);
     }
     return i;
   }
  
  
  @Override
  public TreeMap dailyStrategyData(Connection con,String date,String contract,String fieldnames)throws Exception{
      
      // fieldnames is split on "|", and each token gets its own ? placeholder. "A|B" becomes WHERE
      // commodity_fieldoriginal IN (?,?); with no tokens, every catalogued table is used.
      StringTokenizer st=new StringTokenizer(fieldnames,"|");
      String fields1="";
      List<String> fieldList=new ArrayList<String>();
      while(st.hasMoreTokens()){
        String token=st.nextToken();
        fields1+=(fields1.equals("")?"?":",?");
        fieldList.add(token);
      }
      if(!fields1.equals(""))
      fields1=" WHERE commodity_fieldoriginal IN ("+fields1+") ";
      log.debug("fields1:"+fields1);
    // without a date the latest value of every field table is taken
    String cond="select 'select top 1 contract,val,sval,'+CHAR(39)+commodity+CHAR(39)+' as commodity,'+CHAR(39)+commodity_fieldoriginal+CHAR(39)+' as fieldname from '+commodity_field+' WHERE cdate=(select max(cdate) from '+commodity_field+') AND contract='+CHAR(39)+REPLACE(?,CHAR(39),CHAR(39)+CHAR(39))+CHAR(39)+' union ' as q from asset_master "+fields1;
      // With a date, each table's row for exactly that cdate and contract is selected; the date
      // string is compared with cdate through SQL Server's implicit conversion.
      if(date!=null)
      cond="select 'select contract,val,sval,'+CHAR(39)+commodity+CHAR(39)+' as commodity,'+CHAR(39)+commodity_fieldoriginal+CHAR(39)+' as fieldname from '+commodity_field+' WHERE cdate='+CHAR(39)+REPLACE(?,CHAR(39),CHAR(39)+CHAR(39))+CHAR(39)+' AND contract='+CHAR(39)+REPLACE(?,CHAR(39),CHAR(39)+CHAR(39))+CHAR(39)+' union ' as q from asset_master "+fields1;
      log.debug(cond);
      PreparedStatement condStmt=con.prepareStatement(cond);
      // Placeholders are bound in their textual order: the date (if any), then the contract, both
      // inside the generated select text, and then the field names of the IN list.
      int idx=1;
      if(date!=null)
        condStmt.setString(idx++,date);
      condStmt.setString(idx++,contract);
      for(String f:fieldList){
        condStmt.setString(idx++,f);
      }
      ResultSet rs=condStmt.executeQuery();
      String qr="";
      while(rs.next()){
        // Every generated fragment ends in " union ", which leaves a trailing union once they are
        // joined.
        qr+=rs.getString("q");
      }
      if(!qr.equals("")){
        // The row of five nulls closes the trailing union, and the commodity IS NOT NULL test
        // removes it again. Plain UNION also drops duplicate rows.
        qr="select * from ("+qr+" select null,null,null,null,null) as t  where commodity is not null order by contract,commodity";
      }
      rs.close();
      condStmt.close();
      Statement stmt;
      System.out.println("UtilDB.dailyStrategyData():qr:"+qr);
      TreeMap<String,TreeMap> tm1=new TreeMap();
      if(!qr.equals("")){
        stmt=con.createStatement();
        rs=stmt.executeQuery(qr);
        while(rs.next()){
          String fieldoriginal=rs.getString("fieldname");
          // The result maps fieldname to a map keyed "commodity|contract", holding sval when it is
          // non-null and otherwise val as a double. Example: field "Close", commodity "G",
          // contract "X", val 12.5 gives {"Close": {"G|X": 12.5}}; a later row with the same keys
          // overwrites the earlier one.
          String f1=rs.getString("commodity")+"|"+rs.getString("contract");
          TreeMap tm;
          if(tm1.get(fieldoriginal)!=null){
            tm=tm1.get(fieldoriginal);
          }
          else{
            tm=new TreeMap();
            tm1.put(fieldoriginal, tm);
          }
          if(rs.getObject("sval")!=null)
            tm.put(f1, rs.getObject("sval"));
          else
            tm.put(f1, rs.getDouble("val"));
        }
        stmt.close();
        rs.close();
      }
      return tm1;
      
  }
  
  /**
   * list all saved charts
   */   
  @Override
  public TreeMap listSavedChart(Connection con)throws Exception{
    // Maps each chart id to its name; the map is empty when saved_charts does not exist.
    TreeMap tm=new TreeMap();
    Statement stmt=con.createStatement();
    ResultSet rs= stmt.executeQuery("select * from sysobjects where id = object_id('saved_charts') and OBJECTPROPERTY(id, 'IsUserTable') = 1");
    if(rs.next()){
      Statement stmt1=con.createStatement();
      rs=stmt1.executeQuery("select id,chartname from saved_charts");
      while(rs.next()){
        tm.put(rs.getInt("id"),rs.getString("chartname"));
      }
      stmt1.close();
      rs.close();
    }
    stmt.close();
    rs.close();
    return tm;
  }
  @Override
  public void deleteSavedChart(Connection con,int id)throws Exception{
    PreparedStatement ps=con.prepareStatement("DELETE FROM saved_charts WHERE id=?");
    ps.setInt(1, id);
    ps.executeUpdate();
    ps.close();
  }
  @Override
  public Map getSavedChartItem(Connection con,int id)throws Exception{
    // Returns null when no chart has this id; otherwise it returns the stored columns except id.
    PreparedStatement ps=con.prepareStatement("SELECT * FROM saved_charts WHERE id=?");
    ps.setInt(1, id);
    ResultSet rs=ps.executeQuery();
    TreeMap tm=null;
    if(rs.next()){
      tm=new TreeMap();
      tm.put("chartname",rs.getString("chartname"));
      tm.put("datestring", rs.getString("datestring"));
      tm.put("source1", rs.getString("source1"));
      tm.put("security1", rs.getString("security1"));
      tm.put("field1", rs.getString("field1"));
      tm.put("source2", rs.getString("source2"));
      tm.put("security2", rs.getString("security2"));
      tm.put("field2", rs.getString("field2"));
      tm.put("commodity1", rs.getString("commodity1"));
      tm.put("commodity2", rs.getString("commodity2"));
      
    }
    rs.close();
    ps.close();
    return tm;
  }
  @Override
  public void savedChart(Connection con,Map chartdata)throws Exception{
    // Creates saved_charts with an IDENTITY id when the table is missing, so the database assigns
    // the id of each inserted chart.
    String sql="IF NOT EXISTS (select * from sysobjects where id = object_id('saved_charts') and OBJECTPROPERTY(id, 'IsUserTable') = 1) ";
    sql+="BEGIN ";
    sql+="CREATE TABLE saved_charts ( ";
    sql+="id int IDENTITY, chartname varchar(250),datestring  varchar(250),source1 varchar(50),security1 text,field1 varchar(250),source2 varchar(50),security2 text,field2 varchar(250),commodity1 varchar(250), commodity2 varchar(250)";
    sql+=") ";
    sql+="END ";
    Statement stmt=con.createStatement();
    boolean r=stmt.execute(sql);
    stmt.close();
    PreparedStatement ps=con.prepareStatement("INSERT INTO saved_charts(chartname,datestring,source1,security1,field1,source2,security2,field2,commodity1,commodity2) VALUES(?,?,?,?,?,?,?,?,?,?)");
    // Each value is cast to String, so a non-String entry throws ClassCastException; an absent key
    // binds NULL.
    ps.setString(1, (String) chartdata.get("chartname"));
    ps.setString(2, (String) chartdata.get("datestring"));
    ps.setString(3, (String) chartdata.get("source1"));
    ps.setString(4, (String) chartdata.get("security1"));
    ps.setString(5, (String) chartdata.get("field1"));
    ps.setString(6, (String) chartdata.get("source2"));
    ps.setString(7, (String) chartdata.get("security2"));
    ps.setString(8, (String) chartdata.get("field2"));
    ps.setString(9, (String) chartdata.get("commodity1"));
    ps.setString(10, (String) chartdata.get("commodity2"));
    ps.executeUpdate();
    ps.close();
  }
  
    @Override
    public ArrayList showOldConnections(int minutes,String hostName)throws Exception{
      ArrayList spids=new ArrayList();
      // Uses connection() from the parent class rather than a caller's connection. It lists SPIDs
      // of sessions from hostName whose last batch is older than the given minutes; for minutes =
      // 30 the test is last_batch < now minus 30 minutes.
      PreparedStatement ps=connection().prepareStatement("SELECT SPID FROM MASTER.DBO.SYSPROCESSES WHERE  DBID != 0 AND HOSTNAME = ? and last_batch<dateadd(minute,?,getdate())  ");
      ps.setString(1, hostName);
      ps.setInt(2, -minutes);
      ResultSet rs=ps.executeQuery();
      while(rs.next()){
        spids.add(rs.getInt("SPID"));
      }
      return spids;
    }
    @Override
    public void killConnections(List<Integer> spids)throws Exception{
      Statement stmt=connection().createStatement();
      for(Integer i:spids){
        // Issues one KILL per SPID on a shared statement; an exception stops the loop at the
        // failing SPID.
        stmt.executeUpdate("kill "+i);
      }
      stmt.close();
    }
    
    
    
    
    
    public String getListAllContractTitlesJoinQuery(List<String> tableNames,String condition){
      String query="";
      int i=0;
      for(String tname:tableNames){
        if(i>0){
          query+="\n UNION ALL ";
        }
        // Each branch adds a literal tbl_name column and repeats the same WHERE condition.
        // Example: tables T1 and T2 with condition x give select *,'T1' as tbl_name FROM T1 WHERE
        // x UNION ALL select *,'T2' ... WHERE x. Because the branches use select *, the tables
        // need matching column layouts.
        query+=" select *,'"+tname+"' as tbl_name FROM "+tname+" "+(condition!=null&&!condition.equals("")?"  WHERE "+condition+" ":"");
        i++;
      }

      return query;
    }
    
    public String getListAllContractTitles2JoinQuery(Vector<ValueObject> tableNames,String condition){
      String query="";
      int i=0;
      for(ValueObject tname:tableNames){
        if(i>0){
          query+="\n UNION ALL ";
        }
        // Adds a securities column that joins contract and table name with a dot; contract C in
        // table T1 gives "C.T1".
        query+=" select *,'"+tname.getValue()+"' as tbl_name,contract+'."+tname.getValue()+"' as securities FROM "+tname.getValue()+(condition!=null&&!condition.equals("")?"  WHERE "+condition+" ":"");
        i++;
      }

      return query;
    }
    
    private static String quoteLiteral(String s){
      // Doubles each apostrophe so the value stays inside a SQL string literal; null passes
      // through as null.
      return s==null?null:s.replace("'","''");
    }
    
    /**
     * combine multiple assets
     */
    public String generateMultiSQL2JoinQuery(List<Map> map,String condition,String contract){
      String query="";
      int i=0;
      
      for(Map tname:map){
        if(i>0){
          query+="\n UNION ALL ";
        }
        // Each map needs commodity_field and commodity_fieldoriginal, as asset_master rows have
        // them, and hdr labels each row with its original field name. The contract filter is added
        // only when the condition is non-empty.
        query+=" select cdate,contract,val,sval,'"+tname.get("commodity_fieldoriginal")+"' as hdr FROM "+tname.get("commodity_field")+" "+(condition!=null&&!condition.equals("")?"  WHERE "+condition+" AND contract='"+quoteLiteral(contract)+"' ":"");
        i++;
      }
 
      return query;
    }
}
