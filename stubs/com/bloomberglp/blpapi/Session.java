/*
 * Stand-in for Bloomberg's Java API (com.bloomberglp.blpapi). The real library is not served by
 * any package registry, so this small replacement, written only from the calls made in
 * com.fe.connectbl, lets the project's code compile and run here against a local data file.
 * See Session.java for the data file format.
 */
package com.bloomberglp.blpapi;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

/**
 * A session whose "server" is one plain data file of securities, fields, dates and values.
 *
 * DATA FILE: the system property blpapi.datafile (default data/blpapi-sample.csv, relative to
 * the working directory); pom.xml sets it for jetty:run and the tests. start() returns false if
 * the file does not exist. It is read on start(). Only the service "//blp/refdata" can be opened.
 *
 * FORMAT: one value a line, "security,field,date,value":
 *     security,field,date,value
 *     CL1 Comdty,PX_LAST,2025-01-02,73.13
 *     CL1 Comdty,FUT_LAST_TRADE_DT,,2025-01-21
 * The security is as requested ("CL1 Comdty"), the field is matched without regard to case and
 * comes back in upper case, the date is yyyy-MM-dd or yyyyMMdd. A line with a date is a daily
 * historical value; a line with an empty date is a reference value. The value is everything
 * after the third comma, trimmed, so it may itself contain commas. Blank lines, lines starting
 * with '#' and a first line "security,field,date,value" are skipped.
 *
 * HISTORICAL DATA (HistoricalDataRequest): rows in date order, limited to startDate..endDate
 * (yyyyMMdd, both inclusive; a bound not set is open). A date with no value for any requested
 * field is left out, as is a requested field with no value on a date. Only periodicitySelection
 * DAILY is supported; the other settings are accepted and ignored.
 * REFERENCE DATA (ReferenceDataRequest): the reference values of the requested fields.
 *
 * MISSING DATA: a security with no line of the request's kind comes back with a "securityError"
 * element (holding a "message") and an empty "fieldData". A requested field that the security
 * has no line for is listed in a "fieldExceptions" array (elements with "fieldId" and "message")
 * and is absent from "fieldData".
 *
 * EVENTS: start() queues a SESSION_STATUS event and openService() a SERVICE_STATUS event.
 * sendRequest() answers at once with one message per security, each in its own event:
 * PARTIAL_RESPONSE for all but the last, RESPONSE for the last (a request with no securities
 * gets a single empty RESPONSE). Message layout:
 *   historical: securityData { security, [securityError], [fieldExceptions], fieldData[] }
 *               where each fieldData value is { date, FIELD1, FIELD2, ... }
 *   reference:  securityData[] holding one { security, [securityError], [fieldExceptions],
 *               fieldData { FIELD1, FIELD2, ... } }
 * nextEvent() with nothing queued returns a TIMEOUT event with no messages instead of blocking.
 */
public class Session {
	private static final DateTimeFormatter YMD = DateTimeFormatter.ofPattern("yyyyMMdd");

	private final SessionOptions options;
	private final Deque<Event> queue = new ArrayDeque<>();
	private final Map<String, Service> services = new LinkedHashMap<>();
	/** The lines of the data file, each {security, FIELD, date or "", value}; null until started. */
	private List<String[]> data;

	public Session(SessionOptions options) {
		this.options = options;
	}

	public boolean start() {
		File file = new File(System.getProperty("blpapi.datafile", "data/blpapi-sample.csv"));
		if (!file.isFile()) {
			System.err.println("blpapi stand-in: data file " + file.getAbsolutePath()
					+ " not found (set -Dblpapi.datafile); cannot reach " + options.describe());
			return false;
		}
		try {
			data = read(file);
		} catch (IOException e) {
			System.err.println("blpapi stand-in: cannot read " + file + ": " + e);
			return false;
		}
		queue.add(status(Event.EventType.SESSION_STATUS, "SessionStarted"));
		return true;
	}

	public boolean openService(String name) {
		if (data == null || !Service.REFDATA.equals(name)) {
			return false;
		}
		services.put(name, new Service(name));
		queue.add(status(Event.EventType.SERVICE_STATUS, "ServiceOpened"));
		return true;
	}

	public Service getService(String name) {
		Service s = services.get(name);
		if (s == null) {
			throw new NotFoundException("Service " + name + " is not open");
		}
		return s;
	}

