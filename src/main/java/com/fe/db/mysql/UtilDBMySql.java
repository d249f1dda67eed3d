/*
 * Reads and maintains a MySQL catalogue table, asset_master, in which each row links a commodity
 * and an original field name to its own data table (commodity_field). The data tables hold rows
 * keyed by cdate and contract, with a numeric val or a text sval. The class also keeps a sync log
 * (asset_sync) and saved chart settings (saved_charts). Many readers first look the table up in
 * information_schema for the schema given by the inherited getDb(), and return an empty result
 * when it is missing. Several methods have MySQL build one query fragment per catalogue row with
 * CONCAT, join the fragments into a UNION, and then bind the parameters once per branch. The
 * caller owns the Connection, and each method closes the statements it opens itself.
 */
package com.fe.db.mysql;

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

public class UtilDBMySql extends com.fe.db.UtilDB {
/**
 * Logs under the base class's category, so this class's debug output appears under the UtilDB
 * logger name.
 */
private Logger log=Logger.getLogger(com.fe.db.UtilDB.class);
 public List listCommodities(Connection conn) throws Exception{
		Statement st=conn.createStatement();		
                ResultSet rs=st.executeQuery("SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = '"+getDb()+"' AND table_name = 'asset_master'");
				Vector v=new Vector();
                // COUNT(*) over information_schema is 0 when asset_master does not exist in the
                // schema. The query on asset_master is then skipped, because it would fail, and an
                // empty list is returned.
                if(rs.next() && rs.getInt(1)>0){
                Statement st2=conn.createStatement();		
                ResultSet rs2=st2.executeQuery("Select distinct commodity from asset_master "  + " ORDER BY commodity");
				while (rs2.next()) {
					v.add(rs2.getString("commodity"));
				}			
                st2.close();
                rs2.close();
                }
               rs.close();
            	st.close();
                return v;
	}
   public List listCommoditiesWithFilter(Connection conn,String filter) throws Exception{
		Statement st=conn.createStatement();		
                ResultSet rs=st.executeQuery("SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = '"+getDb()+"' AND table_name = 'asset_master'");
				Vector v=new Vector();
                if(rs.next() && rs.getInt(1)>0){
                Statement st2=conn.createStatement();		
                // The filter text goes straight into the IN list and is compared with the first
                // character of each commodity. A value like 'A','B' returns the commodities that
                // start with A or B. Unlike listCommoditiesFirstLetters, the character is not
                // upper-cased here.
                ResultSet rs2=st2.executeQuery("Select distinct commodity from asset_master where SUBSTRING(commodity , 1, 1) in ("+filter+") ORDER BY commodity");
				while (rs2.next()) {
					v.add(rs2.getString("commodity"));
				}			
              st2.close();
                rs2.close();
                }
                
            rs.close();
            st.close();
                return v;
	}
   public List listCommoditiesFirstLetters(Connection conn) throws Exception{
		Statement st=conn.createStatement();		
                ResultSet rs=st.executeQuery("SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = '"+getDb()+"' AND table_name = 'asset_master'");
				Vector v=new Vector();
                if(rs.next() && rs.getInt(1)>0){
                Statement st2=conn.createStatement();		
                // Upper-casing before DISTINCT folds names with the same first letter into one
                // entry, so "gas" and "Gold" both yield a single "G". The result is sorted
                // alphabetically.
                ResultSet rs2=st2.executeQuery("select distinct(SUBSTRING(UPPER(commodity) , 1, 1)) as l "  + " from asset_master ORDER BY l");
				while (rs2.next()) {
					v.add(rs2.getString("l"));
				}			
              st2.close();
                rs2.close();
                }
                
            rs.close();
            st.close();
                return v;
	}
   
	public List uniqueFields(Connection conn) throws Exception{
		Vector v=new Vector();
                Statement st=conn.createStatement();		
                ResultSet rs=st.executeQuery("SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = '"+getDb()+"' AND table_name = 'asset_master'");
                if(rs.next() && rs.getInt(1)>0){
                Statement stf=conn.createStatement();		
                // One entry per distinct original field name across all commodities, in the order
                // MySQL returns them. No ORDER BY is applied.
                ResultSet rsf=stf.executeQuery("select distinct commodity_fieldoriginal as field from asset_master ");
                while (rsf.next()) {
                    v.add(rsf.getString("field"));
                }
                stf.close();
                rsf.close();
                }
                st.close();
                rs.close();
                return v;
		
	}
        
        
    public List<Map> listAllTables4Fields(Connection conn,String names,String commodity) throws Exception
    {
	        Vector v=new Vector();
                Statement st2=conn.createStatement();		
                // Both arguments are spliced in as IN-list text, so each must already be a
                // comma-separated list of quoted values such as 'Close','Open'. Each row becomes a
                // map keyed by its column names.
                ResultSet rs2=st2.executeQuery("select * from asset_master where commodity_fieldoriginal IN ("+names+") AND commodity IN ("+ commodity+")");
				while (rs2.next()) {
					v.add(new BasicRowProcessor().toMap(rs2));
				}			
               
		
                st2.close();
                rs2.close();
		return v;
	}      
        
