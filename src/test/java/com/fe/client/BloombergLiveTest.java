/*
 * Calls MigrationMgmt.getBloombergLive on stubbed Bloomberg data, with a request and a session
 * faked by java.lang.reflect.Proxy and handed in through an overridden getRequest. The last
 * argument selects the answer: 0 returns a grid of columns, rows and data, and 1 stores a workbook
 * in the session under the returned xlid.
 */
package com.fe.client;

import static com.fe.connectbl.BloombergData.daysAgo;
import static org.junit.Assert.assertEquals;

import com.fe.connectbl.BloombergData;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Test;

/**
 * MigrationMgmt.getBloombergLive as a grid and as a workbook kept in the session.
 */
public class BloombergLiveTest {

	@Test
	public void gridAndWorkbook() throws Exception {
		// LIVE1's value 8 days old lies outside "ndays,3", so only two dates remain.
		BloombergData.use("bloomberg-live.csv", "security,field,date,value",
				"LIVE1 Comdty,PX_LAST," + daysAgo(8) + ",1",
				"LIVE1 Comdty,PX_LAST," + daysAgo(2) + ",2",
				"LIVE2 Comdty,PX_LAST," + daysAgo(1) + ",3");
		final Map<String, Object> attributes = new HashMap<String, Object>();
		// setAttribute stores into the map and getAttribute reads it back; every other method
		// returns null, so calling one that returns a primitive would throw a
		// NullPointerException.
		final HttpSession session = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { HttpSession.class }, (p, m, a) -> {
					if (m.getName().equals("setAttribute")) {
						attributes.put((String) a[0], a[1]);
					}
					return m.getName().equals("getAttribute") ? attributes.get(a[0]) : null;
				});
		final HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { HttpServletRequest.class }, (p, m, a) -> m.getName().equals("getSession") ? session : null);
		MigrationMgmt mgmt = new MigrationMgmt() {
			protected HttpServletRequest getRequest() {
				return request;
			}
		};

		// In the grid the older date comes first: the first row holds LIVE1's 2.0, and 0.0 fills
		// the place of a ticker with no value on that date.
		Map grid = mgmt.getBloombergLive("ndays,3", null, null, "LIVE1, LIVE2", "Comdty", "PX_LAST", 0, 0);
		assertEquals(Arrays.asList("LIVE1", "LIVE2"), grid.get("col"));
		assertEquals(2, ((List) grid.get("row")).size());
		Object[] data = ((java.util.Collection) grid.get("data")).toArray();
		assertEquals("[2.0, 0.0]", Arrays.toString((double[]) data[0]));
		assertEquals("[0.0, 3.0]", Arrays.toString((double[]) data[1]));

		Map book = mgmt.getBloombergLive("ndays,3", null, null, "LIVE1, LIVE2", "Comdty", "PX_LAST", 0, 1);
		HSSFSheet sheet = ((HSSFWorkbook) attributes.get(book.get("xlid"))).getSheetAt(0);
		// Row 0 holds the headers, with LIVE2 in column 2; row 1 is LIVE2's newest value 3.0 and
		// row 2 is LIVE1's 2.0 in column 1.
		assertEquals("LIVE2", sheet.getRow(0).getCell(2).getStringCellValue());
		// the newest date comes first
		assertEquals(3.0, sheet.getRow(1).getCell(2).getNumericCellValue(), 0);
		assertEquals(2.0, sheet.getRow(2).getCell(1).getNumericCellValue(), 0);
	}
}
