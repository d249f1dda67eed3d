package com.fe.scheduler.pluggin;

import com.fe.Config;
import com.fe.client.ClientErrorMgmt;
import com.fe.data.BBSyncTrigger;
import com.fe.db.BBSyncDB;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Scheduler plug-in over the Bloomberg download schedules of BBSync: each scheduler using it
 * keeps one bbsync row (with its fields and tickers), and the int the actions take and return is
 * that row's id.
 * The form map uses the bbsync column names, as fetchData returns them: name, is_mkt_securitydb,
 * date_option, date_recentnumber, date_from and date_to (dd/MM/yyyy), fieldsids (field mapping
 * ids, a collection or a "," or "|" separated string), tickers (comma separated), marketsector,
 * timezone and the trigger: trigger_type (1, 2 or 3, 0 for none), trigger_time (HH:mm, or
 * trigger_hour and trigger_minute), trigger_days, trigger_day, trigger_week, trigger_dailyhour.
 */
public class SchedulerBloombergPlugin implements PlugginInterface {

	/**
	 * Registered name of the plug-in, also the field type of the form field embedding it
	 * (FlexiField.TYPE_BLOOMBERG_PLUGGIN).
	 */
	public static final String PLUGGIN_IN = "bloombergpluggin";

	private static final String DATE_FORMAT = "dd/MM/yyyy";
	private static final String TIME_FORMAT = "HH:mm";

	private Logger log = Logger.getLogger(SchedulerBloombergPlugin.class);

	public SchedulerBloombergPlugin() {
	}

	private static String getDBName() {
		return Config.getString("db_bbsync_name");
	}

	/**
	 * Inserts a new download schedule.
	 * @return the id of the new schedule
	 */
	public int addAction(Map myForm, HttpServletRequest req) throws Exception {
		return saveSchedule(0, myForm);
	}

	/**
	 * Updates the schedule; an id of zero or less inserts a new one.
	 * @return the id of the schedule
	 */
	public int updateAction(int id, Map myForm, HttpServletRequest req) throws Exception {
		return saveSchedule(id, myForm);
	}

	/**
	 * @return the schedule in the form's keys (dates as dd/MM/yyyy, plus trigger_hour and
	 *         trigger_minute from trigger_time), or null when there is no schedule with this id
	 */
	public Map fetchData(int id, HttpServletRequest req) throws Exception {
		BBSyncDB bbdb = BBSyncDB.getBBSyncDB();
		try {
			bbdb.connectDB(getDBName());
			Map data = bbdb.getDownloadQuery(id);
			if (data == null)
				return null;

			Object fromdate = data.get("date_from");
			if (fromdate instanceof Date) {
				data.put("date_from", new SimpleDateFormat(DATE_FORMAT).format((Date) fromdate));
			}
			Object todate = data.get("date_to");
			if (todate instanceof Date) {
				data.put("date_to", new SimpleDateFormat(DATE_FORMAT).format((Date) todate));
			}

			if (data.get("trigger_time") instanceof String) {
				try {
					Date time = new SimpleDateFormat(TIME_FORMAT).parse((String) data.get("trigger_time"));
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(time);
					data.put("trigger_hour", calendar.get(Calendar.HOUR_OF_DAY));
					data.put("trigger_minute", calendar.get(Calendar.MINUTE));
				} catch (ParseException e) {
					// an unreadable time only leaves out the hour and minute
				}
			}
			return data;
		} catch (Exception e) {
			ClientErrorMgmt.reportError(e, "Couldn't read Bloomberg download id:" + id);
			throw e;
		} finally {
			close(bbdb);
		}
	}

	/**
	 * Deletes the schedule with its fields and tickers.
	 */
	public void deleteAction(int id, HttpServletRequest req) throws Exception {
		BBSyncDB bbdb = BBSyncDB.getBBSyncDB();
		try {
			bbdb.connectDB(getDBName());
			bbdb.deleteQuery(id);
		} catch (Exception e) {
			ClientErrorMgmt.reportError(e, "Couldn't delete Bloomberg download id:" + id);
			throw e;
		} finally {
			close(bbdb);
		}
	}

