package com.fe.data;

import java.util.Date;

/**
 * One record of a data table: the contract name, its date and its numeric value.
 */
public class Contract {

	private String name = null;

	private Date cdate = null;

	private double value = 0;

	public Contract() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Date getCdate() {
		return cdate;
	}

	public void setCdate(Date cdate) {
		this.cdate = cdate;
	}

	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}
}
