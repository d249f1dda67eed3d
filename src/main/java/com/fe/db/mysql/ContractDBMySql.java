/*
 * Stores dated, named values in a MySQL table whose name is set by the one-argument constructor,
 * with columns cdate, contract, val and, in the sval layout, a text column sval. createTable and
 * createSValTable build the table if it is absent. addRecords and addSValRecords insert every
 * record blindly, while updateRecords and updateSValRecords look up each (cdate, contract) pair
 * first and then update or insert. The remaining methods count rows, list distinct contract names,
 * probe INFORMATION_SCHEMA for the sval column, register the table in asset_master, and build a
 * pivot query.
 */
package com.fe.db.mysql;

import com.fe.data.Contract;
import com.fe.data.Strategy;
import com.fe.db.ContractDB;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

public class ContractDBMySql extends ContractDB
{
	/**
	 * The logger is named after the parent ContractDB class, so its output falls under that
	 * category rather than this subclass.
	 */
	private Logger log = Logger.getLogger(ContractDB.class);

	
	/**
	 * This name is concatenated into every SQL string here except generateSQLXLQueryPlainQuery,
	 * which takes its own table name argument.
	 */
	private String tablename;
	

	public ContractDBMySql(String tablename)
	{
		super();
		this.tablename=tablename;
		
	}
	
	public ContractDBMySql()
	{
		super();
		
	}
	
		
	/**
	 * Upsert per record: each element must be a Contract. A SELECT on cdate and contract decides
	 * between INSERT and UPDATE, and an UPDATE changes val on every row matching the pair.
	 */
	public void updateRecords(java.sql.Connection connection,Vector records) throws Exception
	{

			// The three statements are prepared once and rebound for each record, so only the
			// parameters change inside the loop.
			PreparedStatement ps = connection.prepareStatement("INSERT into "+this.tablename+" (cdate,contract,val) VALUES(?,?,?) ");
			PreparedStatement ps2 = connection.prepareStatement("SELECT cdate FROM "+this.tablename+" WHERE cdate=? AND contract=?");
			PreparedStatement ps3 = connection.prepareStatement("UPDATE "+this.tablename+" SET val=? WHERE cdate=? AND contract=?");


			log.debug("records: size:"+records.size());
			Iterator iter = records.iterator();
			while (iter.hasNext()) 
			{
				Contract  contract=(Contract)iter.next(); 
				log.debug("contract: date():"+contract.getCdate());

				ps2.setDate(1, new java.sql.Date(contract.getCdate().getTime()));
				ps2.setString(2, contract.getName());
				ResultSet  rs2=ps2.executeQuery();

				if(!rs2.next())
				{
					ps.setDate(1, new java.sql.Date(contract.getCdate().getTime()));
					ps.setString(2, contract.getName());
					ps.setDouble(3, contract.getValue());
					ps.executeUpdate();
				}
				else
				{
					//update
					ps3.setDouble(1,contract.getValue());
					ps3.setDate(2, new java.sql.Date(contract.getCdate().getTime()));
					ps3.setString(3,contract.getName());
					ps3.executeUpdate();
				}
			}
			
			ps2.close();
			ps3.close();
			ps.close();

	}
	/**
	 * Inserts each Contract without a lookup, so calling it twice with the same (cdate, contract)
	 * leaves two rows; the created table has no unique key to stop this.
	 */
	public void addRecords(java.sql.Connection connection,Vector records) throws Exception
	{
			log.debug("records: size:"+records.size());
			PreparedStatement ps = connection.prepareStatement("INSERT into "+this.tablename+"(cdate,contract,val) VALUES(?,?,?) ");
			Iterator iter = records.iterator();
			while (iter.hasNext()) {
				Contract  contract=(Contract)iter.next(); 
				log.debug("contract: date():"+contract.getCdate());
				log.debug("contract: sqldbs():"+new java.sql.Date(contract.getCdate().getTime()));
				log.debug("contract: this.tablename():"+this.tablename);


				ps.setDate(1, new java.sql.Date(contract.getCdate().getTime()));
				ps.setString(2, contract.getName());
				ps.setDouble(3, contract.getValue());
				ps.executeUpdate();
			}
			ps.close();
	}

	/**
	 * decDigit sets the scale of val: for example 4 gives numeric(20,4), so 16 digits before the
	 * point and 4 after. No key is declared, so row uniqueness depends on callers using
	 * updateRecords.
	 */
	public void createTable(java.sql.Connection connection,int decDigit) throws Exception
	{
			String sql = "CREATE TABLE IF NOT EXISTS "+this.tablename+" ( ";

			sql+="cdate datetime NOT NULL ,";
			sql+="contract varchar(50), ";
			sql+="val numeric(20,"+decDigit+")  ";

			sql+=") ";

			Statement st3=connection.createStatement();
			st3.execute(sql);
			st3.close();
			
	}
	