    public List<Map> listAllOrphanedAssets(Connection conn) throws Exception
    {
	        Vector v=new Vector();
                Statement st2=conn.createStatement();		
                // A catalogue row is returned when its commodity_field names no table in the
                // schema, for example a data table that was dropped while its asset_master row
                // stayed behind.
                ResultSet rs2=st2.executeQuery("select * from asset_master where commodity_field not in(select table_name from information_schema.tables where table_name in (select commodity_field from asset_master) and table_schema = '"+getDb()+"')");
				while (rs2.next()) {
					v.add(new BasicRowProcessor().toMap(rs2));
				}			
                st2.close();
                rs2.close();
		return v;
	}      
            
      public void removeAllOrphanedAssets(Connection conn) throws Exception
    {
                Statement st2=conn.createStatement();		
                // Deletes exactly the rows that listAllOrphanedAssets reports, using the same NOT
                // IN test against information_schema for the current schema.
                st2.executeUpdate("delete from asset_master WHERE commodity_field IN (select commodity_field from asset_master where commodity_field not in(select table_name from information_schema.tables where table_name in (select commodity_field from asset_master) and table_schema = '"+getDb()+"'))");
                st2.close();
                
	}    
	public List<String> listAllTables4Commodities(Connection conn,String field,Vector<String> commodities) throws Exception{
		Vector v=new Vector();
                // The subquery finds the original field name of the given data table (the first
                // match only, because of LIMIT 1). The outer query then finds the tables that
                // share that field name for one commodity. For example, if "gold_close" has the
                // field "Close", the commodities [silver, copper] yield whatever tables are stored
                // for silver/Close and copper/Close.
                PreparedStatement st5=conn.prepareStatement("select * from asset_master WHERE commodity_fieldoriginal=(select commodity_fieldoriginal from asset_master WHERE commodity_field=? LIMIT 1) AND commodity=?");
				// One prepared statement is reused and both parameters are bound again for each
				// commodity. A commodity with no match adds nothing, so the result can be shorter
				// than the input and does not say which commodity each table belongs to.
				for(String co:commodities){
				 st5.setString(1, field);
				 st5.setString(2, co);
				 ResultSet rs5=st5.executeQuery();
				  while (rs5.next()) {
					  	v.add(rs5.getString("commodity_field"));					    	
					}	
                  rs5.close();
				}
                st5.close();
                
		return v;
	}
        
public String getFieldOriginal(Connection conn,String field) throws Exception{
                PreparedStatement ps=conn.prepareStatement("select commodity_fieldoriginal from asset_master WHERE commodity_field=?");
				ResultSet rs5=null;
                ps.setString(1, field);
                rs5=ps.executeQuery();
                String name=null;
                // Returns null when no catalogue row has that table name. When several rows share
                // the name, only the first one read is used.
                if (rs5.next()) {
                        name=rs5.getString("commodity_fieldoriginal");
                              }

                rs5.close();
                ps.close();
                
		return name;
	}

        /**
         * Uses the same lookup as listAllTables4Commodities, but pairs each table with its
         * commodity: the key is the commodity and the value is the data table name.
         */
        public Vector<ValueObject> listAllTables4Commodities2(Connection conn,String field,Vector<String> commodities) throws Exception{
		Vector v=new Vector();
                PreparedStatement st5=conn.prepareStatement("select * from asset_master WHERE commodity_fieldoriginal=(select commodity_fieldoriginal from asset_master  WHERE commodity_field=? LIMIT 1) AND commodity=?");
				for(String co:commodities){
				 st5.setString(1, field);
				 st5.setString(2, co);
				 ResultSet rs5=st5.executeQuery();
				  while (rs5.next()) {
					  	ValueObject vo=new ValueObject();
                        vo.setKey(co);
                        vo.setValue(rs5.getString("commodity_field"));
						v.add(vo);
					}
				   rs5.close();
				}
                st5.close();
                
		return v;
	}
	public TreeMap<String,Vector> listAllContractTitles(Connection conn,String query) throws Exception{
		TreeMap tm=new TreeMap();
                Statement st=conn.createStatement();		
                // The caller's query becomes a derived table and must expose both a contract
                // column and a tbl_name column.
                ResultSet rs=st.executeQuery("Select distinct contract,tbl_name FROM ("+query+") as outertable ORDER BY tbl_name");
				while (rs.next()) {
                   Vector v=null;
                   String field=rs.getString("tbl_name");
                   // Groups contracts under their table name. Rows (t1,c1), (t1,c2), (t2,c1) give
                   // {t1:[c1,c2], t2:[c1]}. The TreeMap keeps the table names sorted.
                   if(tm.get(field)==null){
                       v=new Vector();
                       tm.put(field, v);
                   }else
                       v=(Vector)tm.get(field);
					v.add(rs.getString("contract"));
				}			
                st.close();
                rs.close();
		return tm;
	}
    public TreeMap<String,Vector> listAllContractTitles2(Connection conn,String query) throws Exception{
		TreeMap tm=new TreeMap();
                Statement st=conn.createStatement();		
                ResultSet rs=st.executeQuery("Select distinct contract,tbl_name FROM ("+query+") as outertable ORDER BY tbl_name");
                            // v is declared outside the loop but assigned on every row, so the
                            // grouping is the same as in listAllContractTitles.
                            Vector v=null;
				while (rs.next()) {
                   
                   String field=rs.getString("tbl_name");
                   if(tm.get(field)==null){
                       v=new Vector();
                       tm.put(field, v);
                   }else
                       v=(Vector)tm.get(field);
					v.add(rs.getString("contract"));
				}			
                st.close();
                rs.close();
		return tm;
	}

