/*
 * Runs ConnectBloomberg, BloombergSession and ConnectBBReference over a data file written once
 * before the tests. Its dates are set relative to today, so each row falls inside or outside the
 * requested range as planned. Ranges are sent as yyyyMMdd strings built by ymd, while the file and
 * the assertions use yyyy-MM-dd. The lines helper flattens each returned Contract to date, name
 * and value for list comparison.
 */
package com.fe.connectbl;

import static com.fe.connectbl.BloombergData.daysAgo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fe.client.MigrationMgmt;
import com.fe.data.Contract;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The three download modes of ConnectBloomberg and the date range they send.
 */
public class ConnectBloombergTest {

	@BeforeClass
	public static void data() throws Exception {
		BloombergData.use("bloomberg-connect.csv", "security,field,date,value",
				"FUTA Comdty,PX_LAST," + daysAgo(5) + ",10",
				"FUTA Comdty,PX_LAST," + daysAgo(2) + ",11",
				"FUTA Comdty,PX_LAST," + daysAgo(1) + ",12",
				"FUTA Comdty,PX_VOLUME," + daysAgo(1) + ",300",
				"FUTB Comdty,PX_LAST," + daysAgo(1) + ",20",
				"FUTA Comdty,NAME,,FUTA FUTURE");
	}

	private static String ymd(int daysAgo) {
		// Drops the hyphens of the yyyy-MM-dd date to get the yyyyMMdd form.
		return daysAgo(daysAgo).replace("-", "");
	}

	private static List<String> lines(Vector<Contract> data) {
		List<String> out = new ArrayList<String>();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		for (Contract c : data) {
			out.add(sdf.format(c.getCdate()) + " " + c.getName() + " " + c.getValue());
		}
		return out;
	}

	@Test
	public void contractsOfOneFieldWithinTheDates() throws Exception {
		// Covers 3 days ago through today: the value from 5 days ago falls outside. The field is
		// given in lower case yet matches PX_LAST, and PX_VOLUME rows are not returned.
		ConnectBloomberg bb = new ConnectBloomberg(Arrays.asList("FUTA", "FUTB"), ymd(3), ymd(0), "px_last", "Comdty",
				new MigrationMgmt());
		assertEquals(Arrays.asList(daysAgo(2) + " FUTA 11.0", daysAgo(1) + " FUTA 12.0", daysAgo(1) + " FUTB 20.0"),
				lines(bb.getData()));
		// The three returned rows span two distinct days: 2 days ago and yesterday.
		assertEquals(2, bb.getUniqueDates().size());
	}

	@Test
	public void oneSecurityManyFieldsAndManyContractsManyFields() throws Exception {
		// One security with two fields: each Contract is named after its field, not the security.
		ConnectBloomberg one = new ConnectBloomberg("FUTA", ymd(1), ymd(1), Arrays.asList("PX_LAST", "PX_VOLUME"),
				"Comdty", new MigrationMgmt());
		assertEquals(Arrays.asList(daysAgo(1) + " PX_LAST 12.0", daysAgo(1) + " PX_VOLUME 300.0"), lines(one.getData()));

		ConnectBloomberg many = new ConnectBloomberg(Arrays.asList("FUTA", "FUTB"), ymd(1), ymd(1),
				Arrays.asList("PX_LAST", "PX_VOLUME"), "Comdty", new MigrationMgmt(), true);
		TreeMap byField = many.getMultipleData();
		assertEquals(Arrays.asList(daysAgo(1) + " FUTA 12.0", daysAgo(1) + " FUTB 20.0"),
				lines((Vector<Contract>) byField.get("PX_LAST")));
		assertEquals(Arrays.asList(daysAgo(1) + " FUTA 300.0"), lines((Vector<Contract>) byField.get("PX_VOLUME")));
	}

	@Test
	public void sessionLinesStartWithTheDateYearMonthDay() throws Exception {
		BloombergSession session = new BloombergSession();
		// The session is used in order: open, addSecurities, addFields, fetchData; the data are
		// read after close.
		session.open(BloombergSession.REQUEST_TYPE_HISTORICAL);
		session.addSecurities("FUTA Comdty");
		session.addFields("PX_LAST");
		session.fetchData(ymd(2), ymd(2));
		session.close();
		String line = session.getDataAsStrings()[0];
		assertTrue(line, line.startsWith(daysAgo(2) + " "));
	}

	@Test
	public void referenceDataKeyedByTheContractCode() throws Exception {
		// The field is requested in lower case but keyed by its upper-case name, and the outer key
		// is the contract code without the sector.
		Map data = new ConnectBBReference(new Vector(Arrays.asList("FUTA")), new Vector(Arrays.asList("name")), "Comdty").getData();
		assertEquals("{FUTA={NAME=FUTA FUTURE}}", data.toString());
	}
}
