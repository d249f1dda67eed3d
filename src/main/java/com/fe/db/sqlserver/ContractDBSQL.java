/*
 * Stores dated, named values (cdate, contract, numeric val and, in the text variant, sval) in a
 * SQL Server table whose name is fixed per instance, and builds pivot queries over it. createTable
 * and createSValTable create the table only when it is absent. The update methods upsert row by
 * row with a lookup followed by an insert or update, while the add methods insert unconditionally.
 * Count and column checks inspect the table, and updateMasterTable registers the table name
 * against a commodity in asset_master. The generateSQLXL methods return SELECT text with one
 * MAX(CASE ...) column per contract, grouped by cdate with the newest first. Every method works on
 * the caller's Connection and leaves it open.
 */
package com.fe.db.sqlserver;

import com.fe.data.Contract;
import com.fe.data.Strategy;
import com.fe.db.ContractDB;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

public class ContractDBSQL extends ContractDB {
	private Logger log=Logger.getLogger(ContractDB.class);
	/**
	 * Table name spliced into every statement; some statements wrap it in brackets and others use
	 * it bare.
	 */
	private String tablename;
	public ContractDBSQL(String tablename){
		this.tablename=tablename;
	}
	/**
	 * Upsert keyed on (cdate, contract). For each element, a matching row gets its val
	 * overwritten; otherwise a new row is inserted. The three statements are prepared once and
	 * reused on every iteration. Elements must be Contract, or the cast throws ClassCastException.
	 */
	public void updateRecords(Connection c, Vector contracts) throws Exception {
				
		PreparedStatement t = c.prepareStatement("INSERT into ["+tablename+"] (cdate,contract,val) VALUES(?,?,?) ");
		
		PreparedStatement ps = c.prepareStatement("SELECT cdate FROM ["+tablename+"] WHERE cdate=? AND contract=?");
		PreparedStatement u = c.prepareStatement("UPDATE ["+tablename+"] SET val=? WHERE cdate=? AND contract=?");
		
		log.debug("records: size:"+contracts.size());
		for(Iterator it=contracts.iterator(); it.hasNext(); ) {
			Contract currentContract = (Contract)it.next();
			log.debug("contract: date():"+currentContract.getCdate());
			
			ps.setDate(1, new java.sql.Date(currentContract.getCdate().getTime()));
			ps.setString(2, currentContract.getName());
			 ResultSet rs = ps.executeQuery();
			 
			 // Only the existence of a matching row matters; the cdate value read back is not
			 // used.
			 if(!rs.next()){
				 //new record, insert it
				t.setDate(1, new java.sql.Date(currentContract.getCdate().getTime()));
				t.setString(2, currentContract.getName());
				t.setDouble(3, currentContract.getValue());
				t.executeUpdate();
			 }else{
				 //record already exist
				 u.setDouble(1, currentContract.getValue());
				 u.setDate(2, new java.sql.Date(currentContract.getCdate().getTime()));
				 u.setString(3, currentContract.getName());
				 u.executeUpdate();
			 }
		}
		ps.close();
		u.close();
		t.close();
	}
	
	/**
	 * Inserts without looking for existing rows, so calling it twice with the same data stores
	 * each (cdate, contract) pair twice.
	 */
	public void addRecords(Connection c, Vector contracts) throws Exception {
		log.debug("records: size:"+contracts.size());
		PreparedStatement t = c.prepareStatement("INSERT into "+tablename+"(cdate,contract,val) VALUES(?,?,?) ");
		
		for(Iterator it=contracts.iterator(); it.hasNext(); ) {
			Contract currentContract = (Contract)it.next();
			log.debug("contract: date():"+currentContract.getCdate());
			log.debug("contract: sqldbs():"+new java.sql.Date(currentContract.getCdate().getTime()));
			log.debug("contract: this.tablename():"+this.tablename);
			
			t.setDate(1, new java.sql.Date(currentContract.getCdate().getTime()));
			t.setString(2, currentContract.getName());
			t.setDouble(3, currentContract.getValue());
			t.executeUpdate();
		}

		t.close();
	}
	
	
	/**
	 * The IF NOT EXISTS check against sysobjects makes repeated calls leave an existing table and
	 * its data untouched. dnumPlace sets the scale of val; for example 4 gives numeric(20,4),
	 * which allows 16 digits before the point.
	 */
	public void createTable(Connection c, int dnumPlace) throws Exception{
		
		String qry="";
		qry+="IF NOT EXISTS (select * from sysobjects where id = object_id('"+tablename+"') and OBJECTPROPERTY(id, 'IsUserTable') = 1) ";
		qry+="BEGIN ";
		qry+="CREATE TABLE ["+tablename+"] ( ";
		qry+="cdate datetime NOT NULL ,";//date
		qry+="contract varchar(50), ";//name
		qry+="val numeric(20,"+dnumPlace+")  ";//value
		qry+=") ";
		qry+="END ";
		
		Statement st = c.createStatement();
		st.execute(qry);
		st.close();
		
	}
	
