package com.fe.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fe.Config;
import com.fe.db.SuperDB;
import com.fe.lucene.LuceneCrawler;
import com.fe.migrate.current.CurrentSecuritiesData;
import com.fe.migrate.historical.HistoricalSecuritiesData;
import com.fe.xls.XLSCurrentDataReader;
import com.fe.xls.XLSHistoricalReader;
import com.fe.xls.XLStaticWriter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.io.FileUtils;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Before;
import org.junit.Test;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

/**
 * The data admin beans created with new, as DWR creates them, in a faked DWR session,
 * on the sample spreadsheets of data/xls against the MariaDB of scripts/services.sh.
 */
public class DataAdminJobsTest {

	/** Tables the sample spreadsheets make, by database setting. */
	static final String[][] TABLES = {
			{ "db_mkt_name", "market_history_close", "market_history_volume", "gold_settle", "gold_open_interest" },
			{ "db_sec_name", "market_history_close", "market_history_volume", "gold_settle", "gold_open_interest" },
			{ "db_tanker_name", "market_history_close", "market_history_volume", "gold_settle", "gold_open_interest" },
			{ "db_weather_name", "market_history_close", "market_history_volume", "gold_settle", "gold_open_interest" },
			{ "db_model_name", "brent_position", "gold_settle", "gold_open_interest" },
			{ "db_fundamental_name", "brent_position", "crude_stocks", "gasoline_stocks" },
			{ "db_strgycontract", "brent_position", "brent_target", "gasoil_position", "gasoil_target" },
			{ "db_strgyallocation", "brent_position", "brent_target", "gasoil_position", "gasoil_target" },
			{ "db_strgyindicator", "brent_position", "brent_target", "gasoil_position", "gasoil_target" } };

	FakeDwr dwr;

	@Before
	public void newSession() throws Exception {
		dwr = new FakeDwr().attach();
	}

	static Connection connect(String dbKey) throws Exception {
		String db = Config.getString(dbKey);
		return DriverManager.getConnection(Config.getString(db + ".db_url"));
	}

	/** Drops the sample tables and their asset_master rows, empties the import folders. */
	static void reset() throws Exception {
		for (String[] t : TABLES) {
			try (Connection c = connect(t[0]); Statement st = c.createStatement();
					PreparedStatement master = c.prepareStatement("DELETE FROM asset_master WHERE commodity_field=?")) {
				st.execute("CREATE TABLE IF NOT EXISTS asset_master (commodity varchar(50) NOT NULL, "
						+ "commodity_field varchar(100), commodity_fieldoriginal varchar(100))");
				for (int i = 1; i < t.length; i++) {
					st.execute("DROP TABLE IF EXISTS " + t[i]);
					master.setString(1, t[i]);
					master.execute();
				}
			}
		}
		FileUtils.deleteDirectory(new File("target/xls"));
	}

	/** Copies a sample spreadsheet into the import folder named by the setting. */
	static void put(String sample, String folderKey) throws Exception {
		FileUtils.copyFileToDirectory(new File("data/xls/" + sample), new File(Config.getString(folderKey)));
	}