      public List<String> listAllContractTitles2LCase(Connection conn,String query) throws Exception{
		Vector v=new Vector();
                Statement st=conn.createStatement();		
                ResultSet rs=st.executeQuery("Select distinct contract FROM ("+query+") as outertable");
                             
				while (rs.next()) {
                   
                   
					// toLowerCase is called directly on each value, so every contract returned by
					// the inner query must be non-null.
					v.add(rs.getString("contract").toLowerCase());
				}			
                st.close();
                rs.close();
		return v;
	}
	public boolean removeCommodityAndFields(Connection conn,String comm) throws Exception{
		PreparedStatement ps=conn.prepareStatement("SELECT commodity_field FROM  asset_master WHERE commodity=?");
		ps.setString(1, comm);
		ResultSet rss=ps.executeQuery();
		// Each field table of the commodity is dropped first, and its catalogue row is deleted
		// after. If the delete fails after the drop, the row is left without a table and is then
		// reported by listAllOrphanedAssets.
		while (rss.next()) {
			String tbl=rss.getString("commodity_field");
			Statement del=conn.createStatement();
			del.execute("DROP TABLE  "+tbl+"");
                        del.close();
			PreparedStatement st2=conn.prepareStatement("DELETE FROM asset_master WHERE commodity_field=?");
			st2.setString(1, tbl);
			st2.execute();
                        st2.close();
		}
                rss.close();
                ps.close();
		// Returns true on every path that completes. Any failure surfaces as an exception instead.
		return true;
	}
        public Vector getRawData(String condition,Connection conn,String tbl ,String contract) throws Exception{ 
                	// The condition is rewritten by MySQLDateQueryGen and then spliced into the
                	// WHERE clause as-is.
                	condition=MySQLDateQueryGen.convertFromSQL(condition);
			// cdate1 is the row date as dd/mm/yyyy text, the same form that deleteRawData and
			// updateRawData parse back. Maps from this result can therefore be passed to them
			// directly. Rows come newest first.
			PreparedStatement ps=conn.prepareStatement("SELECT *,DATE_FORMAT(cdate,'%d/%m/%Y') as cdate1 FROM  "+tbl+" WHERE contract=? AND "+condition+" ORDER BY CDATE DESC");
			ps.setString(1, contract);
			ResultSet rss=ps.executeQuery();
			Vector v=new Vector();
			while (rss.next()) {
		    	v.add(new BasicRowProcessor().toMap(rss));
			}
                  rss.close();
                    ps.close();
		return v;	
	}

