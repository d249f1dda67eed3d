package com.fe.xml;

import java.util.Vector;

/**
 * A ticker element of a Reuters response file, with its fields (XMLRtrsFields).
 */
public class XMLRtrsTickers {

	private String name;
	private Vector<XMLRtrsFields> fields = new Vector<XMLRtrsFields>();

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void addField(XMLRtrsFields field) {
		fields.add(field);
	}
	public Vector<XMLRtrsFields> getFields() {
		return fields;
	}

}