	/**
	 * Same upsert as updateRecords, but for Strategy elements that may carry text. When getSvalue
	 * is non-null, val is written as SQL NULL and the text goes to sval. Otherwise val gets
	 * getValue and sval gets whatever getSvalue returned, which is null.
	 */
	public void updateSValRecords(Connection c, Vector strategies) throws Exception {

		PreparedStatement t = c.prepareStatement("INSERT into "+tablename+"(cdate,contract,val,sval) VALUES(?,?,?,?) ");
		PreparedStatement ps = c.prepareStatement("SELECT cdate FROM "+tablename+" WHERE cdate=? AND contract=?");
		PreparedStatement u = c.prepareStatement("UPDATE "+tablename+" SET val=?,sval=? WHERE cdate=? AND contract=?");
		
		for(Iterator it=strategies.iterator(); it.hasNext(); ) {
			Strategy currentContract = (Strategy)it.next();
			
			ps.setDate(1, new java.sql.Date(currentContract.getCdate().getTime()));
			ps.setString(2, currentContract.getName());
			 ResultSet rs = ps.executeQuery();
			 
			 
			 if(!rs.next()){
				 //new record, insert it
				t.setDate(1, new java.sql.Date(currentContract.getCdate().getTime()));
				t.setString(2, currentContract.getName());
				if(currentContract.getSvalue()!=null){
					t.setObject(3, null);
				}else{
					t.setDouble(3, currentContract.getValue());
				}
				t.setString(4, currentContract.getSvalue());
				
				t.executeUpdate();
			 }else{
				 //record already exist
				 if(currentContract.getSvalue()!=null){

					 u.setObject(1, null);
				 }else{
					 u.setDouble(1, currentContract.getValue());
				 }
				 u.setString(2, currentContract.getSvalue());
				 u.setDate(3, new java.sql.Date(currentContract.getCdate().getTime()));
				 u.setString(4, currentContract.getName());
				 u.executeUpdate();
			 }
		}
		ps.close();
		u.close();
		t.close();
	}
	
	/**
	 * Unconditional insert, like addRecords, with the same rule for choosing between val and sval.
	 */
	public void addSValRecords(Connection c, Vector strategies) throws Exception {
		PreparedStatement t = c.prepareStatement("INSERT into "+tablename+"(cdate,contract,val,sval) VALUES(?,?,?,?) ");
		
		for(Iterator it=strategies.iterator(); it.hasNext(); ) {
			Strategy currentContract = (Strategy)it.next();

			
			t.setDate(1, new java.sql.Date(currentContract.getCdate().getTime()));
			t.setString(2, currentContract.getName());
			// a text value is kept in sval, a number in val
			if(currentContract.getSvalue()!=null) t.setObject(3,null); else t.setDouble(3, currentContract.getValue());
			t.setString(4, currentContract.getSvalue());
			
			t.executeUpdate();
		}

		t.close();
	}
	
	/**
	 * Same create-if-absent DDL as createTable, plus an sval varchar(50) column for text values.
	 */
	public void createSValTable(Connection c, int dnumPlace) throws Exception{

		String qry="";
		qry+="IF NOT EXISTS (select * from sysobjects where id = object_id('"+tablename+"') and OBJECTPROPERTY(id, 'IsUserTable') = 1) ";
		qry+="BEGIN ";
		qry+="CREATE TABLE ["+tablename+"] ( ";
		qry+="cdate datetime NOT NULL ,";//date
		qry+="contract varchar(50), ";//name
		qry+="sval varchar(50), ";//value
		qry+="val numeric(20,"+dnumPlace+")  ";//value
		qry+=") ";
		qry+="END ";
		
		Statement st = c.createStatement();
		st.execute(qry);
		st.close();
	}
	