        // builds one count query per field table of the commodity, then runs their union
        public List getRecordCount4Contracts(Connection conn,String comm ,String contract ) throws Exception{
		// The first select yields a seed fragment with three empty-string columns. Each further
		// row, one per asset_master row of the commodity, is a "UNION ALL select count(*) ... from
		// <table> where contract=? group by contract" fragment. char(39) is a single quote. The ?
		// marks inside the quoted literals are plain text here, so this statement has only the one
		// parameter, commodity=?.
		String sql="select CONCAT('select ',char(39),char(39),' as rw,',char(39),char(39),' as field,',char(39),char(39)) union all select CONCAT('UNION ALL select count(*) as rw,',char(39),commodity_fieldoriginal,char(39),' as field,? from ',commodity_field,' where contract=? group by contract ') from asset_master where commodity=?";
		PreparedStatement st=conn.prepareStatement(sql);
		st.setString(1, comm);
		ResultSet rs2=st.executeQuery();
		String unionSql="";
		// Only the UNION ALL fragments count as branches, since the seed fragment has no
		// placeholders. With two field tables, branches is 2 and parameters 1 to 4 are bound as
		// comm, contract, comm, contract.
		int branches=0;
		while(rs2.next()){
			String part=rs2.getString(1);
			// Fragments are joined in the order they are read, so the seed row must arrive first
			// for the text to start with a plain select.
			unionSql+="  "+part;
			if(part!=null&&part.trim().startsWith("UNION ALL"))
				branches++;
		}
                rs2.close();
                st.close();
		Vector v=new Vector();
                // The seed fragment comes from a select without FROM, so it is always present.
                // With no field tables the query is just the seed, and the result holds only that
                // row of empty strings.
                if(!unionSql.equals("")){	
                    PreparedStatement ps=conn.prepareStatement(unionSql);
			for(int i=0;i<branches;i++){
				ps.setString(2*i+1, comm);
				ps.setString(2*i+2, contract);
			}
			ResultSet rs=ps.executeQuery();
                // A table with no rows for the contract adds no row, because GROUP BY over an
                // empty set yields nothing. The seed row of empty strings is always included in
                // the result.
                while (rs.next()) {
                    v.add(new BasicRowProcessor().toMap(rs));
                }
                rs.close();
                                ps.close();
		}
		return v;
	}
       public Map getRawData2Contract(String condition,Connection conn,String fieldOriginal,String contract ,String comm) throws Exception{
			condition=MySQLDateQueryGen.convertFromSQL(condition);
			log.debug("commodity:"+comm+" fieldanme:"+fieldOriginal);
                        Map resData=new TreeMap();
                        Vector v=new Vector();
                        PreparedStatement ps2=conn.prepareStatement("select * from asset_master WHERE commodity=? AND commodity_fieldoriginal=?");
			ps2.setString(1, comm);
			ps2.setString(2, fieldOriginal);
			ResultSet rs2=ps2.executeQuery();	
			// Only the first catalogue row matching the commodity and original field name is used.
			// When nothing matches, the returned map is empty and has no "tablename" or "data"
			// key.
			if(rs2.next()){
				 	String keyVal=rs2.getString("commodity_field");
			 	
			 	PreparedStatement ps=conn.prepareStatement("SELECT *,DATE_FORMAT(cdate,'%d/%m/%Y') as cdate1 FROM  "+keyVal+" WHERE contract=? AND "+condition+" ORDER BY CDATE DESC");
			 	log.debug("query:SELECT CONVERT  ( varchar(40),cdate,103 ) as cdate1,  * FROM  ["+keyVal+"] WHERE contract=? AND "+condition+" ORDER BY CDATE DESC");
			 	ps.setString(1, contract);
			 	ResultSet rs=ps.executeQuery();
	
			 	while (rs.next()) {
			 	v.add(new BasicRowProcessor().toMap(rs));
			 	}   
                                rs.close();
                            ps.close();
                            resData.put("tablename", keyVal);
                            resData.put("data",v);
			}
                        rs2.close();
                        ps2.close();
                return resData;
	}
	public void deleteRawData(Connection conn,String tablename,Map<String,String> row) throws Exception{
		// Every row with that date and contract is deleted. Both values come from a map shaped
		// like the output of getRawData.
		PreparedStatement ps=conn.prepareStatement("DELETE FROM "+tablename+" WHERE cdate=? AND contract=?");
		
		SimpleDateFormat sdfnoc=new SimpleDateFormat("dd/MM/yyyy");
		// cdate1 must be dd/MM/yyyy text. If it is missing or malformed, an exception is thrown
		// before anything is deleted.
		ps.setDate(1, new Date(sdfnoc.parse(row.get("cdate1")).getTime()));           
		 ps.setString(2, row.get("contract"));
		ps.executeUpdate();
                ps.close();
		}
	
	 
	 public void updateRawData(Connection conn,String tablename,Map<String,String> old,Map<String,String> updated) throws Exception{
		 // The text column sval is written instead of val whenever sval is present in the updated
		 // map, or otherwise in the old map.
		 String sql="UPDATE "+tablename+" SET cdate=?, contract=?,val=? WHERE cdate=? AND contract=?";
                  String sval=null;
                  if(updated.get("sval")!=null)
                        sval=updated.get("sval");
                else if(old.get("sval")!=null)
                        sval=old.get("sval");
                        // This check runs after both branches above, not only after the old-map
                        // branch.
                        if(sval!=null)
                            sql="UPDATE "+tablename+" SET cdate=?, contract=?,sval=? WHERE cdate=? AND contract=?";
                            
		PreparedStatement ps=conn.prepareStatement(sql);
		SimpleDateFormat sdfnoc=new SimpleDateFormat("dd/MM/yyyy");
		
		// Each SET value prefers the updated map and falls back to the old one. The WHERE clause
		// always uses the old date and contract. Example: old {cdate1, contract:"C1", val:"10"}
		// and updated {val:"12.5"} sets val=12.5 on the row keyed by the old date and C1.
		Date newcdate=null;
                if(updated.get("cdate1")!=null)
                    newcdate=new Date(sdfnoc.parse(updated.get("cdate1")).getTime());
                else
                    newcdate=new Date(sdfnoc.parse(old.get("cdate1")).getTime());
		// newvalue stays 0 when sval is used, because only the sval string is bound in that case.
		double newvalue=0d;
                if(updated.get("val")!=null)
                    newvalue=Double.parseDouble(updated.get("val"));
                else if(sval==null)
                    newvalue=Double.parseDouble(old.get("val"));
                    
                Date oldcdate=new Date(sdfnoc.parse(old.get("cdate1")).getTime());
		ps.setDate(1, newcdate);
		ps.setString(2,updated.get("contract")!=null? updated.get("contract"):old.get("contract"));
                if(sval==null)
                    ps.setDouble(3, newvalue);
                else if(sval!=null)
                    ps.setString(3, sval);
		ps.setDate(4, oldcdate);
		ps.setString(5, old.get("contract"));
                
                ps.executeUpdate();
                ps.close();
		}
	 
public boolean removeFieldTable(Connection conn,String field) throws Exception{
		// The catalogue row is deleted before the table is dropped.
		PreparedStatement st2=conn.prepareStatement("DELETE FROM asset_master WHERE commodity_field=?");
		st2.setString(1, field);
		st2.execute();
		Statement del=conn.createStatement();
		// The name is wrapped in backquotes, with each backquote inside it doubled, so "a`b"
		// becomes `a``b` and is read as one identifier.
		del.execute("DROP TABLE `"+field.replace("`","``")+"`");
                del.close();
		st2.close();
                return true;
	}
        

        
public boolean renameFieldTable(Connection conn,String field,String newFieldName) throws Exception{
		PreparedStatement ps=conn.prepareStatement("SELECT * FROM asset_master WHERE commodity_field=?");		
		ps.setString(1, field);
                ResultSet rs=ps.executeQuery();
                String newMasterName=null;
                // Returns false, with nothing changed, when the table is not in the catalogue.
                // Otherwise the new name is built from the row's commodity and the new field name
                // via HistoricalMarketData.resolvedColName, joined by an underscore.
                if(rs.next()){
                    String commodity=rs.getString("commodity");
					
					newMasterName=HistoricalMarketData.resolvedColName(commodity)+"_"+HistoricalMarketData.resolvedColName(newFieldName);
				}
                if(newMasterName!=null){
                    
                Statement st=conn.createStatement();
		// The table is renamed before the catalogue update. If the update then fails, the
		// catalogue still names the old table, and that row becomes an orphan.
		st.executeUpdate("RENAME TABLE "+field+" TO "+newMasterName);
		st.close();
                
		PreparedStatement update=conn.prepareStatement("UPDATE asset_master SET commodity_fieldoriginal=?,commodity_field=?  WHERE commodity_field=?");
		update.setString(1,newFieldName);
                update.setString(2,newMasterName);
                update.setString(3, field);
		update.executeUpdate();
                update.close();
		
                return true;
                }else
                return false;
	}

public List listFieldTables4Admin(Connection conn,String comm) throws Exception{
		PreparedStatement st2=conn.prepareStatement("Select commodity_field,commodity_fieldoriginal from asset_master WHERE commodity=?");
		st2.setString(1, comm);
		ResultSet rs2=st2.executeQuery();
		String qr="";
                int idx=0;
		// idx counts the tables and also decides whether a separator is needed. Two tables give
		// "SELECT count(*) ... FROM t1 UNION ALL SELECT count(*) ... FROM t2", with each table
		// name and field name carried as string literals.
		while(rs2.next()){
                    if(idx>0)
			qr+=" UNION ALL ";
                    idx++;
			qr+="SELECT count(*) as recs,'"+rs2.getString("commodity_field")+"' as tabl,'"+rs2.getString("commodity_fieldoriginal")+"' as title FROM "+rs2.getString("commodity_field")+"";
		}
                st2.close();
		rs2.close();
		Vector v=new Vector();
		// With no field tables, no query is run and the list is empty.
		if(idx>0){
			Statement st=conn.createStatement();
			ResultSet rs=st.executeQuery(qr);
			while (rs.next()) {
				// Each map has total (row count), ftable (table name), fname (original field name)
				// and commodity.
				Map m=new TreeMap();
				m.put("total", rs.getObject("recs"));
				m.put("ftable", rs.getObject("tabl"));
				m.put("fname", rs.getObject("title"));
				m.put("commodity", comm);
				v.add(m);
			}
                        st.close();
                   		rs.close();
		}
		return v;
	}
		
public List listFieldTables(Connection conn,String comm) throws Exception{
		Statement st=conn.createStatement();
		// The catalogue is only read when information_schema lists it in the current schema.
		// Otherwise the list is empty.
		ResultSet rs=st.executeQuery("select table_name from information_schema.tables where table_name='asset_master' and table_schema = '"+getDb()+"'");
		Vector v=new Vector();
		if(rs.next()){
			PreparedStatement st2=conn.prepareStatement("Select * from asset_master where commodity=?");
			st2.setString(1, comm);
			ResultSet rs2=st2.executeQuery();
			while (rs2.next()) {
				Map m=new TreeMap();
				m.put("fieldname", rs2.getString("commodity_fieldoriginal"));
				m.put("fieldtable", rs2.getString("commodity_field"));
				v.add(m);
				
			}
                        st2.close();
                   		rs2.close();
		}
                rs.close();
                st.close();
		return v;
	}
public List listAllUniqueFields(Connection conn) throws Exception{
                Statement st=conn.createStatement();
		ResultSet rs=st.executeQuery("select table_name from information_schema.tables where table_name='asset_master' and table_schema = '"+getDb()+"'");
		Vector v=new Vector();
		if(rs.next()){
			Statement st2=conn.createStatement();
			// One entry per original field name. The representative table is MAX(commodity_field),
			// the greatest table name among the commodities that share the field.
			ResultSet rs2=st2.executeQuery("select commodity_fieldoriginal,MAX(commodity),MAX(commodity_field) as commodity_field1 from asset_master group by commodity_fieldoriginal");
			while (rs2.next()) {
			Map m=new TreeMap();
				m.put("fieldname", rs2.getString("commodity_fieldoriginal"));
				m.put("fieldtable", rs2.getString("commodity_field1"));
				v.add(m);
			}
                st2.close();
                  		rs2.close();
		}
                rs.close();
                st.close();
		return v;
	}
        public List listAllUniqueFields(Connection conn,String comm) throws Exception{
		return null;
	}
   
