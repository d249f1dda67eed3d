package com.fe.data;

/**
 * Holds each part of a schedule expression as its own string, one per time unit, plus the injected
 * code. Values are stored exactly as given and are not parsed or range-checked here, so a bad part
 * only shows up where it is used.
 */
public class SchedulerTrigger {
	private String exp_second;
	private String exp_minute;
	private String exp_hour;
	private String exp_week;
	private String exp_day;
	private String exp_month;
    /**
     * Stored as given; this class neither runs nor inspects it.
     */
    private String inject_code;

    /**
	 * @return the inject_code
	 */
	public String getInject_code() {
		return inject_code;
	}
	/**
	 * @param injectCode the inject_code to set
	 */
	public void setInject_code(String injectCode) {
		inject_code = injectCode;
	}
	/**
	 * @return the exp_second
	 */
	public String getExp_second() {
		return exp_second;
	}
	/**
	 * @param exp_second the exp_second to set
	 */
	public void setExp_second(String exp_second) {
		this.exp_second = exp_second;
	}
	/**
	 * @return the exp_minute
	 */
	public String getExp_minute() {
		return exp_minute;
	}
	/**
	 * @param exp_minute the exp_minute to set
	 */
	public void setExp_minute(String exp_minute) {
		this.exp_minute = exp_minute;
	}
	/**
	 * @return the exp_hour
	 */
	public String getExp_hour() {
		return exp_hour;
	}
	/**
	 * @param exp_hour the exp_hour to set
	 */
	public void setExp_hour(String exp_hour) {
		this.exp_hour = exp_hour;
	}
	/**
	 * @return the exp_week
	 */
	public String getExp_week() {
		return exp_week;
	}
	/**
	 * @param exp_week the exp_week to set
	 */
	public void setExp_week(String exp_week) {
		this.exp_week = exp_week;
	}
	/**
	 * @return the exp_day
	 */
	public String getExp_day() {
		return exp_day;
	}
	/**
	 * @param exp_day the exp_day to set
	 */
	public void setExp_day(String exp_day) {
		this.exp_day = exp_day;
	}
	/**
	 * @return the exp_month
	 */
	public String getExp_month() {
		return exp_month;
	}
	/**
	 * @param exp_month the exp_month to set
	 */
	public void setExp_month(String exp_month) {
		this.exp_month = exp_month;
	}

}
