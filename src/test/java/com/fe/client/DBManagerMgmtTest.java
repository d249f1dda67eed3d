/*
 * Inserts two dbman_group rows into the bbsync database, checks how DBManagerMgmt.getTreeViewData
 * orders them and reports their colours, then deletes every row whose database_name starts with
 * "qx".
 */
package com.fe.client;

import static org.junit.Assert.assertEquals;

import com.fe.Config;
import com.fe.ValueObject;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The database manager tree: the database groups in their display order, with colours.
 */
public class DBManagerMgmtTest {

	@Test
	public void treeViewData() throws Exception {
		try (Connection con = DriverManager.getConnection(Config.getString("bbsync.db_url"));
				Statement st = con.createStatement()) {
			st.execute("DELETE FROM dbman_group WHERE database_name LIKE 'qx%'");
			// The display orders -99999 and 99998 put qx_first before, and qx_second after, any
			// other group in the shared table, as the checks of the first and last entries expect.
			st.execute("INSERT INTO dbman_group(database_name, group_name, color_code, disp_order) VALUES"
					+ "('qx_second', 'Second', '#00ff00', 99998), ('qx_first', 'First', '#ff0000', -99999)");
			try {
				Map tree = new DBManagerMgmt(FakeDwr.requestOf("qx-tester")).getTreeViewData();
				List groups = (List) tree.get("groups");
				ValueObject first = (ValueObject) groups.get(0);
				assertEquals("qx_first", first.getKey());
				assertEquals("First", first.getValue());
				assertEquals("qx_second", ((ValueObject) groups.get(groups.size() - 1)).getKey());
				assertEquals("#00ff00", ((Map) tree.get("group_colors")).get("qx_second"));
			} finally {
				st.execute("DELETE FROM dbman_group WHERE database_name LIKE 'qx%'");
			}
		}
	}
}