    public void deleteContracts(Connection conn,String table,String contract) throws Exception{
        // Removes every row of the given table for that contract.
        PreparedStatement ps=conn.prepareStatement("delete  from  "+table+"  WHERE  contract=?");
		ps.setString(1, contract);
		ps.executeUpdate();
                ps.close();
    }
    public Vector getUniqueContracts(Connection conn,String table) throws Exception{
   
                   // One row per contract, with its row count and first and last dates, ordered so
                   // that the contract with the latest date comes first.
                   PreparedStatement ps=conn.prepareStatement("select * from (select contract,count(*) recs,min(cdate) as first,max(cdate) as last  from   "+table+" group by contract) as outtable order by last desc");
			ResultSet rs=ps.executeQuery();
		 	Vector v=new Vector();
                        Map m=null;
			while (rs.next()) {
		    	m=new BasicRowProcessor().toMap(rs);
					java.util.Date dr=(java.util.Date)m.get("first");
					java.util.Date dr2=(java.util.Date)m.get("last");
                    // The "dates" entry, in the form "dd MMM yyyy - dd MMM yyyy", is added only
                    // when both dates are non-null.
                    if(dr!=null&&dr2!=null)
                        m.put("dates",new SimpleDateFormat("dd MMM yyyy").format(dr)+" - "+new SimpleDateFormat("dd MMM yyyy").format(dr2));
                    v.add(m);
			}
                  rs.close();
                  ps.close();
                  return v;
   
    }           
                
