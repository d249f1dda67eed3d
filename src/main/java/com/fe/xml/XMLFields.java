/*
 * Holds one pair of string names, one per target; XMLCommodity keeps an ordered list of these.
 */
package com.fe.xml;

public class XMLFields {
	private String bloomberg;
	private String sqlserver;
	
	public String getBloomberg() {
		return bloomberg;
	}
	public void setBloomberg(String bloomberg) {
		this.bloomberg = bloomberg;
	}
	public String getSqlserver() {
		return sqlserver;
	}
	public void setSqlserver(String sqlserver) {
		this.sqlserver = sqlserver;
	}		
}
