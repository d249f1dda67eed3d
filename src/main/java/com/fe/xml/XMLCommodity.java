/*
 * Holds one commodity entry: a name, a raw contracts string, a market sector string, and an
 * ordered Vector of XMLFields pairs appended one at a time through addFields. getContractsAsList
 * derives a token list from the stored contracts string on demand.
 */
package com.fe.xml;

import com.fe.util.InputStringTokenParser;

import java.util.List;
import java.util.Vector;

public class XMLCommodity {
	
	private String name;
	private String contracts;
	private String bloombergmarketsector;
	private Vector fields;
	
	public XMLCommodity() {
		// Created here so addFields works on a fresh object and getFields never returns null.
		fields = new Vector();
	}

	public String getBloombergmarketsector() {
		return bloombergmarketsector;
	}

	public void setBloombergmarketsector(String bloombergmarketsector) {
		this.bloombergmarketsector = bloombergmarketsector;
	}

	public String getContracts() {
		return contracts;
	}
	
	public List getContractsAsList(){		
		// Rebuilt from the current contracts string on each call; the token splitting itself is
		// done by InputStringTokenParser.
		return new InputStringTokenParser(contracts).parseFreeTextTokensTrim();
	}

	public void setContracts(String contracts) {
		this.contracts = contracts;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void addFields(XMLFields f) {
		fields.add(f);
	}
	
	public Vector getFields() {
		// Returns the live Vector, so a caller that changes it changes this commodity's fields.
		return fields;
	}

}
