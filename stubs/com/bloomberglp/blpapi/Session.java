/*
 * Stand-in for Bloomberg's Java API (com.bloomberglp.blpapi). The real library is not served by
 * any package registry, so this small replacement, written only from the calls made in
 * com.fe.connectbl, lets the project's code compile and run here against local data files.
 * See Session.java for the data-file format.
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

/**
 * A session whose "server" is a folder of plain data files.
 *
 * DATA FOLDER: the system property blpapi.stub.data (default target/blpapi-data, relative to the
 * working directory), e.g. java -Dblpapi.stub.data=/path/to/data ... start() returns false if the
 * folder does not exist. Only the service "//blp/refdata" can be opened.
 *
 * FILE NAMES: the security as requested, trimmed, with every character other than letters,
 * digits, '.', '-' and '_' replaced by '_': "CL1 Comdty" -> CL1_Comdty.csv / CL1_Comdty.ref.csv.
 *
 * HISTORICAL DATA (HistoricalDataRequest) reads <security>.csv:
 *     date,PX_LAST,PX_VOLUME
 *     2024-01-02,71.65,350000
 *     2024-01-03,72.70,
 * The first line names the columns: one column "date" (yyyy-MM-dd or yyyyMMdd) and one column
 * per field. Values are plain text with no quoting; an empty cell means no value on that date.
 * Blank lines and lines starting with '#' are skipped. Rows are returned in date order, limited
 * to startDate..endDate (yyyyMMdd, both inclusive; a bound not set is open). A date with no value
 * for any requested field is left out, as is a requested field with no value on a date.
 * Only periodicitySelection DAILY is supported; the other settings are accepted and ignored.
 *
 * REFERENCE DATA (ReferenceDataRequest) reads <security>.ref.csv, one "field,value" line per
 * field; an optional first line "field,value" is skipped. The value is everything after the
 * first comma, trimmed, so it may itself contain commas.
 *
 * Field names are matched without regard to case and come back in upper case.
 *
 * MISSING DATA: a security with no file comes back with a "securityError" element (holding a
 * "message") and an empty "fieldData". A requested field that the file does not have is listed
 * in a "fieldExceptions" array (elements with "fieldId" and "message") and is absent from
 * "fieldData".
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
	private File dataDir;

	public Session(SessionOptions options) {
		this.options = options;
	}

	public boolean start() {
		dataDir = new File(System.getProperty("blpapi.stub.data", "target/blpapi-data"));
		if (!dataDir.isDirectory()) {
			System.err.println("blpapi stand-in: data folder " + dataDir.getAbsolutePath()
					+ " not found (set -Dblpapi.stub.data); cannot reach " + options.describe());
			return false;
		}
		queue.add(status(Event.EventType.SESSION_STATUS, "SessionStarted"));
		return true;
	}

	public boolean openService(String name) {
		if (dataDir == null || !Service.REFDATA.equals(name)) {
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
		if (dataDir == null) {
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
			Element data = historical ? historical(sec, fields, start, end) : reference(sec, fields);
			Element root;
			if (historical) {
				root = new Element("HistoricalDataResponse");
				root.add(data);
			} else {
				root = new Element("ReferenceDataResponse");
				root.add(new Element("securityData")).appendElement(data);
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
		dataDir = null;
	}

	// ---- reading the data files ----

	private Element historical(String sec, List<String> fields, LocalDate start, LocalDate end) throws IOException {
		Element sd = new Element("securityData");
		sd.put("security", sec);
		Element rows = new Element("fieldData");
		File f = file(sec, ".csv");
		if (!f.isFile()) {
			sd.put("securityError", "Unknown security: no data file " + f.getPath());
			sd.add(rows);
			return sd;
		}
		List<String> lines = lines(f);
		String[] header = lines.isEmpty() ? new String[0] : lines.remove(0).split(",", -1);
		int dateCol = -1;
		int[] cols = new int[fields.size()];
		for (int k = 0; k < fields.size(); k++) {
			cols[k] = -1;
		}
		for (int c = 0; c < header.length; c++) {
			String h = header[c].trim();
			if (h.equalsIgnoreCase("date")) {
				dateCol = c;
			}
			for (int k = 0; k < fields.size(); k++) {
				if (h.equalsIgnoreCase(fields.get(k).trim())) {
					cols[k] = c;
				}
			}
		}
		if (dateCol < 0) {
			throw new IOException(f + ": header has no 'date' column");
		}
		exceptions(sd, fields, cols);
		TreeMap<LocalDate, Element> byDate = new TreeMap<>();
		for (String line : lines) {
			String[] cells = line.split(",", -1);
			LocalDate d = date(cells[dateCol]);
			if ((start != null && d.isBefore(start)) || (end != null && d.isAfter(end))) {
				continue;
			}
			Element row = new Element("fieldData");
			row.put("date", new Datetime(d));
			for (int k = 0; k < fields.size(); k++) {
				if (cols[k] >= 0 && cols[k] < cells.length && !cells[cols[k]].trim().isEmpty()) {
					row.put(fields.get(k).trim().toUpperCase(), cells[cols[k]].trim());
				}
			}
			if (row.numElements() > 1) {
				byDate.put(d, row);
			}
		}
		for (Element row : byDate.values()) {
			rows.appendElement(row);
		}
		sd.add(rows);
		return sd;
	}

	private Element reference(String sec, List<String> fields) throws IOException {
		Element sd = new Element("securityData");
		sd.put("security", sec);
		Element values = new Element("fieldData");
		File f = file(sec, ".ref.csv");
		if (!f.isFile()) {
			sd.put("securityError", "Unknown security: no data file " + f.getPath());
			sd.add(values);
			return sd;
		}
		Map<String, String> kv = new LinkedHashMap<>();
		for (String line : lines(f)) {
			int comma = line.indexOf(',');
			String key = (comma < 0 ? line : line.substring(0, comma)).trim().toUpperCase();
			if (!key.equals("FIELD") || kv.size() > 0) {
				kv.put(key, comma < 0 ? "" : line.substring(comma + 1).trim());
			}
		}
		int[] found = new int[fields.size()];
		for (int k = 0; k < fields.size(); k++) {
			String name = fields.get(k).trim().toUpperCase();
			found[k] = kv.containsKey(name) ? k : -1;
			if (found[k] >= 0) {
				values.put(name, kv.get(name));
			}
		}
		exceptions(sd, fields, found);
		sd.add(values);
		return sd;
	}

	/** Adds a fieldExceptions array for each field whose index in found is negative. */
	private static void exceptions(Element sd, List<String> fields, int[] found) {
		Element ex = new Element("fieldExceptions");
		for (int k = 0; k < fields.size(); k++) {
			if (found[k] < 0) {
				Element one = new Element("fieldException");
				one.put("fieldId", fields.get(k).trim().toUpperCase());
				one.put("message", "Field not found in data file");
				ex.appendElement(one);
			}
		}
		if (ex.numValues() > 0) {
			sd.add(ex);
		}
	}

	private File file(String security, String suffix) {
		return new File(dataDir, security.trim().replaceAll("[^A-Za-z0-9._-]", "_") + suffix);
	}

	private static List<String> lines(File f) throws IOException {
		List<String> out = new ArrayList<>();
		for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
			if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
				out.add(line);
			}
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
