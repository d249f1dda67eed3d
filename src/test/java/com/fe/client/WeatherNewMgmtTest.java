/*
 * Loads a SQL sample into the weather database once, then checks the table lookup, field lists and
 * date-bounded grids of WeatherNewMgmt and WeatherStationsMgmt, and the last map position they
 * share. The grids take dates as day/month/year strings and return a map holding columns and data.
 */
package com.fe.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fe.Config;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The GEO weather grids and the last map position, over the sample of weather_sample.sql.
 */
public class WeatherNewMgmtTest {

	@BeforeClass
	public static void loadSample() throws Exception {
		// Statements are split at a semicolon that ends a line, so a semicolon inside a line stays
		// in its statement.
		try (InputStream in = WeatherNewMgmtTest.class.getResourceAsStream("/weather_sample.sql");
				Scanner sc = new Scanner(in, "UTF-8").useDelimiter(";\\s*\\n");
				Connection con = DriverManager.getConnection(Config.getString("weathernew.db_url"));
				Statement st = con.createStatement()) {
			while (sc.hasNext()) {
				// In multiline mode each whole-line -- comment is blanked before trimming; a chunk
				// made only of comments becomes empty and is skipped.
				String sql = sc.next().replaceAll("(?m)^--.*$", "").trim();
				if (!sql.isEmpty()) {
					st.execute(sql);
				}
			}
		}
	}

	@Test
	public void forecastGrid() throws Exception {
		WeatherNewMgmt mgmt = new WeatherNewMgmt();
		assertEquals(Arrays.asList("london"), mgmt.getTables("lon"));
		assertEquals(Arrays.asList("temp_max", "temp_min", "precip_mm"), mgmt.getFields("london"));

		Map grid = mgmt.getData("london", "02/03/2026", "03/03/2026", new Vector(Arrays.asList("temp_max")));
		assertEquals(Arrays.asList("report_date", "temp_max"), grid.get("columns"));
		List<Map> data = (List<Map>) grid.get("data");
		assertEquals(2, data.size());
		// The later day comes first, although the range is given earliest first.
		assertEquals("03/03/2026", data.get(0).get("report_date"));
		// Compared with a Double, so the grid holds the value as a number, not a string.
		assertEquals(9.5, data.get(0).get("temp_max"));
	}

	@Test
	public void stationGridAndLastMapPosition() throws Exception {
		WeatherStationsMgmt mgmt = new WeatherStationsMgmt();
		assertTrue(mgmt.getTables("").contains("heathrow"));
		assertEquals(Arrays.asList("temp", "wind_kmh"), mgmt.getFields("heathrow"));
		List<Map> data = (List<Map>) mgmt.getData("heathrow", "01/03/2026", "01/03/2026", new Vector()).get("data");
		assertEquals(22.0, data.get(0).get("wind_kmh"));

		// Two saves through two classes: the later one is the one read back, so both classes share
		// one stored last position.
		mgmt.saveLastGMap(6, 51.47, -0.45);
		new WeatherNewMgmt().saveLastGMap(5, 29.76, -95.37);
		Map last = mgmt.getLastGMap();
		assertEquals(29.76, last.get("last_latitude"));
		assertEquals(-95.37, last.get("last_longitude"));
		// The zoom level is compared with an Integer.
		assertEquals(5, last.get("last_zoomlevel"));
	}
}
