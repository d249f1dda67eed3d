/*
 * Stand-in for the Reuters spreadsheet add-in that answers the download requests of
 * com.fe.rhino.RtrsDownload. The add-in (a spreadsheet program on a Windows host) cannot be had,
 * so this small program, written only from what RtrsDownload writes and reads, does its part:
 * it watches the request folder of the share and answers each request from a data file.
 *
 * START: java stubs/reuters/XLAddin.java [REQUEST_DIR RESPONSE_DIR STATUS_DIR DATA_FILE]
 * (defaults target/rtrs/request, target/rtrs/response, target/rtrs/status, data/rtrs-sample.csv);
 * scripts/services.sh starts it in the background. The folders are the local paths of the Samba
 * share that the settings rtrs_download_xml_reqfolder, _resfolder and _statusfolder name.
 *
 * DATA FILE: one value a line, "ticker,field,date,value" with the date yyyy-MM-dd; blank lines,
 * lines starting with '#' and a first line "ticker,field,date,value" are skipped. It is read
 * again for each request, so it may be changed while the program runs.
 *
 * REQUEST (STEM_query.xml): <request><startdate>yyyy/M/d</startdate><enddate>..</enddate>
 * <fields><field>F</field>..</fields><tickers><ticker>T</ticker>..</tickers></request>.
 * On finding one it writes STEM_status.xml (<status>...</status>, what it is doing), then
 * STEM_response.xml and deletes the request:
 *   <response><ticker name="T"><field name="F"><set><cdate>M/d/yyyy</cdate><val>V</val></set>..
 *   </field></ticker></response>
 * with the values of each requested ticker and field (ticker matched as written, field without
 * regard to case) from startdate to enddate, both inclusive, in date order; a ticker or field
 * without values is left out. When no requested ticker has a value in the range, or the request
 * can't be read, the response holds only <status code="failed" message="..."/>.
 */
package reuters;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class XLAddin {

	private static final DateTimeFormatter REQUEST_DATE = DateTimeFormatter.ofPattern("yyyy/M/d");
	private static final DateTimeFormatter RESPONSE_DATE = DateTimeFormatter.ofPattern("M/d/yyyy");

	private final File reqdir, resdir, statusdir, datafile;

	public XLAddin(File reqdir, File resdir, File statusdir, File datafile) {
		this.reqdir = reqdir;
		this.resdir = resdir;
		this.statusdir = statusdir;
		this.datafile = datafile;
	}

	public static void main(String[] args) throws Exception {
		String[] a = args.length >= 4 ? args
				: new String[] { "target/rtrs/request", "target/rtrs/response", "target/rtrs/status", "data/rtrs-sample.csv" };
		XLAddin addin = new XLAddin(new File(a[0]), new File(a[1]), new File(a[2]), new File(a[3]));
		System.out.println("Reuters add-in stand-in watching " + addin.reqdir.getAbsolutePath());
		while (true) {
			addin.answerRequests();
			Thread.sleep(500);
		}
	}

	/**
	 * Answers every request file of the request folder.
	 */
	void answerRequests() {
		File[] files = reqdir.listFiles();
		if (files == null)
			return;
		for (File req : files) {
			String name = req.getName();
			if (!name.endsWith("_query.xml"))
				continue;
			String stem = name.substring(0, name.length() - "_query.xml".length());
			try {
				Document doc;
				try {
					doc = parse(req);
				} catch (Exception e) {
					// a request still being written is read again at the next round
					if (System.currentTimeMillis() - req.lastModified() < 5000)
						continue;
					throw new Exception("Request can't be read: " + e.getMessage());
				}
				write(new File(statusdir, stem + "_status.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><status>Retrieving data for " + stem + "</status>");
				write(new File(resdir, stem + "_response.xml"), answer(doc));
			} catch (Exception e) {
				try {
					write(new File(resdir, stem + "_response.xml"), failed(e.getMessage()));
				} catch (Exception e2) {
					System.err.println("Can't answer " + name + ": " + e2.getMessage());
					continue;
				}
			}
			req.delete();
			System.out.println("Answered " + name);
		}
	}

	private Document parse(File req) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder b = f.newDocumentBuilder();
		return b.parse(req);
	}

	/**
	 * @return the response to the request, from the values of the data file
	 */
	String answer(Document doc) throws Exception {
		LocalDate start = LocalDate.parse(text(doc, "startdate").get(0).trim(), REQUEST_DATE);
		LocalDate end = LocalDate.parse(text(doc, "enddate").get(0).trim(), REQUEST_DATE);
		List<String> fields = text(doc, "field");
		List<String> tickers = text(doc, "ticker");

		// ticker -> FIELD -> date -> value
		Map<String, Map<String, TreeMap<LocalDate, String>>> data = new TreeMap<>();
		List<String> lines = Files.readAllLines(datafile.toPath(), StandardCharsets.UTF_8);
		for (String line : lines) {
			String l = line.trim();
			if (l.isEmpty() || l.startsWith("#") || l.equalsIgnoreCase("ticker,field,date,value"))
				continue;
			String[] p = l.split(",", 4);
			if (p.length < 4)
				continue;
			LocalDate d = LocalDate.parse(p[2].trim());
			if (d.isBefore(start) || d.isAfter(end))
				continue;
			data.computeIfAbsent(p[0].trim(), k -> new TreeMap<>())
					.computeIfAbsent(p[1].trim().toUpperCase(), k -> new TreeMap<>()).put(d, p[3].trim());
		}

		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>");
		boolean any = false;
		for (String ticker : tickers) {
			Map<String, TreeMap<LocalDate, String>> byField = data.get(ticker);
			if (byField == null)
				continue;
			StringBuilder t = new StringBuilder();
			for (String field : fields) {
				TreeMap<LocalDate, String> values = byField.get(field.toUpperCase());
				if (values == null)
					continue;
				t.append("<field name=\"").append(esc(field)).append("\">");
				for (Map.Entry<LocalDate, String> v : values.entrySet())
					t.append("<set><cdate>").append(RESPONSE_DATE.format(v.getKey())).append("</cdate><val>")
							.append(esc(v.getValue())).append("</val></set>");
				t.append("</field>");
			}
			if (t.length() > 0) {
				xml.append("<ticker name=\"").append(esc(ticker)).append("\">").append(t).append("</ticker>");
				any = true;
			}
		}
		if (!any)
			return failed("No data for " + String.join(",", tickers) + " (" + String.join(",", fields) + ") from "
					+ REQUEST_DATE.format(start) + " to " + REQUEST_DATE.format(end));
		return xml.append("</response>").toString();
	}

	private static String failed(String message) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><status code=\"failed\" message=\"" + esc(String.valueOf(message))
				+ "\"></status></response>";
	}

	private static List<String> text(Document doc, String tag) {
		List<String> l = new ArrayList<>();
		NodeList nodes = doc.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++)
			l.add(nodes.item(i).getTextContent());
		return l;
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Writes under a temporary name first, so a reader never sees half a file.
	 */
	private static void write(File f, String content) throws Exception {
		File tmp = new File(f.getParentFile(), "." + f.getName() + ".tmp");
		Files.write(tmp.toPath(), content.getBytes(StandardCharsets.UTF_8));
		Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}
}