	/**
	 * Returns the number of rows with a numeric val. Zero means every row holds only text or the
	 * table is empty.
	 */
	public int checkSValueField(Connection c) throws Exception{
		
		//check against val as val can be null
		String sql="select count(*) as cnum  from ["+tablename+"] where val is not null";
        
		int counter=1;
		
		Statement st = c.createStatement();
		ResultSet rs = st.executeQuery(sql);
		
			//if table does not exist, the query fails and an Exception will be thrown
			if(rs.next()){
				counter=rs.getInt("cnum");
				
			}else{
				counter=1;
			}
			rs.close();
			st.close();
			return counter;
	
	}
	/**
	 * Returns the total row count of the table; a missing table makes executeQuery throw.
	 */
	public int countRecords(Connection c) throws Exception{
		
		String sql="select count(*) as cnum  from ["+tablename+"] ";

		
		Statement st = c.createStatement();
		ResultSet rs = st.executeQuery(sql);
		int counter=1;
		if(rs.next()){
			counter=rs.getInt("cnum");
			
		}else{
			counter=1;
		}
		rs.close();
		st.close();

		return counter;
	}
	
	/**
	 * Matches on the table name only, in any schema. The result is true when any such table has a
	 * column named sval.
	 */
	public boolean checkSValueFieldTypeExist(Connection c) throws Exception{
		
		String ContractStr="";
		
		ContractStr="SELECT * FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = '"+tablename+"' AND COLUMN_NAME = 'sval'";


		Statement st = c.createStatement();
		ResultSet rs = st.executeQuery(ContractStr);

		boolean retval=false;
		if(rs.next()){
			retval=true;	
		}
		
		return retval;
	}
	/** 
	 * Obtain commodity +contract title vector
	 * @param c
	 * @return
	 */
	public List getContractTitles(Connection c) throws Exception{
		// Returns the distinct contract names; there is no ORDER BY, so their order is whatever
		// the server returns.
		Vector contractTitles=new Vector();
		
		Statement s= c.createStatement();
		ResultSet r=s.executeQuery("SELECT distinct contract FROM "+tablename);
		
		while(r.next()){
			contractTitles.add(r.getString("contract"));
		}
		r.close();
		s.close();
		return contractTitles;
	}
	
	/** 
	 * Obtain commodity +contract title vector
	 * @param c
	 * @param whereCondn
	 * @return
	 * @throws Exception
	 */
	public List getContractTitles(Connection c,String whereCondn) throws Exception{
		Vector contractTitles=new Vector();
		
		Statement s= c.createStatement();
		// whereCondn is appended verbatim after WHERE; null or empty returns all names.
		ResultSet r=s.executeQuery("SELECT distinct contract FROM "+tablename+(whereCondn==null||whereCondn.equals("")?"":"  WHERE "+whereCondn));
		
		while(r.next()){
			contractTitles.add(r.getString("contract"));
		}
		r.close();
		s.close();
		return contractTitles;
	}
	/**
	 * Creates asset_master if it is absent. It then inserts (commodity, this table name, original
	 * field) only when no row has that commodity and table name, so repeated calls register the
	 * pair once.
	 */
	public void updateMasterTable(Connection c, String commodity, String commodity_field_original)throws Exception{
		
		//checking in commodity_field for master
        
        String qry="";
        qry+="IF NOT EXISTS (select * from sysobjects where id = object_id('asset_master') and OBJECTPROPERTY(id, 'IsUserTable') = 1) ";
        qry+="BEGIN ";
		qry+="CREATE TABLE asset_master ( ";
		qry+="commodity varchar(50) NOT NULL ,";
		qry+="commodity_field varchar(100), ";
		qry+="commodity_fieldoriginal varchar(100) ";
		qry+=") ";
		qry+="END ";
		
		Statement st = c.createStatement();
		
		st.execute(qry);
		st.close();
		
		//checking in record
		PreparedStatement ps=c.prepareStatement("SELECT commodity FROM asset_master WHERE commodity=? AND commodity_field=?");
		PreparedStatement t=c.prepareStatement("INSERT into asset_master(commodity,commodity_field,commodity_fieldoriginal) VALUES(?,?,?) ");

		ps.setString(1, commodity);
		ps.setString(2, this.tablename);

		if(!ps.executeQuery().next()){
		
			t.setString(1, commodity);
			t.setString(2, this.tablename);
			t.setString(3, commodity_field_original);
			t.executeUpdate();
		}
		ps.close();
		t.close();
        
	}
	