	public PlugginData getPlugginData() {
		return new PlugginData(PLUGGIN_IN, "Bloomberg Download", "Downloads Bloomberg data of the given tickers and fields");
	}

	/**
	 * Text of the schedule held in the form, one "label: value" line per value that is set; it is
	 * what gets versioned when the scheduler has no script of its own.
	 */
	public String getText(Map form) {
		StringBuffer text = new StringBuffer();
		if (form == null)
			return "";
		text.append("## Bloomberg Download ##\n");
		appendLine(text, "Name", form.get("name"));
		appendLine(text, "Tickers", form.get("tickers"));
		appendLine(text, "Fields", fieldIdsText(form.get("fieldsids")));
		appendLine(text, "Market sector", form.get("marketsector"));
		appendLine(text, "Market/Security DB", form.get("is_mkt_securitydb"));
		appendLine(text, "Date option", form.get("date_option"));
		appendLine(text, "Recent number", form.get("date_recentnumber"));
		appendLine(text, "Date from", dateText(form.get("date_from")));
		appendLine(text, "Date to", dateText(form.get("date_to")));
		appendLine(text, "Trigger type", form.get("trigger_type"));
		appendLine(text, "Trigger time", triggerTime(form));
		appendLine(text, "Trigger days", form.get("trigger_days"));
		appendLine(text, "Trigger day", form.get("trigger_day"));
		appendLine(text, "Trigger week", form.get("trigger_week"));
		appendLine(text, "Trigger daily hour", form.get("trigger_dailyhour"));
		appendLine(text, "Timezone", form.get("timezone"));
		return text.toString();
	}

	/**
	 * Checks and converts the form before anything is written, then saves the schedule.
	 */
	private int saveSchedule(int id, Map form) throws Exception {
		if (form == null)
			throw new Exception("No Bloomberg download data given");

		String name = getString(form, "name");
		if (name == null)
			throw new Exception("The Bloomberg download needs a name");

		String isMktSecurityDb = getString(form, "is_mkt_securitydb");
		String dateOption = getString(form, "date_option");
		Integer recentNumber = getInteger(form, "date_recentnumber");
		java.sql.Date dateFrom = getDate(form, "date_from");
		java.sql.Date dateTo = getDate(form, "date_to");
		Vector fieldIds = getFieldIds(form.get("fieldsids"));
		String tickers = getTickers(form.get("tickers"));
		String marketsector = getString(form, "marketsector");
		String timezone = getString(form, "timezone");
		BBSyncTrigger trigger = getTrigger(form);

		BBSyncDB bbdb = BBSyncDB.getBBSyncDB();
		try {
			bbdb.connectDB(getDBName());
			int savedId = bbdb.saveSchedule(id, name, isMktSecurityDb, dateOption, dateFrom, dateTo,
					recentNumber != null ? recentNumber.intValue() : 0, fieldIds, tickers, trigger, marketsector, timezone);
			log.debug("Bloomberg download saved id:" + savedId);
			return savedId;
		} catch (Exception e) {
			ClientErrorMgmt.reportError(e, "Couldn't save Bloomberg download id:" + id);
			throw e;
		} finally {
			close(bbdb);
		}
	}

	private BBSyncTrigger getTrigger(Map form) throws Exception {
		BBSyncTrigger trigger = new BBSyncTrigger();
		Integer type = getInteger(form, "trigger_type");
		trigger.setSynctype(type != null ? type.intValue() : 0);
		trigger.setTime(triggerTime(form));
		trigger.setDays(getString(form, "trigger_days"));
		Integer day = getInteger(form, "trigger_day");
		trigger.setDay(day != null ? day.intValue() : 0);
		trigger.setWeek(getInteger(form, "trigger_week"));
		trigger.setDailyhour(getInteger(form, "trigger_dailyhour"));
		return trigger;
	}

