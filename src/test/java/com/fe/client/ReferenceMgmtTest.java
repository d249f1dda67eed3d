/*
 * Exercises ReferenceMgmt against the bbsync database, each bean built from a FakeDwr request with
 * no login. Each test first deletes the rows it is about to create, named with QX or labelled with
 * a qx prefix, and most delete them again at the end, so runs don't see each other's data. The sql
 * helper runs raw setup statements. The row and mine helpers pick the test's own entries out of
 * the lists the bean returns. The schedule test also drives BBSyncDB directly, opening its
 * connection before each use and closing it afterwards.
 */
package com.fe.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fe.Config;
import com.fe.data.BBSyncTrigger;
import com.fe.data.FlexiField;
import com.fe.db.BBSyncDB;
import com.fe.db.SuperDB;
import com.fe.lucene.LuceneCrawler;
import com.fe.lucene.MyIndexer;
import com.fe.lucene.SearchSession;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.Test;

/**
 * Reference data through ReferenceMgmt as DWR creates it: commodities, static field mappings,
 * ticker information and user defined fields.
 */
public class ReferenceMgmtTest {

	/** Runs a statement on the bbsync database. */
	static void sql(String query, Object... params) throws Exception {
		// A fresh connection is opened for each statement and closed with it; JDBC auto-commit is
		// on by default, so the change is visible to the bean at once.
		try (Connection con = DriverManager.getConnection(Config.getString("bbsync.db_url"));
				PreparedStatement ps = con.prepareStatement(query)) {
			for (int i = 0; i < params.length; i++) {
				// JDBC parameters are 1-based, so params[0] binds to the first placeholder.
				ps.setObject(i + 1, params[i]);
			}
			ps.execute();
		}
	}

	@Test
	public void commoditiesReadAndUpdated() throws Exception {
		// QX rows are cleared first so the contract list under QX holds exactly the one contract
		// inserted below.
		sql("DELETE FROM contract_info WHERE name LIKE 'QX%'");
		sql("DELETE FROM commodity_info WHERE commodity='QX'");
		sql("INSERT INTO contract_info(name, last_trade_date) VALUES('QXZ6 Comdty', '2026-11-20')");
		ReferenceMgmt mgmt = new ReferenceMgmt(FakeDwr.requestOf(null));

		Map commodities = mgmt.getCommodities();
		assertTrue(((List) commodities.get("commodity")).contains("QX"));
		// commodity_info has no QX row at this point, yet QX is listed with QXZ6 Comdty under it,
		// so the commodity list includes codes taken from contract names.
		assertEquals("[QXZ6 Comdty]", ((Map) commodities.get("contract")).get("QX").toString());

		// an unknown commodity comes back with its code only
		assertEquals("{commodity=QX}", mgmt.getCommodityInfo("QX").toString());
		Map form = new HashMap();
		form.put("commodity", "QX");
		form.put("name", "Test crude");
		form.put("units", "bbl");
		// The first update creates the row; the second must change it in place, as
		// getCommodityInfo then reads units mt.
		assertTrue(mgmt.updateCommodityInfo(form));
		form.put("units", "mt");
		assertTrue(mgmt.updateCommodityInfo(form));
		Map info = mgmt.getCommodityInfo("QX");
		assertEquals("Test crude", info.get("name"));
		assertEquals("mt", info.get("units"));
		sql("DELETE FROM contract_info WHERE name LIKE 'QX%'");
		sql("DELETE FROM commodity_info WHERE commodity='QX'");
	}

	/** The row of the list whose column holds the value given. */
	static Map row(Vector list, String column, String value) {
		for (Object m : list) {
			// Returns the first matching row, or null when none matches; calling equals on the
			// value means a row without the column doesn't throw.
			if (value.equals(((Map) m).get(column))) return (Map) m;
		}
		return null;
	}

	@Test
	public void fieldMappingsAddedAndDeleted() throws Exception {
		sql("DELETE FROM static_field_mapping WHERE friendly_name='Test tick size'");
		sql("DELETE FROM security_static_fieldmapping WHERE friendly_name='Test issuer'");
		ReferenceMgmt mgmt = new ReferenceMgmt(FakeDwr.requestOf(null));
		// addMapping returns the whole mapping list, so the test finds its own row by friendly
		// name to learn the generated id.
		Vector list = mgmt.addMapping("Test tick size", "QX_TICK_SIZE");
		Map added = row(list, "friendly_name", "Test tick size");
		assertEquals("QX_TICK_SIZE", added.get("bb_fieldname"));
		list = mgmt.deleteMapping((Integer) added.get("id"));
		assertTrue(!list.contains(added));
		// The list returned by the delete must equal a fresh listAllMapping, so deleteMapping
		// returns the current table.
		assertEquals(list, mgmt.listAllMapping());

		// The security field mappings follow the same add, delete and list rule.
		list = mgmt.addSecMapping("Test issuer", "QX_ISSUER");
		added = row(list, "friendly_name", "Test issuer");
		assertEquals("QX_ISSUER", added.get("bb_fieldname"));
		list = mgmt.deleteSecMapping((Integer) added.get("id"));
		assertTrue(!list.contains(added));
		assertEquals(list, mgmt.listAllSecMapping());
	}

