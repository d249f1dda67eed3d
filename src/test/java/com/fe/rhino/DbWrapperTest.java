package com.fe.rhino;

import static org.junit.Assert.assertEquals;

import com.fe.Config;
import com.fe.db.SuperDB;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The script object Database: records land in the table its schema methods made, a second record
 * of the same name and date replaces the first while the duplicate check is on and is added
 * beside it when it is off.
 */
public class DbWrapperTest {

	private SuperDB market = null;

	@Before
	public void connect() throws Exception {
		market = new SuperDB();
		market.connectDB(Config.getString("db_mkt_name"));
		dropTables();
	}

	@After
	public void cleanUp() throws Exception {
		dropTables();
		market.closeDB();
	}

	@Test
	public void duplicateCheckOnAndOff() throws Exception {
		DbWrapper database = new DbWrapper();
		// spaces around the commodity: schema and records must still name the same table
		database.setCommodity(" DbWrapperTest ");
		database.setFieldname("price");
		database.createSchemaIfNotExist();
		Date day = new Date();
		database.createNumericRecord("CLF5", 1, day);
		database.createNumericRecord("CLF5", 2, day);
		assertEquals("2.00000000", values("dbwrappertest_price"));
		database.setDuplicateCheck(false);
		database.createNumericRecord("CLF5", 3, day);
		assertEquals("2.00000000,3.00000000", values("dbwrappertest_price"));

		database.setDuplicateCheck(true);
		database.setFieldname("note");
		database.createSValSchemaIfNotExist();
		database.createStringRecord("CLF5", "first", day);
		database.createStringRecord("CLF5", "second", day);
		assertEquals("second", values("dbwrappertest_note"));
		database.setDuplicateCheck(false);
		database.createStringRecord("CLF5", "third", day);
		assertEquals("second,third", values("dbwrappertest_note"));
	}

	/**
	 * @return the val (or sval) column of the table, in order, joined with commas
	 */
	private String values(String table) throws Exception {
		boolean sval = table.endsWith("_note");
		ResultSet rs = market.connection().createStatement().executeQuery("SELECT " + (sval ? "sval" : "val") + " FROM " + table + " ORDER BY 1");
		StringBuilder sb = new StringBuilder();
		while (rs.next())
			sb.append(sb.length() > 0 ? "," : "").append(rs.getString(1));
		return sb.toString();
	}

	private void dropTables() throws Exception {
		Statement st = market.connection().createStatement();
		st.execute("DROP TABLE IF EXISTS dbwrappertest_price, dbwrappertest_note");
		st.execute("CREATE TABLE IF NOT EXISTS asset_master (commodity varchar(50) NOT NULL, commodity_field varchar(100), commodity_fieldoriginal varchar(100))");
		st.execute("DELETE FROM asset_master WHERE commodity=' DbWrapperTest '");
	}
}
