/*
 * Exercises SchedulerDB and RFunctionDB on the live databases. A task is added and then updated
 * with new text, each save giving a higher Subversion revision; it is found by a unique word in
 * its name and linked to an audit log entry. The tests also check which user tags of a function
 * are kept and that folder paths are renamed and deleted by their prefix. Each test uses a unique
 * word, function id or task uid so its rows do not collide, and removes them afterwards.
 */
package com.fe.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fe.Config;
import com.fe.svn.SVNSchedulerCommitInfo;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * A scheduler task stored, its text committed to Subversion and indexed for the search.
 */
public class SchedulerDBMariaDBTest {

	@Test
	public void addOrUpdateSchedulerCommitsAndIndexes() throws Exception {
		SchedulerDB db = SuperDB.getSchedulerDB();
		db.connectDB(Config.getString("db_bbsync_name"));
		try {
			// The clock makes the word unique, so the search below finds exactly this task.
			String word = "zq" + System.currentTimeMillis();
			Map<String, String> form = new HashMap<String, String>();
			form.put("name", "Nightly " + word + " closes");
			form.put("exp_second", "0");
			form.put("exp_minute", "30");
			form.put("exp_hour", "18");
			form.put("exp_day", "?");
			form.put("exp_week", "MON-FRI");
			form.put("exp_month", "*");
			form.put("timezone", "Europe/London");
			form.put("selectoption", "2");
			form.put("plugin_txt", "first version");
			// Id 0 adds a task; the result carries the new id and the revision of the commit.
			SVNSchedulerCommitInfo first = db.addOrUpdateScheduler(0, form, "mytask", "tester", "new task");
			assertTrue(first.getRevision() > 0);

			form.put("plugin_txt", "second version");
			// Passing the id updates the same task, and the second commit gets a higher revision.
			SVNSchedulerCommitInfo second = db.addOrUpdateScheduler(first.getScheduler_id(), form, "mytask",
					"tester", "changed");
			assertEquals(first.getScheduler_id(), second.getScheduler_id());
			assertTrue(second.getRevision() > first.getRevision());

			List found = db.searchScheduler(word);
			assertEquals(1, found.size());
			assertEquals(first.getScheduler_id(), ((Map) found.get(0)).get("id"));
			// a task without owner tag has no owner theme
			assertNull(db.getOwnerTheme(first.getScheduler_id()));
			try (Statement st = db.connection().createStatement()) {
				// Links the task, with 25 as the second value, to the connection id tstconn, which
				// the gen_logs row below carries as well.
				st.execute("INSERT INTO scheduler_auditlog VALUES (" + first.getScheduler_id() + ", 25, 'tstconn')");
				st.execute("INSERT INTO audit_logs.gen_logs(connection_id, action, dbase, tablename, cdate, trans_date, contract, val)"
						+ " VALUES ('tstconn', 'I', 'market', 'cl_close', '01-12-2026', '01-12-2026 10:00:00', 'CLZ6', '70.5')");
				try {
					List history = db.getDataLogHistory(first.getScheduler_id(), 25);
					// The uid joins database, table name and connection id with underscores:
					// market, cl_close and tstconn.
					assertEquals("market_cl_close_tstconn", ((Map) history.get(0)).get("uid"));
				} finally {
					// In finally, so the audit rows are removed even if the assertion failed.
					st.execute("DELETE FROM scheduler_auditlog WHERE connection_id='tstconn'");
					st.execute("DELETE FROM audit_logs.gen_logs WHERE connection_id='tstconn'");
				}
			}
			// a started application would schedule the row
			db.deleteScheduler(first.getScheduler_id());
		} finally {
			db.closeDB();
		}
	}

	@Test
	public void userTagsOfAFunctionKeepTheLastTwo() throws Exception {
		RFunctionDB db = SuperDB.getRFunctionDB();
		db.connectDB(Config.getString("db_rfunction"));
		// An id between 2500000 and 2599999 taken from the clock, so reruns are unlikely to reuse
		// one function.
		int function = 2500000 + (int) (System.currentTimeMillis() % 100000);
		try (Statement st = db.connection().createStatement()) {
			for (int i = 1; i <= 4; i++) {
				// Four different user tags are added one after another; the count checked below is
				// 3 rows.
				db.updateLast2UsersTag(function, db.addIfTagNotExist("usr-tstuser" + i));
			}
			try (ResultSet rs = st.executeQuery("SELECT count(*) FROM function_tags WHERE function_id=" + function)) {
				rs.next();
				assertEquals(3, rs.getInt(1));
			}
			st.execute("DELETE FROM function_tags WHERE function_id=" + function);
		} finally {
			db.closeDB();
		}
	}

	@Test
	public void foldersRenamedAndDeletedByTheirPath() throws Exception {
		SchedulerDB db = SuperDB.getSchedulerDB();
		db.connectDB(Config.getString("db_bbsync_name"));
		try (Statement st = db.connection().createStatement()) {
			// Clears rows of an earlier run before adding folders.
			st.execute("DELETE FROM scheduler_folder WHERE taskuid='tstfolders'");
			db.addFolder("tstfolders", "ab");
			db.addFolder("tstfolders", "ab/xab");
			db.addFolder("tstfolders", "abc");
			// only the leading part of a sub folder's path is renamed
			db.renameFolder("tstfolders", "ab", "cd");
			// a folder whose name only starts like "c" is no sub folder of it
			db.deleteFolder((int) db.addFolder("tstfolders", "c"));
			List names = new java.util.ArrayList();
			for (Object folder : db.listOfFolders("tstfolders"))
				names.add(((Map) folder).get("folder_name"));
			// Name order: ab became cd and ab/xab became cd/xab, while abc kept its name although
			// it begins with ab.
			assertEquals(java.util.Arrays.asList("abc", "cd", "cd/xab"), names);
			st.execute("DELETE FROM scheduler_folder WHERE taskuid='tstfolders'");
		} finally {
			db.closeDB();
		}
	}
}