	/**
	 * trigger_time as given, or built as HH:mm from trigger_hour and trigger_minute.
	 */
	private String triggerTime(Map form) {
		String time = getString(form, "trigger_time");
		if (time == null) {
			try {
				Integer hour = getInteger(form, "trigger_hour");
				Integer minute = getInteger(form, "trigger_minute");
				if (hour != null) {
					time = String.format("%02d:%02d", hour, minute != null ? minute : 0);
				}
			} catch (Exception e) {
				// not numbers: no time
			}
		}
		return time;
	}

	/**
	 * @return the trimmed value as a string, or null when missing or empty
	 */
	private static String getString(Map form, String key) {
		Object value = form.get(key);
		if (value == null)
			return null;
		String s = value.toString().trim();
		return s.equals("") ? null : s;
	}

	private static Integer getInteger(Map form, String key) throws Exception {
		Object value = form.get(key);
		if (value instanceof Number)
			return ((Number) value).intValue();
		if (value instanceof Boolean)
			return ((Boolean) value).booleanValue() ? 1 : 0;
		String s = getString(form, key);
		if (s == null)
			return null;
		try {
			return Integer.valueOf(s);
		} catch (NumberFormatException e) {
			throw new Exception("Invalid number for " + key + ": " + s);
		}
	}

	private static java.sql.Date getDate(Map form, String key) throws Exception {
		Object value = form.get(key);
		if (value instanceof Date)
			return new java.sql.Date(((Date) value).getTime());
		String s = getString(form, key);
		if (s == null)
			return null;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
			sdf.setLenient(false);
			return new java.sql.Date(sdf.parse(s).getTime());
		} catch (ParseException e) {
			throw new Exception("Invalid date for " + key + " (" + DATE_FORMAT + "): " + s);
		}
	}

	/**
	 * The field mapping ids as numeric strings, the form BBSyncDB.saveSchedule stores.
	 */
	private static Vector getFieldIds(Object value) throws Exception {
		Vector ids = new Vector();
		if (value == null)
			return ids;
		Collection items = null;
		if (value instanceof Collection) {
			items = (Collection) value;
		} else if (value instanceof Object[]) {
			items = java.util.Arrays.asList((Object[]) value);
		} else {
			items = new Vector();
			for (String token : value.toString().split("[,|;\\s]+")) {
				items.add(token);
			}
		}
		for (Object item : items) {
			if (item == null)
				continue;
			String id = item.toString().trim();
			if (id.equals(""))
				continue;
			try {
				ids.add(Integer.parseInt(id) + "");
			} catch (NumberFormatException e) {
				throw new Exception("Invalid field id: " + id);
			}
		}
		return ids;
	}

	/**
	 * Comma separated tickers; never null, as the database side splits it.
	 */
	private static String getTickers(Object value) {
		if (value == null)
			return "";
		if (value instanceof Collection) {
			String tickers = "";
			for (Object ticker : (Collection) value) {
				if (ticker != null && !ticker.toString().trim().equals(""))
					tickers += (tickers.equals("") ? "" : ",") + ticker.toString().trim();
			}
			return tickers;
		}
		return value.toString().trim();
	}

	private static Object fieldIdsText(Object value) {
		try {
			Vector ids = getFieldIds(value);
			if (ids.isEmpty())
				return null;
			String text = "";
			for (Object id : ids) {
				text += (text.equals("") ? "" : ",") + id;
			}
			return text;
		} catch (Exception e) {
			return value;
		}
	}

	private static Object dateText(Object value) {
		if (value instanceof Date)
			return new SimpleDateFormat(DATE_FORMAT).format((Date) value);
		return value;
	}

	private static void appendLine(StringBuffer text, String label, Object value) {
		if (value == null)
			return;
		String s = value.toString().trim();
		if (s.equals(""))
			return;
		text.append(label).append(": ").append(s).append("\n");
	}

	private void close(BBSyncDB bbdb) {
		try {
			bbdb.closeDB();
		} catch (Exception e) {
			log.error("Error while closing the connection e:" + e.getMessage());
		}
	}
}