	public Map listAllCommoditiesAndFields(Connection conn)  throws Exception{
		TreeMap h=new TreeMap();
		Statement st=conn.createStatement();
		ResultSet rs=st.executeQuery("select table_name from information_schema.tables where table_name='asset_master' and table_schema = '"+getDb()+"'");
		if(rs.next()){
			ResultSet rs2=conn.createStatement().executeQuery("select * from asset_master order by commodity");
			while (rs2.next()) {
			String comm=rs2.getString("commodity");
			Vector v=null;
                        // Groups catalogue rows by commodity. Each ValueObject holds the data
                        // table as its key and the original field name as its value, and the
                        // TreeMap keeps the commodities sorted.
                        if(h.get(comm)==null){
                            v=new Vector();
                            h.put(comm,v);
                        }else
                            v=(Vector)h.get(comm);
                        ValueObject vo=new ValueObject();
                        vo.setKey(rs2.getString("commodity_field"));
                        vo.setValue(rs2.getString("commodity_fieldoriginal"));
			v.add(vo);
				
			}
		}
                st.close();
                rs.close();
		return h;
	}
        public void LastSyncUpdate(Connection conn) throws Exception{
			// The table is created on first use. Each call appends a new row stamped with NOW(),
			// so readers take the latest row.
			String sqlCreate="CREATE TABLE IF NOT EXISTS asset_sync ( ";
			sqlCreate+="syncdate datetime";                                       
             sqlCreate+=") ";
                   Statement st=conn.createStatement();
			st.execute(sqlCreate);
                        st.close();

			Statement ps=conn.createStatement();
			ps.executeUpdate("INSERT into asset_sync(syncdate) VALUES(NOW()) ");
                        ps.close();
	}
  public int lastSyncDays(Connection conn,java.util.Date d2) throws Exception{
        // Stays -1 when asset_sync does not exist or has no rows. Otherwise it holds the day count
        // from the latest sync to d2, as computed by daysBetween.
        int days=-1; 
        Statement st=conn.createStatement();
		ResultSet rs=st.executeQuery("select table_name from information_schema.tables where table_name = 'asset_sync' and table_schema = '"+getDb()+"'");
		java.sql.Date d1=null;
                if(rs.next()){
                ResultSet rs2=conn.createStatement().executeQuery("select syncdate from asset_sync ORDER BY syncdate DESC LIMIT 1");
					if(rs2.next()){
						d1=rs2.getDate("syncdate");
                                                Calendar c1=Calendar.getInstance();
                                                c1.setTime(d2);
                                                Calendar c2=Calendar.getInstance();
                                                c2.setTime(d1);
						days=daysBetween(c2, c1);
					}
                
                }
            rs.close();
            st.close();
            return days;
    }
  