	/**
	 * Same lookup-then-insert-or-update flow as updateRecords, but for Strategy records and also
	 * writing sval; the table needs the sval layout from createSValTable.
	 */
	public void updateSValRecords(java.sql.Connection connection,Vector records) throws Exception
	{

			PreparedStatement ps = connection.prepareStatement("INSERT into "+this.tablename+"(cdate,contract,val,sval) VALUES(?,?,?,?) ");
            PreparedStatement ps2 = connection.prepareStatement("SELECT cdate FROM "+this.tablename+" WHERE cdate=? AND contract=?");
            PreparedStatement ps3 = connection.prepareStatement("UPDATE "+this.tablename+" SET val=?,sval=? WHERE cdate=? AND contract=?");

			Iterator iter = records.iterator();
			while (iter.hasNext()) 
			{
				Strategy strategy=(Strategy)iter.next(); 
				ps2.setDate(1, new java.sql.Date(strategy.getCdate().getTime()));
				ps2.setString(2, strategy.getName());
				ResultSet  rs2=ps2.executeQuery();
				
			    if(!rs2.next())
				{
					  ps.setDate(1, new java.sql.Date(strategy.getCdate().getTime()));
					  ps.setString(2, strategy.getName());
					  // A record with a text value stores SQL NULL in val and the text in sval.
					  // Otherwise val gets getValue() and sval is bound from the null getSvalue().
					  // Example: sval "N/A" gives val NULL, sval 'N/A'; sval null with value 3.5
					  // gives val 3.5.
					  if(strategy.getSvalue()!=null){
					    ps.setObject(3,null);
                      }else{
                    	ps.setDouble(3, strategy.getValue());
                      }
				 	  ps.setString(4, strategy.getSvalue());
					  ps.executeUpdate();
			    }
			    else
			    {
			    	
			    	// The update applies the same val/sval split as the insert branch, so a row
			    	// can switch between a numeric and a text value.
			    	if(strategy.getSvalue()!=null){
				    ps3.setObject(1,null);
                   }else{
                 	ps3.setDouble(1, strategy.getValue());
                   }
				   ps3.setString(2,strategy.getSvalue());
				   ps3.setDate(3, new java.sql.Date(strategy.getCdate().getTime()));
				   ps3.setString(4,strategy.getName());
				  
				   ps3.executeUpdate();
			    }
			}
			
			ps2.close();
			ps3.close();
			ps.close();
			
	
	}
	
	/**
	 * Insert-only counterpart of updateSValRecords; a repeated (cdate, contract) pair produces a
	 * duplicate row.
	 */
	public void addSValRecords(java.sql.Connection connection,Vector records) throws Exception
	{

			PreparedStatement ps = connection.prepareStatement("INSERT into "+this.tablename+"(cdate,contract,val,sval) VALUES(?,?,?,?) ");
			Iterator iter = records.iterator();
			while (iter.hasNext()) {
				Strategy contract=(Strategy)iter.next(); 
			

				ps.setDate(1, new java.sql.Date(contract.getCdate().getTime()));
				ps.setString(2, contract.getName());
				// a text value is kept in sval, a number in val
				if(contract.getSvalue()!=null) ps.setObject(3,null); else ps.setDouble(3, contract.getValue());
				ps.setString(4, contract.getSvalue());
				ps.executeUpdate();
			}
			ps.close();
	
	}
	
	/**
	 * IF NOT EXISTS leaves an already existing table untouched, so an older table without sval
	 * stays that way; checkSValueFieldTypeExist can tell which layout is present.
	 */
	public void createSValTable(java.sql.Connection connection,int decDigit) throws Exception
	{
			String sql = "CREATE TABLE IF NOT EXISTS "+this.tablename+" ( ";

			sql+="cdate datetime NOT NULL ,";
			sql+="contract varchar(50), ";
			sql+="sval varchar(50), ";
			sql+="val numeric(20,"+decDigit+")  ";
			sql+=") ";
			Statement st3=connection.createStatement();
			st3.execute(sql);
			st3.close();
	}
	
	/**
	 * Counts rows whose val is non-null, so rows holding only a text value in sval are left out.
	 * COUNT(*) always yields one row, so an empty table gives 0, not the initial 1.
	 */
	public int checkSValueField(java.sql.Connection connection) throws Exception
	{
			String sql = "select count(*) as cnum  from "+this.tablename+" where val is not null";
			Statement st3=connection.createStatement();
			ResultSet rs=st3.executeQuery(sql);
			
			int cnum=1;
			if(rs.next()){
				cnum=rs.getInt("cnum");
			}
			
			rs.close();
			st3.close();	
			
			return cnum;
	}
	
	/**
	 * Counts every row of the table regardless of val or sval.
	 */
	public int countRecords(java.sql.Connection connection) throws Exception
	{
			String sql = "select count(*) as cnum  from "+this.tablename+" ";
			Statement st3=connection.createStatement();
			ResultSet rs=st3.executeQuery(sql);
			
			int cnum=1;
			if(rs.next()){
				cnum=rs.getInt("cnum");
			}
			
			rs.close();
			st3.close();	
			
			return cnum;
	}
	
