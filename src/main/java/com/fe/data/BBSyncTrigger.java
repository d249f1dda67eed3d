package com.fe.data;

/**
 * Trigger of a Bloomberg download schedule: its type (1, 2 or 3) and the time, days, day, week and daily hour it fires at.
 */
public class BBSyncTrigger {

	private int synctype;

	private String time;

	private String days;

	private int day;

	private Integer week;

	private Integer dailyhour;

	public BBSyncTrigger() {
	}

	public int getSynctype() {
		return synctype;
	}

	public void setSynctype(int synctype) {
		this.synctype = synctype;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getDays() {
		return days;
	}

	public void setDays(String days) {
		this.days = days;
	}

	public int getDay() {
		return day;
	}

	public void setDay(int day) {
		this.day = day;
	}

	public Integer getWeek() {
		return week;
	}

	public void setWeek(Integer week) {
		this.week = week;
	}

	public Integer getDailyhour() {
		return dailyhour;
	}

	public void setDailyhour(Integer dailyhour) {
		this.dailyhour = dailyhour;
	}
}
