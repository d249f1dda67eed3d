package com.fe.xml;

import java.util.Vector;

/**
 * A field element of a Reuters response file, with its date/value sets (XMLRtrsContracts).
 */
public class XMLRtrsFields {

	private String name;
	private Vector<XMLRtrsContracts> contracts = new Vector<XMLRtrsContracts>();

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void addContract(XMLRtrsContracts contract) {
		contracts.add(contract);
	}
	public Vector<XMLRtrsContracts> getContracts() {
		return contracts;
	}

}