	  /**
	   * Returns true when INFORMATION_SCHEMA lists an sval column for this table name in the
	   * schema returned by getDb(). The name is matched exactly as stored.
	   */
	  public boolean checkSValueFieldTypeExist(java.sql.Connection connection) throws Exception
	  {
			
			String sql="SELECT * FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = ? AND COLUMN_NAME = 'sval' AND table_schema = ?";
		   
		   	PreparedStatement st3=connection.prepareStatement(sql);
		   	st3.setString(1,this.tablename);
		   	st3.setString(2,this.getDb());
			ResultSet rs=st3.executeQuery();
			
			boolean suc=false;
			
			if(rs.next()){
				suc=true;
			}
	
			
			return suc;
		}
	
	
	/**
	 * Returns each contract name once, in whatever order MySQL yields, since there is no ORDER BY.
	 */
	public List getContractTitles(java.sql.Connection connection) throws Exception
	{
			Vector subdatas=new Vector();
			String sql2 = "SELECT distinct contract FROM "+this.tablename+"";
			Statement st3=connection.createStatement();
			ResultSet rs2=st3.executeQuery(sql2);
		
			while(rs2.next())
			subdatas.add(rs2.getString("contract"));
			
			rs2.close();
			st3.close();
			return subdatas;		
	}

	/**
	 * A null or empty date gives every contract. Otherwise the text is rewritten by
	 * MySQLDateQueryGen.convertFromSQL and used as the WHERE clause. Example: "cdate BETWEEN
	 * GETDATE()-30 AND GETDATE()" becomes "cdate BETWEEN DATE_SUB(SYSDATE(), INTERVAL 30 DAY) AND
	 * SYSDATE()".
	 */
	public List getContractTitles(java.sql.Connection connection,String date) throws Exception
	{
			
			Vector subdatas=new Vector();
			Statement st3=connection.createStatement();
			String sql2 = "SELECT distinct contract FROM "+this.tablename+""+ 
									(((date==null || date.equals(""))?"":("  WHERE "+MySQLDateQueryGen.convertFromSQL(date))));
			ResultSet rs2=st3.executeQuery(sql2);
		
			while(rs2.next())
			subdatas.add(rs2.getString("contract"));
			
			rs2.close();
			st3.close();
			return subdatas;	
	}
	
	
	/**
	 * Creates asset_master if needed, then records that commodity maps to this table (stored as
	 * commodity_field) with fieldoriginal. It skips the insert when that commodity/table pair
	 * already exists, leaving its fieldoriginal unchanged.
	 */
	public void updateMasterTable(java.sql.Connection connection,String commodity,String fieldoriginal) throws Exception
	{
			String tableField="asset_master";
			String sql = "CREATE TABLE IF NOT EXISTS "+tableField+" ( ";

			sql+="commodity varchar(50) NOT NULL ,";
			sql+="commodity_field varchar(100), ";
			sql+="commodity_fieldoriginal varchar(100) ";
			sql+=") ";

			Statement st3=connection.createStatement();
			st3.execute(sql);
			st3.close();
			
			PreparedStatement ps2 = connection.prepareStatement("SELECT commodity FROM "+tableField+" WHERE commodity=? AND commodity_field=?");
			PreparedStatement ps = connection.prepareStatement("INSERT into "+tableField+"(commodity,commodity_field,commodity_fieldoriginal) VALUES(?,?,?) ");

			
						ps2.setString(1,commodity);
						ps2.setString(2,tablename);
						ResultSet  rs2=ps2.executeQuery();
	   
						if(!rs2.next())
						{
							ps.setString(1,commodity);
							ps.setString(2,tablename);
							ps.setString(3, fieldoriginal);
							ps.executeUpdate();
						}
			
			ps2.close();
			ps.close();
	}
	
	/**
	 * Only builds the SQL; the tableName argument is used instead of the field. Example: titles
	 * [A, B] and monthCount 3 give one row per cdate from the last 3 months, newest first, with
	 * columns A and B each taking MAX(val) of that contract on that date.
	 */
	public String generateSQLXLQueryPlainQuery(String tableName,int monthCount,List commodityTitles)
	{
		String sql="SELECT cdate ";
		Iterator iter=commodityTitles.iterator();
		while(iter.hasNext())
		{
			String commodityTitle=(String)iter.next();
			// Inside the string literal a backslash becomes two backslashes and a single quote
			// becomes two quotes, so O'X is written as 'O''X'. Inside the alias, backticks are
			// doubled.
			sql+=(",\r\nMAX(CASE WHEN contract='"+commodityTitle.replace("\\", "\\\\").replace("'", "''")+"' THEN val END) AS `"+commodityTitle.replace("`", "``")+"` ");
		}
	
		sql+=("\r\nFROM "+tableName+" WHERE cdate>=DATE_ADD(CURRENT_TIMESTAMP(), INTERVAL -"+monthCount+" month) GROUP BY cdate ORDER BY cdate DESC");
		
		
		return sql;
	}
}