	/**
	 * Pivots rows into one column per contract. For contracts A and B and totalMthCount 12, the
	 * result is SELECT cdate, MAX(CASE WHEN contract='A' THEN val END) AS 'A', the same for B,
	 * FROM the table WHERE cdate>=DATEADD(m,-12,current_timestamp). MAX collapses each cdate and
	 * contract to its val, and a missing pair gives NULL. The tablename parameter shadows the
	 * field.
	 */
	public String generateSQLXLQueryPlainQuery(String tablename,int totalMthCount,List selectedContractsList){
		
		String retStr="";
		
		retStr="SELECT cdate ";

		for(Iterator it=selectedContractsList.iterator(); it.hasNext();){
			String tmpTitles=(String) it.next();
			retStr+=",\r\nMAX(CASE WHEN contract='"+tmpTitles.replace("'", "''")+"' THEN val END) AS '"+tmpTitles.replace("'", "''")+"' ";
		}
		retStr+="\r\nFROM "+tablename+" WHERE cdate>=DATEADD(m,-"+totalMthCount+",current_timestamp) GROUP BY cdate ORDER BY cdate DESC";

		return retStr;
		
	}
    /**
     * With an empty searchTerms, every contract becomes a column. Otherwise only contracts whose
     * lower-cased name is in searchTerms do, so its entries must be lower case. If none match,
     * only cdate is selected.
     */
    public String  generateSQLXLQuery1Query( 
			 String tablename,String whereCondn,
			 Vector<String> searchTerms,
			 List selectedContractsList){

	    String retStr="SELECT cdate ";
        for(Iterator it=selectedContractsList.iterator(); it.hasNext();){
			String tmpTitles=(String) it.next();

			if(searchTerms.size()<1){
				retStr+=",\r\nMAX(CASE WHEN contract='"+tmpTitles.replace("'", "''")+"' THEN val END) AS '"+tmpTitles.replace("'", "''")+"' ";
			}else if(searchTerms.size()>0 && searchTerms.contains(tmpTitles.toLowerCase())){
				retStr+=",\r\nMAX(CASE WHEN contract='"+tmpTitles.replace("'", "''")+"' THEN val END) AS '"+tmpTitles.replace("'", "''")+"' ";
			}
			
		}
		retStr+="\r\nFROM "+tablename+" ";
		
		retStr+=(whereCondn==null||whereCondn.equals("")?"":"  WHERE "+whereCondn);
		
		retStr+=" GROUP BY cdate ORDER BY cdate DESC";
		return retStr;
		
	}

    
    /**
     * Columns come from selectedContractsList entries that appear in titles. When that list is
     * empty, they come instead from every title of each groupList entry found in groupTitleMap.
     * Each column takes resultFieldName from innerQry, which is wrapped as the derived table
     * outertable and must expose cdate, contract and that field.
     */
    public String  generateSQLXLQuery2Query( 
			 Vector<String> selectedContractsList,
			 List<String> groupList, 
			 List<String> titles, 
			 Map<String, Vector> groupTitleMap,
			 String innerQry,String resultFieldName)throws Exception{
    	String retStr="SELECT cdate ";

		//only allows at most 4000 securities in the group
    	if(selectedContractsList.size()>0){
    		//selected individual contracts
    		
    		for(Iterator ttIt=selectedContractsList.iterator();ttIt.hasNext();){
    			String tmpTitle=(String)ttIt.next();
    			if(titles.contains(tmpTitle)){
		            // The title is upper-cased both in the contract comparison and in the column
		            // alias.
		            retStr+=",\r\nMAX(CASE WHEN contract='"+tmpTitle.toUpperCase().replace("'", "''")+"' THEN "+resultFieldName+" END) AS '"+tmpTitle.toUpperCase().replace("'", "''")+"' ";
    			}
    		}
    	}else{
	    	int counterN=0;
	    	for(Iterator it2=groupList.iterator();it2.hasNext();){
	    		String s=(String)it2.next();
	    		Vector tmpVec=groupTitleMap.get(s);
	    		if(tmpVec!=null){
		    		counterN+=tmpVec.size();
		    		for(Iterator it3=tmpVec.iterator();it3.hasNext();){
		    			String tmpVal=(String)it3.next();
		                retStr+=",\r\nMAX(CASE WHEN contract='"+tmpVal.replace("'", "''")+"' THEN "+resultFieldName+" END) AS '"+tmpVal.replace("'", "''")+"' ";
		    		}
	    		}
	    	}
	    	
			// The limit applies only to titles gathered from groups; exactly 4000 passes, and 4001
			// throws before any query is returned.
			if(counterN>4000){
				throw new Exception("Total # of Securities found "+counterN+", It supports only less than 4000 securities, please specify instead of selecting all");
			}
    	}
		retStr+="\r\nFROM (";
		retStr+=innerQry;
		retStr+=") as outertable";
		retStr+=" GROUP BY cdate ORDER BY cdate DESC";
		log.debug("generated query:"+retStr);
		
    	return retStr;
	}
}