  public java.util.Date lastSyncDate(Connection conn) throws Exception{
        java.util.Date days=null; 
        Statement st=conn.createStatement();
		ResultSet rs=st.executeQuery("select table_name from information_schema.tables where table_name = 'asset_sync' and table_schema = '"+getDb()+"'");
		String d1=null;
                
                if(rs.next()){
                ResultSet rs2=conn.createStatement().executeQuery("select syncdate from asset_sync ORDER BY syncdate DESC LIMIT 1");
					if(rs2.next()){
						// syncdate is read as text and must match yyyy-MM-dd HH:mm:ss.SSS, or
						// parsing throws. The result is null when there is no table or no row.
						d1=rs2.getString("syncdate");
                                                java.text.DateFormat df=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                                                days=df.parse(d1);
						
					}
                
                }
            rs.close();
            st.close();
            return days;
    }
    /**
     * Steps the earlier date forward one day at a time, so a part-day counts as a whole day. Going
     * from 10:00 one day to 09:00 the next gives 1, and an earlier value equal to or after the
     * later one gives 0. The loop runs once per day of the gap.
     */
    private int daysBetween(java.util.Calendar earlier, java.util.Calendar later) {
        Calendar clone = (Calendar) earlier.clone();
        int days = 0;
        while (clone.before(later)) {
            clone.add(Calendar.DATE, 1);
            days++;
        }
        return days;
    }
        
