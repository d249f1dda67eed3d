package com.fe.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fe.Config;
import com.fe.svn.SVNSchedulerCommitInfo;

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
			SVNSchedulerCommitInfo first = db.addOrUpdateScheduler(0, form, "mytask", "tester", "new task");
			assertTrue(first.getRevision() > 0);

			form.put("plugin_txt", "second version");
			SVNSchedulerCommitInfo second = db.addOrUpdateScheduler(first.getScheduler_id(), form, "mytask",
					"tester", "changed");
			assertEquals(first.getScheduler_id(), second.getScheduler_id());
			assertTrue(second.getRevision() > first.getRevision());

			List found = db.searchScheduler(word);
			assertEquals(1, found.size());
			assertEquals(first.getScheduler_id(), ((Map) found.get(0)).get("id"));
			// a started application would schedule the row
			db.deleteScheduler(first.getScheduler_id());
		} finally {
			db.closeDB();
		}
	}
}
