package com.fe.scheduler;

/**
 * Helpers of the scheduler engine.
 */
public class SchedulerEngineUtils {

	/**
	 * Builds the Quartz cron expression "second minute hour day-of-month month day-of-week" from
	 * the fields of a scheduler or trigger row. An empty field means every ("*"). Quartz takes
	 * only one of day-of-month and day-of-week, so when neither is "?" the one left at "*"
	 * becomes "?" (day-of-week when both are).
	 */
	public String generateCronExpr(String second, String minute, String hour, String week, String day, String month) {
		second = orEvery(second);
		minute = orEvery(minute);
		hour = orEvery(hour);
		week = orEvery(week);
		day = orEvery(day);
		month = orEvery(month);

		if (!day.equals("?") && !week.equals("?")) {
			if (week.equals("*"))
				week = "?";
			else if (day.equals("*"))
				day = "?";
		}
		return second + " " + minute + " " + hour + " " + day + " " + month + " " + week;
	}

	private String orEvery(String field) {
		return (field == null || field.trim().equals("")) ? "*" : field.trim();
	}
}