    // generates one select per field table, unions them and groups the values by field name
    public TreeMap dailyStrategyData(Connection conn,String cdate,String contract,String fields) throws Exception{
        // Tokens are split on "|", and StringTokenizer skips empty tokens. "Close|Open" becomes "
        // WHERE commodity_fieldoriginal IN (?,?) ". Empty input adds no WHERE, so every catalogue
        // row produces a fragment.
        StringTokenizer st=new StringTokenizer(fields,"|");
        String fields1="";
        List<String> fieldNames=new ArrayList<String>();
        while(st.hasMoreTokens()){
            String t=st.nextToken();
            fieldNames.add(t);
            fields1+=fields1.equals("")? "?":",?";
        }
        if(!fields1.equals(""))
            fields1=" WHERE commodity_fieldoriginal IN ("+fields1+") ";
        log.debug("fields1:"+fields1);
        String str="";
        // With a date, each fragment selects that day's rows for the contract and carries two
        // placeholders. Without a date, each fragment takes one row from the table's latest date
        // and carries only the contract placeholder. The parentheses make LIMIT 1 apply to each
        // branch. Every fragment ends in "union", so something must follow the last one.
        if(cdate!=null)
            str="select CONCAT('select contract,val,sval,',CHAR(39),commodity,CHAR(39),' as commodity,',CHAR(39),commodity_fieldoriginal,CHAR(39),' as fieldname from ',commodity_field,' WHERE cdate=? AND contract=? union ') as q from asset_master "+fields1;
        else
            str="select CONCAT('(select contract,val,sval,',CHAR(39),commodity,CHAR(39),' as commodity,',CHAR(39),commodity_fieldoriginal,CHAR(39),' as fieldname from ',commodity_field,' WHERE cdate=(select max(cdate) from ',commodity_field,') AND contract=? LIMIT 1) union ') as q from asset_master "+fields1+"";
        log.debug(str);
        PreparedStatement stat=conn.prepareStatement(str);
        for(int i=0;i<fieldNames.size();i++){
            stat.setString(i+1, fieldNames.get(i));
        }
        
        ResultSet rs=stat.executeQuery();
        String qr="";
        // branches equals the number of catalogue rows matched, which is one fragment per data
        // table.
        int branches=0;
        while(rs.next()){
            qr+=rs.getString("q");
            branches++;
        }
        
        if(!qr.equals(""))
            qr="select * from ("+qr+" select null,null,null,null,null) as t  where commodity is not null order by contract,commodity";
        rs.close();
        stat.close();
        System.out.println("UtilDB.dailyStrategyData():qr:"+qr);
        TreeMap tm=new TreeMap();
        if(!qr.equals("")){
            PreparedStatement st2=conn.prepareStatement(qr);
            int idx=1;
            // Parameters go in branch order. With a date, three branches bind cdate, contract
            // three times, for six values. Without a date, only the contract is bound, for three
            // values.
            for(int i=0;i<branches;i++){
                if(cdate!=null)
                    st2.setString(idx++, cdate);
                st2.setString(idx++, contract);
            }
            ResultSet rs2=st2.executeQuery();
            // The result maps each field name to a map from "commodity|contract" to sval when it
            // is non-null, or else to val as a double. A row for Close, gold, C1 with val 10 gives
            // {Close:{gold|C1:10.0}}. A repeated key keeps the last value read.
            while(rs2.next()){
                String fill=rs2.getString("fieldname");
                String hdrline=rs2.getString("commodity")+"|"+rs2.getString("contract");
                TreeMap tm2=null;
                if(tm.get(fill)!=null){
                    tm2=(TreeMap)tm.get(fill);
                }else{
                    tm2=new TreeMap();
                    tm.put(fill,tm2);
                }                    
                if(rs2.getObject("sval")!=null)
                    tm2.put(hdrline,rs2.getObject("sval"));
                else
                    tm2.put(hdrline,rs2.getDouble("val"));
            }
            st2.close();
            rs2.close();
        }
        return tm;
    }
    public TreeMap listSavedChart(Connection conn) throws Exception{
            TreeMap m=new TreeMap();
            Statement st=conn.createStatement();
            ResultSet rs=st.executeQuery("select table_name from information_schema.tables where table_name='saved_charts' and table_schema = '"+getDb()+"'");
            // Maps each id to its chart name. The map is empty when saved_charts has not been
            // created yet.
            if(rs.next()){
                    Statement st6=conn.createStatement();
                    ResultSet rs6=st6.executeQuery("select id,chartname from saved_charts");
                    while(rs6.next()){
                        m.put(rs6.getInt("id"), rs6.getString("chartname"));
                    }
                    st6.close();
                    rs6.close();
            }
    
            st.close();
            rs.close();
            return m;
    }
public void deleteSavedChart(Connection conn,int id) throws Exception{
        PreparedStatement st=conn.prepareStatement("DELETE FROM saved_charts WHERE id=?");
        st.setInt(1, id);
        st.executeUpdate();
        st.close();
    }
public Map getSavedChartItem(Connection conn,int id) throws Exception{    
        Map r=null;
        PreparedStatement st=conn.prepareStatement("SELECT * FROM saved_charts WHERE id=?");
        st.setInt(1, id);
        ResultSet rs=st.executeQuery();
        // Returns null when no chart has that id. Otherwise the map holds the ten stored chart
        // columns.
        if(rs.next()){
            r=new TreeMap();
            r.put("chartname",rs.getString("chartname"));
            r.put("datestring",rs.getString("datestring"));
            r.put("source1",rs.getString("source1"));
            r.put("security1",rs.getString("security1"));
            r.put("field1",rs.getString("field1"));
            r.put("source2",rs.getString("source2"));
            r.put("security2",rs.getString("security2"));
            r.put("field2",rs.getString("field2"));
            r.put("commodity1",rs.getString("commodity1"));
            r.put("commodity2",rs.getString("commodity2"));
            
        }
        rs.close();
        st.close();
        return r;
    
    }
public void savedChart(Connection conn,Map chartdata) throws Exception{
			// The table is created on first save. id is assigned by AUTO_INCREMENT, so each call
			// adds a new chart.
			String sqlCreate="CREATE TABLE IF NOT EXISTS saved_charts ( ";
			sqlCreate+="id int AUTO_INCREMENT PRIMARY KEY, chartname varchar(250),datestring  varchar(250),source1 varchar(50),security1 text,field1 varchar(250),source2 varchar(50),security2 text,field2 varchar(250),commodity1 varchar(250), commodity2 varchar(250)";                                       
             sqlCreate+=") ";
                    Statement st=conn.createStatement();
			st.execute(sqlCreate);

                        st.close();

            PreparedStatement st2=conn.prepareStatement("INSERT INTO saved_charts(chartname,datestring,source1,security1,field1,source2,security2,field2,commodity1,commodity2) VALUES(?,?,?,?,?,?,?,?,?,?)");
            // Each value is cast to String, so a non-String value under any of these keys throws a
            // ClassCastException.
            st2.setString(1, (String)chartdata.get("chartname"));
            st2.setString(2, (String)chartdata.get("datestring"));
            st2.setString(3, (String)chartdata.get("source1"));
            st2.setString(4, (String)chartdata.get("security1"));
            st2.setString(5, (String)chartdata.get("field1"));
            st2.setString(6, (String)chartdata.get("source2"));
            st2.setString(7, (String)chartdata.get("security2"));
            st2.setString(8, (String)chartdata.get("field2"));
            st2.setString(9, (String)chartdata.get("commodity1"));
            st2.setString(10, (String)chartdata.get("commodity2"));
            st2.executeUpdate();

                        st2.close();
	}
        public Map getRawData3(String condition,Connection conn,String tablename,String comm) throws Exception{
			log.debug("commodity:"+comm+" tablename:"+tablename);
                        Map resData=new TreeMap();
                        Vector v=new Vector();
                        PreparedStatement ps2=conn.prepareStatement("select * from asset_master WHERE commodity=? AND commodity_field=?");
			ps2.setString(1, comm);
			ps2.setString(2, tablename);
			ResultSet rs2=ps2.executeQuery();	
			// The result stays an empty map unless the catalogue has a row pairing this commodity
			// with this table name. Unlike the other raw-data readers, the condition is not passed
			// through MySQLDateQueryGen first.
			if(rs2.next()){
			 	PreparedStatement ps=conn.prepareStatement("SELECT CONVERT  ( varchar(40),cdate,103 ) as cdate1,  * FROM  ["+tablename+"] WHERE contract=? AND "+condition+" ORDER BY CDATE DESC");
			 	ps.setString(1, comm);
			 	ResultSet rs=ps.executeQuery();
	
			 	while (rs.next()) {
			 	v.add(new BasicRowProcessor().toMap(rs));
			 	}   
                            ps.close();
                            rs.close();
                            resData.put("tablename", tablename);
                            resData.put("data",v);
			}
                        rs2.close();
                        ps2.close();
                return resData;
	}

    public ArrayList showOldConnections(int minutes,String hostName) throws Exception{
        return null;
    }

    public void killConnections(List<Integer> list) throws Exception{
    }
	 
}
