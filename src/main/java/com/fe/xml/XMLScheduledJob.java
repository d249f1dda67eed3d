/*
 * Describes one scheduled job read from an XML mapping file: timing values kept as strings, plus
 * file, folder and database settings. getSchedulerMapping parses the file with Digester into a
 * Vector of these jobs, filling each job from its element's attributes through the setters. The
 * number methods turn the stored strings into ints, with -1 standing for absent or non-numeric
 * text.
 */
package com.fe.xml;

import java.io.File;
import java.util.Vector;

import org.apache.commons.digester.Digester;

public class XMLScheduledJob {
	private String weekday;
	private String hour;
	private String minute;
	private String days;
	private String filename;
	private String confolder;
	private String database;

	
	/**
	 * @return the filename
	 */
	public String getFilename() {
		return filename;
	}
	
	
	
	/**
	 * @return the confolder
	 */
	public String getConfolder() {
		return confolder;
	}

	/**
	 * @param confolder the confolder to set
	 */
	public void setConfolder(String confolder) {
		this.confolder = confolder;
	}

	/**
	 * @return the database
	 */
	public String getDatabase() {
		return database;
	}

	/**
	 * @param database the database to set
	 */
	public void setDatabase(String database) {
		this.database = database;
	}

	/**
	 * @param filename the filename to set
	 */
	public void setFilename(String filename) {
		this.filename = filename;
	}
	public String getWeekday() {
		return weekday;
	}
	public void setWeekday(String weekday) {
		this.weekday = weekday;
	}
	public String getHour() {
		return hour;
	}
	public void setHour(String hour) {
		this.hour = hour;
	}
	public String getMinute() {
		return minute;
	}
	public void setMinute(String minute) {
		this.minute = minute;
	}
	public String getDays() {
		return days;
	}
	public void setDays(String days) {
		this.days = days;
	}	
	
	public static Vector getSchedulerMapping(String file) throws Exception{
        Digester digester = new Digester();
        // No DTD or schema check is done, so the file need not declare one.
        digester.setValidating(false);        
        // do not resolve external entities from the mapping file
        digester.setFeature("http://xml.org/sax/features/external-general-entities", false);
        digester.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // This Vector is the first object on Digester's stack and is what parse returns.
        digester.addObjectCreate("mapping/scheduler","java.util.Vector");
        digester.addSetProperties("mapping/scheduler");				
        digester.addObjectCreate("mapping/scheduler/job", "com.fe.xml.XMLScheduledJob");
        // Each attribute of a job element is passed to the setter of the same name, for example
        // minute="30" calls setMinute("30").
        digester.addSetProperties("mapping/scheduler/job");       
        // When a job element closes, it is passed to add on the Vector beneath it, so jobs keep
        // their document order.
        digester.addSetNext("mapping/scheduler/job", "add", "com.fe.xml.XMLScheduledJob");
        return (Vector)digester.parse(new File(file));
	}

	// weekday is not mapped to a number; always returns -1
	public int getWeekdayNumber(){
		int w = -1;
		if(weekday!=null){
			
		}
		return w;
	}
	
	public int getHourNumber(){
		return getNumber(hour);
	}
	
	public int getMinuteNumber(){
		return getNumber(minute);
	}
	
	public int getDaysNumber(){
		return getNumber(days);
	}
	
	private int getNumber(String text){
		// parseInt throws on null or non-numeric text, including surrounding spaces, and the catch
		// keeps -1; for example "07" gives 7 but " 7" gives -1, and a stored "-1" cannot be told
		// apart from a failure.
		int ret = -1;
		try{
			ret = Integer.parseInt(text);
		}catch(Exception e){
		}
		return ret;
	}
	
}
