/*
 * Reads theme membership from tblTeamOrganization, where each user has a column and each row has a
 * theme, and reads application access lists from ApplicationUserAccess. It also keeps a per-date
 * counter in tblInfrastructureInfo with a single MERGE. Every method uses the inherited
 * connection() and closes its statement before returning.
 */
package com.fe.db.sqlserver;

import com.fe.db.InfrastructureDB;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class InfrastructureDBSQL extends InfrastructureDB {
	/**
	 * The user name is used as a column name. Each theme whose cell in that column is not blank is
	 * mapped to the cell's value, and the TreeMap keeps the themes sorted.
	 */
	public Map getThemes4Users(String user) throws Exception {

		TreeMap themes = new TreeMap();

		PreparedStatement stmt = connection().prepareStatement("select * from tblTeamOrganization ");
		ResultSet rs = stmt.executeQuery();

		// get the columns
		ResultSetMetaData rsMeta = rs.getMetaData();
		ArrayList columns = new ArrayList();

		for (int j = 0; j < rsMeta.getColumnCount(); j++) {
			columns.add(rsMeta.getColumnName(j + 1));
		}

		String columnValue;
		String theme;
		while (rs.next()) {
			columnValue = rs.getString(user);
			theme = rs.getString("theme");

			if ((columnValue != null) && (!columnValue.trim().equals(""))) {
				themes.put(theme, columnValue);
			}
		}
		rs.close();
		stmt.close();
		return themes;
	}

	/**
	 * For each column of the query built by prepareTeamOrgQuery, keeps the non-blank value that
	 * sits earliest in themeHierarchy. With hierarchy [X, B, C], a column that reads B and then X
	 * ends as X, because index 0 is less than 1.
	 */
	public Map getTeamOrg(String themes, List themeHierarchy) throws Exception {
		PreparedStatement stmt = prepareTeamOrgQuery(themes);
		ResultSet rs = stmt.executeQuery();

		// get the columns
		ResultSetMetaData rsMeta = rs.getMetaData();
		ArrayList columns = new ArrayList();

		for (int j = 0; j < rsMeta.getColumnCount(); j++) {
			columns.add(rsMeta.getColumnName(j + 1));
		}

		TreeMap result = new TreeMap();

		while (rs.next()) {
			for (Iterator iterColumns = columns.iterator(); iterColumns.hasNext();) {
				String key = (String) iterColumns.next();

				String value = rs.getString(key);
				if ((value != null) && (!value.trim().equals(""))) {

					if (result.get(key) != null) {
						// indexOf returns -1 for a value not in the hierarchy. Such a value
						// replaces any listed value, and once stored it is never replaced.
						int currentLevel = themeHierarchy.indexOf(result.get(key));

						int newLevel = themeHierarchy.indexOf(value);
						if (newLevel < currentLevel) {
							result.put(key, value);
						}
					} else {
						result.put(key, value);
					}
				}
			}
		}

		rs.close();
		stmt.close();

		return result;
	}

	/**
	 * Upserts one row per date. If the date exists, total is added to its counter, for example 10
	 * plus 5 gives 15; otherwise a row is inserted starting at total.
	 */
	public void updateBloomberDailyCounter(String date, int total) throws Exception {
		String sql = " MERGE [tblInfrastructureInfo] as TARGET"
				+ " USING (select ? as [date], ? as [BBGDailyCounter]) AS SOURCE"
				+ " ON (TARGET.[date]=SOURCE.[date]) ";

		sql += "  WHEN MATCHED THEN UPDATE SET TARGET.BBGDailyCounter=TARGET.BBGDailyCounter+SOURCE.BBGDailyCounter ";

		sql += "	 WHEN NOT MATCHED THEN INSERT (date, BBGDailyCounter) values (SOURCE.date, SOURCE.BBGDailyCounter); ";

		PreparedStatement stmt = connection().prepareStatement(sql);
		stmt.setString(1, date);
		stmt.setInt(2, total);
		stmt.execute();
		stmt.close();
	}

	/**
	 * The user name becomes a bracket-quoted column name. The query returns each theme whose cell
	 * holds X, B or C, prefixed with "thm-".
	 */
	public List<String> getThemeByUsernameAccess(String username) throws Exception {

		String sql = "select 'thm-'+theme from tblTeamOrganization where " + quoteIdentifier(username)
				+ " IN ('X','B','C')";

		PreparedStatement stmt = connection().prepareStatement(sql);
		ResultSet rs = stmt.executeQuery();

		ArrayList themes = new ArrayList();

		while (rs.next()) {
			themes.add(rs.getString(1));
		}

		rs.close();
		stmt.close();

		return themes;
	}

	/**
	 * Wraps the name in brackets and doubles any closing bracket, so a]b becomes [a]]b].
	 */
	private static String quoteIdentifier(String name) {
		return "[" + name.replace("]", "]]") + "]";
	}

	public List getAccessByAppAndUsername(String app, String username) throws Exception {

		List access = new ArrayList();

		PreparedStatement stmt = connection()
				.prepareStatement("SELECT access FROM ApplicationUserAccess WHERE application=? and username=?");

		stmt.setString(1, app);
		stmt.setString(2, username);

		ResultSet rs = stmt.executeQuery();

		while (rs.next()) {
			access.add(rs.getString(1));
		}

		rs.close();
		stmt.close();

		return access;
	}

	/**
	 * Same lookup as getAccessByAppAndUsername with the application fixed to 'iExec'.
	 */
	public List getUserPermissionNewQuery(String username) throws Exception {

		List permissions = new ArrayList();

		PreparedStatement  stmt = connection()
				.prepareStatement("SELECT access FROM ApplicationUserAccess WHERE application='iExec' and username=?");

		stmt.setString(1, username);

		ResultSet rs = stmt.executeQuery();

		while (rs.next()) {
			permissions.add(rs.getString(1));
		}

		rs.close();
		stmt.close();

		return permissions;
	}	
	
	
	
}