	@Test
	public void tickerInfoAndScheduledTickerRemoved() throws Exception {
		sql("DELETE FROM contract_info_fields WHERE bb_fieldname='QX_LAST_TRADE'");
		sql("DELETE FROM static_field_mapping WHERE bb_fieldname='QX_LAST_TRADE'");
		sql("DELETE FROM contract_info WHERE name LIKE 'QX%'");
		// QXH7 gets one field value and QX_LAST_TRADE gets a friendly name, so
		// removeScheduleTicker can report both.
		sql("INSERT INTO contract_info(name) VALUES('QXH7')");
		sql("INSERT INTO contract_info_fields(contract_id, bb_fieldname, value) "
				+ "SELECT id, 'QX_LAST_TRADE', '2027-02-19' FROM contract_info WHERE name='QXH7'");
		sql("INSERT INTO static_field_mapping(friendly_name, bb_fieldname) VALUES('Test last trade', 'QX_LAST_TRADE')");

		BBSyncDB db = SuperDB.getBBSyncDB();
		int id;
		db.connectDB(Config.getString("db_bbsync_name"));
		try {
			// The id saveSchedule returns is what the bean call and the cleanup use; the schedule
			// holds tickers QXH7 and QXM7.
			id = db.saveSchedule(0, "test qx", "true", "recent", null, null, 5, new Vector(), "QXH7, QXM7",
					new BBSyncTrigger(), "Comdty", "Europe/London");
		} finally {
			db.closeDB();
		}
		try {
			ReferenceMgmt mgmt = new ReferenceMgmt(FakeDwr.requestOf(null));
			// Removing QXH7 returns its contract row and its fields, each field named by the
			// static mapping.
			Map info = mgmt.removeScheduleTicker(id, "QXH7");
			assertEquals("QXH7", ((Map) info.get("contract")).get("name"));
			Map field = (Map) ((Vector) info.get("contract_fields")).get(0);
			assertEquals("Test last trade", field.get("friendly_name"));
			assertEquals("2027-02-19", field.get("value"));

			db.connectDB(Config.getString("db_bbsync_name"));
			// Only QXM7 is left in the schedule's ticker text, with the separator and space gone.
			assertEquals("QXM7", db.getDownloadQuery(id).get("tickers"));
		} finally {
			// Reconnects only when connection() returns null, since the test may have failed
			// before reconnecting above.
			if (db.connection() == null) db.connectDB(Config.getString("db_bbsync_name"));
			db.deleteQuery(id);
			db.closeDB();
			sql("DELETE FROM contract_info_fields WHERE bb_fieldname='QX_LAST_TRADE'");
			sql("DELETE FROM static_field_mapping WHERE bb_fieldname='QX_LAST_TRADE'");
			sql("DELETE FROM contract_info WHERE name LIKE 'QX%'");
		}
	}

	/**
	 * Builds an unsaved field on fundamental_flexi_data; the tests pass id 0 to add a field and an
	 * existing id to update one.
	 */
	private static FlexiField field(long id, String label, String type, String options) {
		FlexiField f = new FlexiField();
		f.setId(id);
		f.setFieldlabel(label);
		f.setFieldtype(type);
		f.setFieldoptions(options);
		f.setTablename("fundamental_flexi_data");
		return f;
	}

