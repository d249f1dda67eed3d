/*
 * Runs and builds SQL over the tblTrading table: creating it, listing distinct commodities,
 * accounts and contracts, and composing SELECT text or WHERE clauses from contract and commodity
 * filters. String values are embedded as quoted literals through quote, while extraCondition and
 * whereCond are appended as SQL fragments as given. Methods that take a Connection use the
 * caller's connection and close only their own statements.
 */
package com.fe.db.mariadb;

import com.fe.db.TradeDB;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class TradeDBMariaDB extends TradeDB {

	/**
	 * commodity and cdateonly are generated columns: the first two characters of contract and the
	 * date part of cdate. IF NOT EXISTS leaves an existing table unchanged.
	 */
	public void createTable(Connection conn) throws Exception {
		StringBuffer stmtStr = new StringBuffer();
		stmtStr.append("CREATE TABLE IF NOT EXISTS tblTrading ( ");
		stmtStr.append(" cdate datetime NOT NULL, ");
		stmtStr.append(" qty numeric(18, 1) NOT NULL, ");
		stmtStr.append(" contract varchar(50) NOT NULL, ");
		stmtStr.append(" price numeric(20, 8) NOT NULL, ");
		stmtStr.append(" account varchar(50) NOT NULL, ");
		stmtStr.append(" reconciled tinyint NULL, ");
		stmtStr.append(" source varchar(50), ");
		stmtStr.append(" commodity varchar(2) AS (left(contract,(2))), ");
		stmtStr.append(" cdateonly date AS (cast(cdate as date)) ");
		stmtStr.append(") ");
		Statement stmt = conn.createStatement();
		stmt.execute(stmtStr.toString());
		stmt.close();
	}
	
	public List getAllCommodities(Connection conn) throws Exception {
		List resultList = new Vector();
		
		Statement stmt = conn.createStatement();
		ResultSet rs = stmt.executeQuery("SELECT distinct commodity FROM tblTrading");
		while (rs.next()) {
			String comName = rs.getString("commodity");
			resultList.add(comName);
		}
		rs.close();
		stmt.close();
		return resultList;
	}
	
	public List getAllUniqueAccounts(Connection conn) throws Exception {
		List resultList = new Vector();
		
		Statement stmt = conn.createStatement();
		ResultSet rs = stmt.executeQuery("SELECT distinct account FROM tblTrading");
		while (rs.next()) {
			String account = rs.getString("account");
			resultList.add(account);
		}
		rs.close();
		stmt.close();
		return resultList;
	}
	
	/**
	 * whereCond is appended after the table name as given, so it must carry its own WHERE keyword;
	 * null means no filter.
	 */
	public List getUniqueContracts(Connection conn, String whereCond) throws Exception {
		List resultList = new Vector();
		
		Statement stmt = conn.createStatement();
		ResultSet rs = stmt.executeQuery("SELECT distinct contract FROM tblTrading "+(whereCond!=null?whereCond:""));
		while (rs.next()) {
			String contract = rs.getString("contract");
			resultList.add(contract);
		}
		rs.close();
		stmt.close();
		return resultList;
	}
	
	/**
	 * Wraps value in single quotes, doubling backslashes and single quotes so the text reads as
	 * one string literal. Example: it's becomes 'it''s'. A null value throws NullPointerException.
	 */
	private static String quote(String value) {
		return "'" + value.replace("\\", "\\\\").replace("'", "''") + "'";
	}
	
	/**
	 * Commodity tests are added only when isForIncludingAll is false. All commodity and contract
	 * tests are ORed, then ANDed with extraCondition. Example: commodities [CL], contracts [NGF5]
	 * and extra qty>0 give WHERE (commodity='CL' OR contract='NGF5') AND (qty>0). With no filters
	 * and a blank extraCondition, the bare SELECT is returned.
	 */
	public String generateSQLXLQuery(String extraCondition, Vector<String> contracts, Vector commodities, boolean isForIncludingAll) {
		Vector<String> conditions=new Vector<String>();
		if(!isForIncludingAll && commodities.size()>0){
			for(Iterator it=commodities.iterator();it.hasNext();){
				String commodity=(String) it.next();
				conditions.add("commodity="+quote(commodity));
			}
		}
		for(Iterator<String> it=contracts.iterator();it.hasNext();){
			String contract=it.next();
			conditions.add("contract="+quote(contract));
		}
		String stmtStr="SELECT * FROM tblTrading ";
		String conditionStr=null;
		if(conditions.size()>0){
			for(Iterator<String> it=conditions.iterator();it.hasNext();){
				String condition=it.next();
				conditionStr=(conditionStr==null?"\n"+condition:conditionStr+" OR \n"+condition);
			}
		}
		if(extraCondition!=null && !extraCondition.trim().equals("")){
			if(conditionStr!=null)
				conditionStr=" WHERE ("+conditionStr+") AND ("+extraCondition.trim()+")";
			else
				conditionStr=" WHERE "+extraCondition.trim()+" ";
		}else if(conditionStr!=null)
			conditionStr=" WHERE "+conditionStr+" ";
		if(conditionStr!=null)
			stmtStr=stmtStr+conditionStr;
		return stmtStr;
	}
	
	/**
	 * Returns only the WHERE clause, starting with a space, or null when no filter applies; it
	 * fits the whereCond of getUniqueContracts. Unlike generateSQLXLQuery, the ORed list is
	 * parenthesized even without extraCondition. The parentheses make the later AND source and AND
	 * account apply to the whole list rather than the last OR term. An empty source or account is
	 * ignored.
	 */
	public String getUniqueContractsWhereCondQuery(String extraCondition, Vector<String> contracts, Vector commodities, boolean isForIncludingAll, String source, String account) {
		Vector<String> conditions=new Vector<String>();
		if(!isForIncludingAll && commodities.size()>0){
			for(Iterator it=commodities.iterator();it.hasNext();){
				String commodity=(String) it.next();
				conditions.add("commodity="+quote(commodity));
			}
		}
		for(Iterator<String> it=contracts.iterator();it.hasNext();){
			String contract=it.next();
			conditions.add("contract="+quote(contract));
		}
		String conditionStr=null;
		if(conditions.size()>0){
			for(Iterator<String> it=conditions.iterator();it.hasNext();){
				String condition=it.next();
				conditionStr=(conditionStr==null?"\n"+condition:conditionStr+" OR \n"+condition);
			}
		}
		if(extraCondition!=null && !extraCondition.trim().equals("")){
			if(conditionStr!=null)
				conditionStr=" WHERE ("+conditionStr+") AND ("+extraCondition.trim()+")";
			else
				conditionStr=" WHERE "+extraCondition.trim()+" ";
		}else if(conditionStr!=null)
			conditionStr=" WHERE ("+conditionStr+") ";
		if(source!=null && !source.equals("")){
			if(conditionStr!=null)
				conditionStr=conditionStr+"AND (source="+quote(source)+") ";
			else
				conditionStr=" WHERE (source="+quote(source)+") ";
		}
		if(account!=null && !account.equals("")){
			if(conditionStr!=null)
				conditionStr=conditionStr+"AND (account="+quote(account)+") ";
			else
				conditionStr=" WHERE (account="+quote(account)+") ";
		}
		return conditionStr;
	}

	/**
	 * Builds one row per distinct trade date in b. Each contract gets a column holding the running
	 * sum of qty for that contract over all trades up to and including that date, optionally
	 * limited to selectedSource and sourceAccount. Example: CL trades of 2 on day 1 and -1 on day
	 * 3 show CL as 2 on day 1 and 1 on day 3. Date is cdateonly formatted as day, abbreviated
	 * month and year.
	 */
	public String generateOpenPositionQuery(List<String> openPosContracts, String selectedSource, String sourceAccount, String extraCondition) {
		String stmtStr = "select date_format(cdateonly, '%d %b %Y') as Date ";
		for (Iterator iterator = openPosContracts.iterator(); iterator.hasNext();) {
			String contract = (String) iterator.next();
			String accountStr="";
			if(sourceAccount!=null && !sourceAccount.equals("")){
				accountStr=" AND a.account="+quote(sourceAccount)+" ";
			}
			if(selectedSource!=null && !selectedSource.equals("")){
				stmtStr = stmtStr + ",(select sum(qty) from tblTrading as a "
					+ "where a.cdateonly<=b.cdateonly and a.contract="
					+ quote(contract) + " and a.source="+quote(selectedSource)+" " + accountStr + ")  AS " + quote(contract) + "\n";
			}else{
				stmtStr = stmtStr + ",(select sum(qty) from tblTrading as a "
				+ "where a.cdateonly<=b.cdateonly and a.contract="
				+ quote(contract) + " "+accountStr + ")  AS " + quote(contract) + "\n";
			}
		}
		// extraCondition goes between FROM and GROUP BY, so it must be a complete WHERE clause. It
		// limits which dates appear but not the rows summed in the subqueries, which read
		// tblTrading without it.
		stmtStr = stmtStr + " FROM tblTrading as b " + (extraCondition!=null?extraCondition:"") + "  GROUP BY cdateonly ORDER BY cdateonly ";
		return stmtStr;
	}
}
