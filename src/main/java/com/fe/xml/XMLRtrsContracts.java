/*
 * Plain holder for two independent strings, cdate and val, each with its own accessors.
 */
package com.fe.xml;

public class XMLRtrsContracts {
	
	private String cdate;
	private String val;
	
	public String getCdate() {
		return cdate;
	}
	public void setCdate(String cdate) {
		this.cdate = cdate;
	}
	public String getVal() {
		return val;
	}
	public void setVal(String val) {
		this.val = val;
	}

}
