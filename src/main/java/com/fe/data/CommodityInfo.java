/*
 * Serializable bean holding one commodity record: a Long id and fourteen String fields, each with
 * a getter and a setter that store and return the value exactly as given, with no checks or
 * conversions. Values that look numeric, such as the multiplefactor pair, are kept as text, so any
 * parsing is left to whoever reads them.
 */
package com.fe.data;

import java.io.Serializable;

public class CommodityInfo implements Serializable {

	/**
	 * Boxed Long, so it stays null until set, unlike the primitive long id in FlexiField, which
	 * starts at 0.
	 */
	private Long id;
	private String bbticker;
	private String fepricesample;
	private String fetradeunit;
	private String glsample;
	private String glticker;
	/**
	 * Held as a String, so a value that is not a number is accepted here and only fails where some
	 * caller parses it.
	 */
	private String multiplefactor;
	private String multiplefactorbn;
	private String name;
	private String nepricesample;
	private String netradeunit;
	private String nename;
	private String sector;
	private String units;
	/**
	 * This field and multiplefactor have their accessors placed first, but like every field here
	 * it is null until its setter runs.
	 */
	private String commodity;
	/**
	 * @return the multiplefactor
	 */
	public String getMultiplefactor() {
		return multiplefactor;
	}
	/**
	 * @param multiplefactor the multiplefactor to set
	 */
	public void setMultiplefactor(String multiplefactor) {
		this.multiplefactor = multiplefactor;
	}
	/**
	 * @return the commodity
	 */
	public String getCommodity() {
		return commodity;
	}
	/**
	 * @param commodity the commodity to set
	 */
	public void setCommodity(String commodity) {
		this.commodity = commodity;
	}
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getBbticker() {
		return bbticker;
	}
	public void setBbticker(String bbticker) {
		this.bbticker = bbticker;
	}
	public String getFepricesample() {
		return fepricesample;
	}
	public void setFepricesample(String fepricesample) {
		this.fepricesample = fepricesample;
	}
	public String getFetradeunit() {
		return fetradeunit;
	}
	public void setFetradeunit(String fetradeunit) {
		this.fetradeunit = fetradeunit;
	}
	public String getGlsample() {
		return glsample;
	}
	public void setGlsample(String glsample) {
		this.glsample = glsample;
	}
	public String getGlticker() {
		return glticker;
	}
	public void setGlticker(String glticker) {
		this.glticker = glticker;
	}
	public String getMultiplefactorbn() {
		return multiplefactorbn;
	}
	public void setMultiplefactorbn(String multiplefactorbn) {
		this.multiplefactorbn = multiplefactorbn;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getNepricesample() {
		return nepricesample;
	}
	public void setNepricesample(String nepricesample) {
		this.nepricesample = nepricesample;
	}
	public String getNetradeunit() {
		return netradeunit;
	}
	public void setNetradeunit(String netradeunit) {
		this.netradeunit = netradeunit;
	}
	public String getNename() {
		return nename;
	}
	public void setNename(String nename) {
		this.nename = nename;
	}
	public String getSector() {
		return sector;
	}
	public void setSector(String sector) {
		this.sector = sector;
	}
	public String getUnits() {
		return units;
	}
	public void setUnits(String units) {
		this.units = units;
	}


}
