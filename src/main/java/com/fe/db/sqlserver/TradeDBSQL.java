/*
 * SQL Server version of the trade store, built on the tblTrading table. createTable makes the
 * table if it is absent. Three read methods each open a Statement, copy one DISTINCT column into a
 * Vector and close the result set and statement. The string builders return SQL text without
 * running it: they OR together commodity and contract equality tests, then AND them with a caller
 * condition and optional source and account filters, escaping each value with literal.
 */
package com.fe.db.sqlserver;

import com.fe.db.TradeDB;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class TradeDBSQL extends TradeDB {

	@Override
	public void createTable(Connection c) throws Exception {
		// IF NOT EXISTS makes repeated calls harmless. commodity is computed as the first two
		// characters of contract, and cdateonly drops the time of day so trades can be grouped per
		// day in generateOpenPositionQuery.
		String s="IF NOT EXISTS (select * from sysobjects where id = object_id('tblTrading') and OBJECTPROPERTY(id, 'IsUserTable') = 1) "
				+"BEGIN "
				+"CREATE TABLE tblTrading ( "
				+" cdate datetime NOT NULL, "
				+" qty numeric(18, 1) NOT NULL, "
				+" contract varchar(50) NOT NULL, "
				+" price numeric(20, 8) NOT NULL, "
				+" account varchar(50) NOT NULL, "				
				+" reconciled bit NULL, "	
				+" source varchar(50), "
				+" commodity  AS (left([contract],(2))), "
				+" cdateonly  AS (CONVERT([date],[cdate]))"                
                +") "			
				+"END ";
		
		Statement q=c.createStatement();
		q.execute(s);
		q.close();
	}

	@Override
	public List getAllCommodities(Connection c) throws Exception {
		Vector v=new Vector();
		Statement q=c.createStatement();
		ResultSet r=q.executeQuery("SELECT distinct commodity FROM tblTrading");
		while (r.next()){
			v.add(r.getString("commodity"));
		}		
		r.close();
		q.close();
		return v;
	}

	@Override
	public List getAllUniqueAccounts(Connection c) throws Exception {
		Vector v=new Vector();
		Statement q=c.createStatement();
		ResultSet r=q.executeQuery("SELECT distinct account FROM tblTrading");
		while (r.next()){
			v.add(r.getString("account"));
		}		
		r.close();
		q.close();
		return v;
	}

	@Override
	public List getUniqueContracts(Connection c, String condition)
			throws Exception {
		Vector v=new Vector();
		Statement q=c.createStatement();
		// condition is appended verbatim, so it must begin with its own WHERE; null returns every
		// distinct contract.
		ResultSet r=q.executeQuery("SELECT distinct contract FROM tblTrading " + ((condition!=null)?condition:""));
		while (r.next()){
			v.add(r.getString("contract"));
		}		
		r.close();
		q.close();
		return v;
	}

	@Override
	public String generateSQLXLQuery(String condition, Vector<String> contracts, Vector commodities, boolean showonly) {
		String query="SELECT * FROM tblTrading ";
		Vector v=new Vector();
		String cond=null;
		
		//commodities are only included when showonly is false; contracts are always included
		if ( !showonly && commodities.size() > 0 ) {			
			for ( Iterator i = commodities.iterator(); i.hasNext(); ){				
				// Commodity elements are untyped Objects; literal turns each into text with
				// String.valueOf before quoting.
				v.add("commodity=\'" +  literal(i.next()) + "\'");
			}			
		}
		for ( String i : contracts ) {
			v.add("contract=\'" +  literal(i) + "\'");			
		}
		
		if ( v.size() > 0 ) {			
			for ( String i : (Vector<String>)v ) {				
				// Joins the tests with OR, each on its own line; commodities ["CL"] and contracts
				// ["CLZ5"] give "\ncommodity='CL' OR \ncontract='CLZ5'".
				cond= (cond==null) ? "\n" +  i : cond + " OR \n" + i;			
			}			
		} 
		
		// A blank or whitespace-only condition counts as absent. With both parts the result is "
		// WHERE (tests) AND (condition)", so the OR list cannot weaken the caller's condition.
		if ( condition != null && !condition.trim().equals("") ) {
			cond = (cond!=null) ?  " WHERE (" + cond + ") AND (" + condition.trim() + ")" : " WHERE " + condition.trim() + " ";
		}else{
			cond =  (cond != null) ? " WHERE " + cond + " " : cond;
		}
		// With no tests and no condition, cond stays null and the query selects the whole table.
		query+=(cond != null) ? cond : "";
		
		return query;
	}

	@Override
	public String getUniqueContractsWhereCondQuery(String condition, Vector<String> contracts, Vector commodities, boolean showonly,String source,String account) {		
		// Returns only a WHERE clause, or null when nothing filters, so the result can be passed
		// as whereQuery to generateOpenPositionQuery.
		Vector v=new Vector();
		String cond=null;
		
		//commodities are only included when showonly is false; contracts are always included
		if ( !showonly && commodities.size() > 0 ) {			
			for ( Iterator i = commodities.iterator(); i.hasNext(); ){				
				v.add("commodity=\'" +  literal(i.next()) + "\'");
			}			
		}
		for ( String i : contracts ) {
			v.add("contract=\'" +  literal(i) + "\'");			
		}
		
		if ( v.size() > 0 ) {			
			for ( String i : (Vector<String>)v ) {				
				cond= (cond==null) ? "\n" +  i : cond + " OR \n" + i;			
			}			
		} 
		
		if ( condition != null && !condition.trim().equals("") ) {
			cond = (cond!=null) ?  " WHERE (" + cond + ") AND (" + condition.trim() + ")" : " WHERE " + condition.trim() + " ";
		}else{
			cond =  (cond != null) ? " WHERE " + cond + " " : cond;
		}	
		if(	source!=null && !source.equals("")){
			// source and account each add one more AND clause; if no earlier filter applied,
			// source or account starts the WHERE instead.
			cond = (cond!=null) ? cond + "AND (" + "source='" + literal(source) + "\') " : " WHERE (" + "source='" + literal(source) + "\') ";
		}
		if(	account!=null && !account.equals("")){
			cond = (cond!=null) ? cond + "AND (" + "account='" + literal(account) + "\') " : " WHERE (" + "account='" + literal(account) + "\') ";
		}
		return cond;		
	}

	@Override
	public String generateOpenPositionQuery(List<String> contracts,String source,String account,String whereQuery) {
		// Builds a pivot with one row per trading day and one column per contract. Each column is
		// a correlated subquery summing qty over all rows of that contract dated on or before the
		// row's day, which gives the running position.
		String query="select convert(varchar, cdateonly , 106) as Date ";
		for (String contract:contracts ){		
				
			String accountStr="";
			if(account!=null  && !account.equals("")){
				accountStr=" AND a.account='" + literal(account) + "' ";
			}
			
			if(source!=null  && !source.equals(""))
				query +=",(select sum(qty) from tblTrading as a where a.cdateonly<=b.cdateonly and a.contract='"+literal(contract)+"' and a.source='"+ literal(source) +"' " + accountStr +")  AS \'" + literal(contract) + "\'\n";
			else{
				query +=",(select sum(qty) from tblTrading as a where a.cdateonly<=b.cdateonly and a.contract='"+literal(contract)+"' " + accountStr + ")  AS \'" + literal(contract) + "\'\n";
			}
		}		
		// whereQuery filters only the outer table b, which decides which days appear; the sums
		// themselves ignore it. Style 106 formats the date as day, abbreviated month and year.
		query+=" FROM tblTrading as b " + ((whereQuery!=null)?whereQuery:"")+"  GROUP BY cdateonly ORDER BY cdateonly ";		
		return query;
	}

	private static String literal(Object value) {
		// Doubles each single quote so the value stays inside a quoted SQL string: O'Neil becomes
		// O''Neil. A null value becomes the text "null".
		return String.valueOf(value).replace("'", "''");
	}
}