	/** Copies a sample with a blank row before the last row of its first sheet and an empty sheet added. */
	static File putWithGap(String sample, String folderKey) throws Exception {
		HSSFWorkbook book = new HSSFWorkbook(new FileInputStream("data/xls/" + sample));
		HSSFSheet sheet = book.getSheetAt(0);
		int last = sheet.getLastRowNum();
		sheet.shiftRows(last, last, 1);
		sheet.removeRow(sheet.getRow(last));
		book.createSheet();
		File file = new File(Config.getString(folderKey), sample);
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			book.write(out);
		}
		return file;
	}

	static int count(String dbKey, String sql) throws Exception {
		try (Connection c = connect(dbKey); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			rs.next();
			return rs.getInt(1);
		}
	}

	static List<String> lines(String text) {
		List<String> l = new ArrayList<String>(Arrays.asList(text.split("\r\n")));
		Collections.sort(l);
		return l;
	}

	@Test
	public void adminLoginAndLogout() throws Exception {
		MigrationMgmt bean = new MigrationMgmt();
		assertEquals(true, bean.loginAsAdmin("Admin", "admin").get("success"));
		assertEquals("true", dwr.session.get(AdminMgmt.LOGGED_IN_ATTRIBUTE));
		assertEquals("admin", dwr.session.get(AdminMgmt.LOGGED_IN_USERNAME));
		assertEquals(true, bean.logoutAsAdmin().get("success"));
		assertEquals(null, dwr.session.get(AdminMgmt.LOGGED_IN_ATTRIBUTE));
	}

	@Test
	public void badPasswordIsRefused() throws Exception {
		MigrationMgmt bean = new MigrationMgmt();
		bean.loginAsAdmin("admin", "admin");
		Map answer = bean.loginAsAdmin("admin", "wrong");
		assertEquals(false, answer.get("success"));
		assertEquals("Invalid User or Password", answer.get("message"));
		assertEquals(null, dwr.session.get(AdminMgmt.LOGGED_IN_ATTRIBUTE));
		assertEquals(false, bean.loginAsAdmin("nobody", "admin").get("success"));
	}

	@Test
	public void historyImportsOfTheNineKinds() throws Exception {
		reset();
		for (String k : new String[] { "mkt", "sec", "tanker", "weather" }) {
			put("market_history.xls", "xls_" + k + "_historical_folder");
		}
		for (String k : new String[] { "strgycontract", "strgyallocation", "strgyindicator", "fundamental", "model" }) {
			put("strategy_history.xls", "xls_" + k + "_historical_folder");
		}
		int open = SuperDB.getConnectionObjs().size();
		assertTrue(new MigrationMgmt().importMarketHistoryData(false));
		assertTrue(new MigrationMgmt().importStrategyHistoryData(false));
		assertTrue(new MigrationMgmt().importFundamentalHistoryData(false));
		assertTrue(new StrategyMgmt().importAllocationHistoryData(false));
		assertTrue(new StrategyMgmt().importIndicatorHistoryData(false));
		assertTrue(new ModelMgmt().importModelHistoryData(false));
		assertTrue(new TankerMgmt().importTankerHistoryData(false));
		assertTrue(new SecuritiesMgmt().importSecuritiesHistoryData(false));
		assertTrue(new WeatherMgmt().importWeatherHistoryData(false));
		// each import closes the connections it opens
		assertEquals(open, SuperDB.getConnectionObjs().size());

		// three dates of two contracts on each sheet, the last row included
		for (String db : new String[] { "db_mkt_name", "db_sec_name", "db_tanker_name", "db_weather_name" }) {
			assertEquals(db, 6, count(db, "SELECT count(*) FROM market_history_close"));
			assertEquals(db, 6, count(db, "SELECT count(*) FROM market_history_volume"));
			assertEquals(db, 72.35, count(db, "SELECT val*100 FROM market_history_close WHERE contract='CLG7' AND cdate='2026-12-16'") / 100.0, 0);
		}
		for (String db : new String[] { "db_strgycontract", "db_strgyallocation", "db_strgyindicator", "db_fundamental_name", "db_model_name" }) {
			assertEquals(db, 6, count(db, "SELECT count(*) FROM brent_position"));
			assertEquals(db, 1, count(db, "SELECT count(*) FROM brent_position WHERE contract='SPREAD2' AND sval='flat' AND val IS NULL"));
		}
		// the files went to the archive
		assertEquals(0, new File(Config.getString("xls_mkt_historical_folder")).list().length);
		assertEquals(1, new File(Config.getString("xls_mkt_historical_archive")).list().length);
	}

	@Test
	public void currentImportsOfTheNineKinds() throws Exception {
		reset();
		for (String k : new String[] { "mkt", "sec", "tanker", "weather", "model" }) {
			put("current.xls", "xls_" + k + "_current_folder");
		}
		for (String k : new String[] { "strgycontract", "strgyallocation", "strgyindicator" }) {
			put("strategy_current.xls", "xls_" + k + "_current_folder");
		}
		put("fundamental_current.xls", "xls_fundamental_current_folder");
		int open = SuperDB.getConnectionObjs().size();
		assertTrue(new MigrationMgmt().importMarketCurrentData());
		assertTrue(new MigrationMgmt().importStrategyCurrentData());
		assertTrue(new MigrationMgmt().importFundamentalCurrentData());
		assertTrue(new StrategyMgmt().importAllocationCurrentData());
		assertTrue(new StrategyMgmt().importIndicatorCurrentData());
		assertTrue(new ModelMgmt().importModelCurrentData());
		assertTrue(new TankerMgmt().importTankerCurrentData());
		assertTrue(new SecuritiesMgmt().importSecuritiesCurrentData());
		assertTrue(new WeatherMgmt().importWeatherCurrentData());
		assertEquals(open, SuperDB.getConnectionObjs().size());

		for (String db : new String[] { "db_mkt_name", "db_sec_name", "db_tanker_name", "db_weather_name", "db_model_name" }) {
			assertEquals(db, 2, count(db, "SELECT count(*) FROM gold_settle WHERE cdate='2026-12-16'"));
			assertEquals(db, 42000, count(db, "SELECT val FROM gold_open_interest WHERE contract='GCJ7'"));
		}
		for (String db : new String[] { "db_strgycontract", "db_strgyallocation", "db_strgyindicator" }) {
			assertEquals(db, 15, count(db, "SELECT val FROM brent_position WHERE contract='SPREAD1' AND cdate='2026-12-16'"));
			assertEquals(db, 1, count(db, "SELECT count(*) FROM gasoil_position WHERE contract='CRACK1' AND sval='flat'"));
			assertEquals(db, 5, count(db, "SELECT val FROM gasoil_target WHERE contract='CRACK1'"));
		}
		assertEquals(419800, count("db_fundamental_name", "SELECT val FROM crude_stocks WHERE contract='DOESCRUD' AND cdate='2026-12-16'"));
		assertEquals(2, count("db_fundamental_name", "SELECT count(*) FROM gasoline_stocks"));
		assertEquals(0, new File(Config.getString("xls_fundamental_current_folder")).list().length);
	}

	@Test
	public void blankRowAndEmptySheetStopNoImport() throws Exception {
		reset();
		putWithGap("market_history.xls", "xls_mkt_historical_folder");
		putWithGap("strategy_history.xls", "xls_strgycontract_historical_folder");
		putWithGap("current.xls", "xls_mkt_current_folder");
		putWithGap("strategy_current.xls", "xls_strgycontract_current_folder");
		putWithGap("fundamental_current.xls", "xls_fundamental_current_folder");
		assertTrue(new MigrationMgmt().importMarketHistoryData(false));
		assertTrue(new MigrationMgmt().importStrategyHistoryData(false));
		assertTrue(new MigrationMgmt().importMarketCurrentData());
		assertTrue(new MigrationMgmt().importStrategyCurrentData());
		assertTrue(new MigrationMgmt().importFundamentalCurrentData());
		// the readers that no job uses, on the same layouts
		HistoricalSecuritiesData history = new HistoricalSecuritiesData(new MigrationMgmt());
		history.setCommodity("market_history");
		new XLSHistoricalReader(putWithGap("market_history.xls", "xls_sec_historical_folder")).processFile(history, history);
		CurrentSecuritiesData current = new CurrentSecuritiesData(new MigrationMgmt());
		new XLSCurrentDataReader(putWithGap("current.xls", "xls_sec_current_folder")).processFile(current, current);

		// the row after the blank one is read too
		for (String db : new String[] { "db_mkt_name", "db_sec_name" }) {
			assertEquals(db, 6, count(db, "SELECT count(*) FROM market_history_close"));
			assertEquals(db, 42000, count(db, "SELECT val FROM gold_open_interest WHERE contract='GCJ7'"));
		}
		assertEquals(6, count("db_strgycontract", "SELECT count(*) FROM brent_position"));
		assertEquals(5, count("db_strgycontract", "SELECT val FROM gasoil_target WHERE contract='CRACK1'"));
		assertEquals(419800, count("db_fundamental_name", "SELECT val FROM crude_stocks WHERE cdate='2026-12-16'"));
	}

	@Test
	public void fileThatCannotBeArchivedFailsTheImport() throws Exception {
		reset();
		put("market_history.xls", "xls_mkt_historical_folder");
		// a folder of the file's name in today's archive folder makes the move fail
		new File(Config.getString("xls_mkt_historical_archive") + new SimpleDateFormat("ddMMMyy").format(new Date()), "market_history.xls").mkdirs();
		try {
			new MigrationMgmt().importMarketHistoryData(false);
			fail("imported as a success");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("could not move"));
		}
	}

	@Test
	public void progressText() throws Exception {
		reset();
		put("market_history.xls", "xls_mkt_historical_folder");
		MigrationMgmt bean = new MigrationMgmt();
		assertEquals("", bean.getMessageFromServe());
		bean.importMarketHistoryData(false);
		String message = bean.getMessageFromServe();
		assertTrue(message, message.contains("market_history.xls") && message.contains("Sheet:<b>Volume</b>")
				&& message.contains("Row:<b>4</b>"));
		bean.setMessageClientServe("Done");
		assertEquals("Done", new MigrationMgmt().getMessageFromServe());
	}

	@Test
	public void fieldTables() throws Exception {
		reset();
		put("market_history.xls", "xls_mkt_historical_folder");
		put("strategy_history.xls", "xls_model_historical_folder");
		MigrationMgmt bean = new MigrationMgmt();
		bean.importMarketHistoryData(false);
		new ModelMgmt().importModelHistoryData(false);

		assertTrue(bean.getUniqueMarketFields().get("data").toString().contains("fieldtable=market_history_close"));
		Map all = bean.getUniqueFields4All();
		assertTrue(all.get("model_uniquecomm").toString().contains("fieldname=Position"));
		assertEquals("[{fieldname=Close, fieldtable=market_history_close}, {fieldname=Volume, fieldtable=market_history_volume}]",
				bean.getFieldTables("market_history").toString());
		assertEquals("[{fieldname=Position, fieldtable=brent_position}]", new ModelMgmt().getModelFieldTables("Brent").toString());
		assertEquals(2, bean.getFields4Admin("market_history").size());

		int open = SuperDB.getConnectionObjs().size();
		List left = bean.removeFieldTable("market_history_volume", "market_history");
		assertEquals(open, SuperDB.getConnectionObjs().size());
		assertEquals(1, left.size());
		assertEquals("market_history_close", ((Map) left.get(0)).get("ftable"));
		assertEquals(6, ((Number) ((Map) left.get(0)).get("total")).intValue());
		assertEquals(0, count("db_mkt_name", "SELECT count(*) FROM information_schema.tables WHERE table_schema='"
				+ Config.getString("db_mkt_name") + "' AND table_name='market_history_volume'"));
	}

	@Test
	public void gridQueries() throws Exception {
		reset();
		put("market_history.xls", "xls_mkt_historical_folder");
		put("strategy_history.xls", "xls_model_historical_folder");
		put("current.xls", "xls_tanker_current_folder");
		MigrationMgmt bean = new MigrationMgmt();
		bean.importMarketHistoryData(false);
		new ModelMgmt().importModelHistoryData(false);
		new TankerMgmt().importTankerCurrentData();

		assertEquals("[CLF7, CLG7]", lines(bean.generateMarketContracts("market_history_close", false, "", new Vector(), "")).toString());
		assertEquals("[CLF7, CLG7]", lines(bean.generateMarketContracts("market_history_close", true, "", new Vector(), "Market_History")).toString());
		// a commodity without tables: the error, and the connection closed
		int open = SuperDB.getConnectionObjs().size();
		try {
			bean.generateMarketContracts("market_history_close", true, "", new Vector(), "Silver");
			fail();
		} catch (Exception e) {
			assertEquals("No data found for this commodity/security and field combination", e.getMessage());
		}
		assertEquals(open, SuperDB.getConnectionObjs().size());
		assertEquals("[SPREAD1, SPREAD2]", lines(new ModelMgmt().genModelContracts("brent_position", false, "", new Vector(), "")).toString());
		Vector gold = new Vector();
		gold.add("Gold");
		assertEquals("[GCG7, GCJ7]", lines(new TankerMgmt().genTankerContracts("gold_settle", true, "", gold, "")).toString());
	}

	@Test
	public void dailyWorkbookAndDownloads() throws Exception {
		reset();
		put("strategy_history.xls", "xls_strgycontract_historical_folder");
		MigrationMgmt bean = new MigrationMgmt();
		bean.importStrategyHistoryData(false);

		int open = SuperDB.getConnectionObjs().size();
		try {
			bean.dailyStrategyData("2001-01-02", "SPREAD1", "Daily report", "Position");
			fail();
		} catch (Exception e) {
			assertEquals("No data found!", e.getMessage());
		}
		assertEquals(open, SuperDB.getConnectionObjs().size());
		String xlid = bean.dailyStrategyData("2026-12-15", "SPREAD1", "Daily report", "Position");
		assertTrue(dwr.session.get(xlid) instanceof HSSFWorkbook);
		dwr.parameters.put("xlid", xlid);
		XLStaticWriter.downloadLive(dwr.request, dwr.response);
		assertEquals("attachment; filename=\"data.xls\"", dwr.headers.get("Content-Disposition"));
		HSSFSheet sheet = new HSSFWorkbook(new ByteArrayInputStream(dwr.body.toByteArray())).getSheetAt(0);
		assertEquals("Daily report", sheet.getRow(0).getCell(0).getStringCellValue());
		assertEquals("Brent", sheet.getRow(0).getCell(3).getStringCellValue());
		assertEquals("SPREAD1", sheet.getRow(1).getCell(3).getStringCellValue());
		assertEquals("Position", sheet.getRow(3).getCell(0).getStringCellValue());
		assertEquals(12, sheet.getRow(3).getCell(3).getNumericCellValue(), 0);
		assertEquals(null, dwr.session.get(xlid));

		FakeDwr template = new FakeDwr();
		template.parameters.put("templatekey", "market_history");
		XLStaticWriter.downloadTemplate(template.request, template.response);
		assertTrue(Arrays.equals(Files.readAllBytes(new File("data/xls/market_history.xls").toPath()), template.body.toByteArray()));
	}

	@Test
	public void activeTab() throws Exception {
		assertEquals(1, new MigrationMgmt().getActiveTab());
		assertTrue(new MigrationMgmt().setActiveTab(3));
		assertEquals(3, new StrategyMgmt().getActiveTab());
		assertTrue(new WeatherNewMgmt().setActiveTab(2));
		assertEquals(2, new WeatherNewMgmt().getActiveTab());
		assertEquals(3, new MigrationMgmt().getActiveTab());
	}

	@Test
	public void releaseNotes() throws Exception {
		String note = "Release note " + System.currentTimeMillis();
		SVNRepositoryFactoryImpl.setup();
		SVNRepository repo = SVNRepositoryFactory.create(SVNURL.parseURIEncoded(Config.getString("svn_release_notes_url")));
		repo.setAuthenticationManager(SVNWCUtil.createDefaultAuthenticationManager(Config.getString("svn_user"),
				Config.getString("svn_pwd").toCharArray()));
		ISVNEditor editor = repo.getCommitEditor(note, null);
		editor.openRoot(-1);
		editor.addDir("releasenotes-" + System.currentTimeMillis(), null, -1);
		editor.closeDir();
		editor.closeDir();
		long revision = editor.closeEdit().getNewRevision();

		// newest first; others may commit to the shared repository meanwhile
		Vector notes = new MigrationMgmt().lastSystemReleaseNotes();
		Map mine = null;
		for (Object n : notes) {
			mine = note.equals(((Map) n).get("message")) ? (Map) n : mine;
		}
		assertEquals(revision, mine.get("revision"));
		assertTrue((Long) ((Map) notes.get(0)).get("revision") >= revision);

		dwr.parameters.put("rep", "repo");
		String table = new SVNClientJSPMgmt(dwr.response, dwr.request).lastSystemReleaseNotes();
		assertTrue(table, table.startsWith("<table") && table.contains("<td>" + note + "</td>"));
	}

	@Test
	public void search() throws Exception {
		try (Connection c = connect("db_bbsync_name"); Statement st = c.createStatement()) {
			st.execute("DELETE FROM commodity_info WHERE commodity='I5ZN'");
			st.execute("DELETE FROM contract_info WHERE name='I5ZNF7 Comdty'");
			st.execute("DELETE FROM security_info WHERE name='I5ACME Equity'");
			st.execute("INSERT INTO commodity_info (commodity, name, sector) VALUES ('I5ZN', 'Zinc Issue5', 'Metals')");
			st.execute("INSERT INTO contract_info (name) VALUES ('I5ZNF7 Comdty')");
			st.execute("INSERT INTO security_info (name, marketsector) VALUES ('I5ACME Equity', 'Equity')");
		}
		// the reindex that follows reference changes
		new LuceneCrawler(LuceneCrawler.INDEX_TABLE_COMMODITY).index("I5ZN");
		new LuceneCrawler(LuceneCrawler.INDEX_TABLE_CONTRACT).index("I5ZNF7 Comdty");
		new LuceneCrawler(LuceneCrawler.INDEX_TABLE_SECURITY).index("I5ACME Equity");
		new LuceneCrawler(LuceneCrawler.INDEX_TABLE_FUNDAMENTAL_TICKR).index("DOESCRUD");

		assertTrue(new MigrationMgmt().commoditiesSearch("zinc issue5").contains("I5ZN"));
		assertTrue(new MigrationMgmt().contractSearch("i5znf").contains("I5ZNF7 Comdty"));
		assertTrue(new MigrationMgmt().fundamentalTickerSearch("DOESCRUD").contains("DOESCRUD"));
		assertTrue(new SecuritiesMgmt().securitiesSearch("i5acme").contains("I5ACME Equity"));
		assertFalse(new MigrationMgmt().commoditiesSearch("i5acme").contains("I5ACME Equity"));
	}
}
