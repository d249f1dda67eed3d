/*
 * Holds the settings for a trade-data export. The constructor splits the comma-separated commodity
 * and account strings into vectors and keeps the query strings, while the database name comes from
 * Config each time an instance is created. The class declares no methods beyond the constructor.
 */
package com.fe.xls;

import com.fe.Config;

import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;

public class XLSTradeDataWriter {
	private boolean isallcommodities=false;
	private Vector commodities=new Vector();
	private String dbname=Config.getString("db_trading_name");
	private String dquery=null;
	private String cquery=null;
	private String commquery=null;
	private Logger log=Logger.getLogger(XLSTradeDataWriter.class);
	private String outputraw=null;
	private String source=null;
	private Vector accounts=new Vector();
	
	public XLSTradeDataWriter(String dquery,String cquery,String commodities,String commquery,String isallcommodities,String outputraw,String source,String accounts){
		// Only a case-insensitive "true" sets the flag; null or any other text leaves it false.
		if(isallcommodities!=null && isallcommodities.equalsIgnoreCase("true"))
			this.isallcommodities=true;
		if(commodities!=null && !commodities.equals("")){
			StringTokenizer st=new StringTokenizer(commodities,",");
			while(st.hasMoreTokens()){
				this.commodities.add(st.nextToken());
			}
		}
		this.commquery=commquery;
		this.dquery=dquery;
		this.cquery=cquery;
		this.outputraw=outputraw;
		this.source=source;
		
		// accounts has no null guard, and StringTokenizer throws NullPointerException on a null
		// string.
		StringTokenizer st=new StringTokenizer(accounts,",");
		while(st.hasMoreTokens()){
			this.accounts.add(st.nextToken());
		}	
	}
	
}