	@Test
	public void flexiFieldsDefinedSavedAndIndexed() throws Exception {
		sql("DELETE FROM flexi_field WHERE fieldlabel LIKE 'qx %'");
		String ticker = "QXTEST Index";
		ReferenceMgmt mgmt = new ReferenceMgmt(FakeDwr.requestOf(null));
		mgmt.addUpdateField(field(0, "qx region", FlexiField.TYPE_TEXTBOX, null), "fundamental_flexi_data", "ticker", ticker);
		// Each addUpdateField returns all fields of the table under the key fields, so the ids
		// given at insert are found there by label.
		Map result = mgmt.addUpdateField(field(0, "qx source", FlexiField.TYPE_DROP_DOWNLIST, "EIA,IEA"),
				"fundamental_flexi_data", "ticker", ticker);
		List<FlexiField> fields = (List<FlexiField>) result.get("fields");
		FlexiField region = null, source = null;
		for (FlexiField f : fields) {
			if (f.getFieldlabel().equals("qx region")) region = f;
			if (f.getFieldlabel().equals("qx source")) source = f;
		}

		Map values = new HashMap();
		// Values are saved keyed by the field id as a string, while the data read back is keyed by
		// the id itself, as the lookups below show.
		values.put(String.valueOf(region.getId()), "Cushing");
		values.put(String.valueOf(source.getId()), "EIA");
		assertTrue(mgmt.saveFlexiFieldData("fundamental_flexi_data", "ticker", ticker, values));
		Map data = (Map) mgmt.getFlexiFieldData("fundamental_flexi_data", "ticker", ticker).get("data");
		assertEquals("Cushing", data.get(region.getId()));
		assertEquals("EIA", data.get(source.getId()));
		// the search index of fundamental tickers is rebuilt with the saved values
		Vector<String> hits = new SearchSession(new MyIndexer(LuceneCrawler.INDEX_TABLE_FUNDAMENTAL_TICKR)).results("cushing", 0);
		// A lowercase query finds the ticker whose saved value is Cushing.
		assertTrue(hits.contains(ticker));

		result = mgmt.deleteField(region, "fundamental_flexi_data", "ticker", ticker);
		// The field list returned by deleteField no longer holds the deleted label.
		assertTrue(!((List) result.get("fields")).toString().contains("qx region"));
		mgmt.deleteField(source, "fundamental_flexi_data", "ticker", ticker);
		sql("DELETE FROM fundamental_flexi_data WHERE ticker=?", ticker);
	}

	/**
	 * Keeps only the test's own fields, labelled with a qx prefix, in the bean's order, so other
	 * fields in the shared table don't shift the positions asserted below.
	 */
	private static Vector<FlexiField> mine(Map result) {
		Vector<FlexiField> mine = new Vector<FlexiField>();
		for (FlexiField f : (List<FlexiField>) result.get("fields")) {
			if (f.getFieldlabel().startsWith("qx ")) mine.add(f);
		}
		return mine;
	}

	/**
	 * Fields come in the order last given to updateFFieldOrder; an update changes label and options
	 * but keeps the type the field was defined with.
	 */
	@Test
	public void flexiFieldOrderAndType() throws Exception {
		sql("DELETE FROM flexi_field WHERE fieldlabel LIKE 'qx %'");
		ReferenceMgmt mgmt = new ReferenceMgmt(FakeDwr.requestOf(null));
		mgmt.addUpdateField(field(0, "qx a", FlexiField.TYPE_CHECKBOX, null), "fundamental_flexi_data", "ticker", "QX");
		Vector<FlexiField> fields = mine(mgmt.addUpdateField(field(0, "qx b", FlexiField.TYPE_RADIO, "x,y"),
				"fundamental_flexi_data", "ticker", "QX"));
		// Insert order isn't asserted, so each id is picked by its label.
		long a = fields.get(0).getFieldlabel().equals("qx a") ? fields.get(0).getId() : fields.get(1).getId();
		long b = fields.get(0).getFieldlabel().equals("qx b") ? fields.get(0).getId() : fields.get(1).getId();

		// With b ordered before a, the updated b must come first in the list the next call
		// returns.
		assertTrue(mgmt.updateFFieldOrder(new long[] { b, a }));
		fields = mine(mgmt.addUpdateField(field(b, "qx b2", FlexiField.TYPE_TEXTBOX, "z"), "fundamental_flexi_data", "ticker", "QX"));
		assertEquals("qx b2", fields.get(0).getFieldlabel());
		assertEquals("z", fields.get(0).getFieldoptions());
		// TEXTBOX was passed, yet the type stays RADIO while the label and options change.
		assertEquals(FlexiField.TYPE_RADIO, fields.get(0).getFieldtype());
		assertEquals(FlexiField.TYPE_CHECKBOX, fields.get(1).getFieldtype());

		// Ordering a before b again puts qx a first when read through getFlexiFieldData, whose
		// result also carries the fields list.
		assertTrue(mgmt.updateFFieldOrder(new long[] { a, b }));
		fields = mine(mgmt.getFlexiFieldData("fundamental_flexi_data", "ticker", "QX"));
		assertEquals("qx a", fields.get(0).getFieldlabel());
		sql("DELETE FROM flexi_field WHERE fieldlabel LIKE 'qx %'");
	}
}