	/** The second argument is passed as null by every caller and is ignored. */
	public void sendRequest(Request request, Object correlationId) throws IOException {
		if (data == null) {
			throw new IllegalStateException("Session not started");
		}
		boolean historical = Service.HISTORICAL.equals(request.operation());
		String periodicity = request.setting("periodicitySelection");
		if (historical && periodicity != null && !periodicity.equalsIgnoreCase("DAILY")) {
			throw new UnsupportedOperationException("blpapi stand-in: only DAILY periodicity, not " + periodicity);
		}
		List<String> fields = request.getElement("fields").valuesAsStrings();
		List<String> securities = request.getElement("securities").valuesAsStrings();
		LocalDate start = date(request.setting("startDate"));
		LocalDate end = date(request.setting("endDate"));
		for (int i = 0; i < securities.size(); i++) {
			String sec = securities.get(i);
			Element sd = historical ? historical(sec, fields, start, end) : reference(sec, fields);
			Element root;
			if (historical) {
				root = new Element("HistoricalDataResponse");
				root.add(sd);
			} else {
				root = new Element("ReferenceDataResponse");
				root.add(new Element("securityData")).appendElement(sd);
			}
			boolean last = i == securities.size() - 1;
			queue.add(new Event(last ? Event.EventType.RESPONSE : Event.EventType.PARTIAL_RESPONSE,
					List.of(new Message(root))));
		}
		if (securities.isEmpty()) {
			queue.add(new Event(Event.EventType.RESPONSE, Collections.emptyList()));
		}
	}

	public Event nextEvent() {
		Event e = queue.poll();
		return e != null ? e : new Event(Event.EventType.TIMEOUT, Collections.emptyList());
	}

	public void stop() {
		queue.clear();
		services.clear();
		data = null;
	}

	// ---- answering from the data file ----

	private Element historical(String sec, List<String> fields, LocalDate start, LocalDate end) {
		Element sd = new Element("securityData");
		sd.put("security", sec);
		Element rows = new Element("fieldData");
		List<String[]> lines = lines(sec, l -> !l[2].isEmpty());
		if (lines.isEmpty()) {
			sd.put("securityError", "Unknown security: no historical data for " + sec.trim());
			sd.add(rows);
			return sd;
		}
		exceptions(sd, fields, lines);
		TreeMap<LocalDate, Element> byDate = new TreeMap<>();
		for (String[] l : lines) {
			LocalDate d = date(l[2]);
			if ((start != null && d.isBefore(start)) || (end != null && d.isAfter(end)) || !requested(fields, l[1])) {
				continue;
			}
			Element row = byDate.get(d);
			if (row == null) {
				row = new Element("fieldData");
				row.put("date", new Datetime(d));
				byDate.put(d, row);
			}
			row.put(l[1], l[3]);
		}
		for (Element row : byDate.values()) {
			rows.appendElement(row);
		}
		sd.add(rows);
		return sd;
	}

	private Element reference(String sec, List<String> fields) {
		Element sd = new Element("securityData");
		sd.put("security", sec);
		Element values = new Element("fieldData");
		List<String[]> lines = lines(sec, l -> l[2].isEmpty());
		if (lines.isEmpty()) {
			sd.put("securityError", "Unknown security: no reference data for " + sec.trim());
			sd.add(values);
			return sd;
		}
		exceptions(sd, fields, lines);
		for (String[] l : lines) {
			if (requested(fields, l[1])) {
				values.put(l[1], l[3]);
			}
		}
		sd.add(values);
		return sd;
	}

	/** The data lines of the security that pass the test. */
	private List<String[]> lines(String sec, Predicate<String[]> test) {
		List<String[]> out = new ArrayList<>();
		for (String[] l : data) {
			if (l[0].equals(sec.trim()) && test.test(l)) {
				out.add(l);
			}
		}
		return out;
	}

	private static boolean requested(List<String> fields, String field) {
		for (String f : fields) {
			if (f.trim().equalsIgnoreCase(field)) {
				return true;
			}
		}
		return false;
	}

	/** Adds a fieldExceptions array for each requested field that no line has. */
	private static void exceptions(Element sd, List<String> fields, List<String[]> lines) {
		Element ex = new Element("fieldExceptions");
		for (String f : fields) {
			boolean found = false;
			for (String[] l : lines) {
				found |= l[1].equalsIgnoreCase(f.trim());
			}
			if (!found) {
				Element one = new Element("fieldException");
				one.put("fieldId", f.trim().toUpperCase());
				one.put("message", "Field not found in data file");
				ex.appendElement(one);
			}
		}
		if (ex.numValues() > 0) {
			sd.add(ex);
		}
	}

	private static List<String[]> read(File f) throws IOException {
		List<String[]> out = new ArrayList<>();
		for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
			String t = line.trim();
			if (t.isEmpty() || t.startsWith("#") || (out.isEmpty() && t.equalsIgnoreCase("security,field,date,value"))) {
				continue;
			}
			String[] cells = line.split(",", 4);
			if (cells.length < 4) {
				throw new IOException(f + ": not security,field,date,value: " + line);
			}
			out.add(new String[] { cells[0].trim(), cells[1].trim().toUpperCase(), cells[2].trim(), cells[3].trim() });
		}
		return out;
	}

	/** yyyyMMdd or yyyy-MM-dd; null stays null. */
	private static LocalDate date(String s) {
		return s == null ? null : LocalDate.parse(s.trim().replace("-", ""), YMD);
	}

	private static Event status(Event.EventType type, String what) {
		return new Event(type, List.of(new Message(new Element(what))));
	}
}
