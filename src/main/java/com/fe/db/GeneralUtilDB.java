package com.fe.db;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.HashMap;
import java.util.Map;

/**
 * Helpers shared by the database classes.
 */
public class GeneralUtilDB {

	/**
	 * @return the current row of the result set, column label to value, with the JDBC types kept
	 */
	public static Map resultsetToMap(ResultSet rs) throws Exception {
		Map row = new HashMap();
		ResultSetMetaData meta = rs.getMetaData();
		for (int i = 1; i <= meta.getColumnCount(); i++) {
			row.put(meta.getColumnLabel(i), rs.getObject(i));
		}
		return row;
	}
}
