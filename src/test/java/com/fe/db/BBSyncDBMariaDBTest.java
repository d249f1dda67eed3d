/*
 * Saves a download schedule with id 0 to get a new id and reads it back through getDownloadQuery.
 * It then saves again under that id with other fields and contracts, and finally deletes it. The
 * trigger values come back under trigger_ keys, and the field ids as a list of strings.
 */
package com.fe.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fe.Config;
import com.fe.data.BBSyncTrigger;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

import org.junit.Test;

/**
 * A Bloomberg download schedule saved, read back, changed and deleted.
 */
public class BBSyncDBMariaDBTest {

	@Test
	public void saveScheduleThenGetDownloadQuery() throws Exception {
		BBSyncDB db = SuperDB.getBBSyncDB();
		db.connectDB(Config.getString("db_bbsync_name"));
		try {
			BBSyncTrigger trigger = new BBSyncTrigger();
			trigger.setSynctype(2);
			trigger.setTime("18:30");
			trigger.setDays("1,3,5");
			trigger.setDailyhour(6);
			Vector fields = new Vector(Arrays.asList("3", "7"));
			// Id 0 asks for a new row; the returned id is the one the later calls use. Contracts
			// are given as a list separated by comma and space.
			int id = db.saveSchedule(0, "test closes", "true", "recent", null, null, 5, fields,
					"CLZ6, CLH7", trigger, "Comdty", "Europe/London");

			Map query = db.getDownloadQuery(id);
			assertEquals("test closes", query.get("name"));
			assertEquals(2, query.get("trigger_type"));
			assertEquals("18:30", query.get("trigger_time"));
			assertEquals("1,3,5", query.get("trigger_days"));
			// The week was never set on the trigger, so it reads back as 0.
			assertEquals(0, query.get("trigger_week"));
			assertEquals(6, query.get("trigger_dailyhour"));
			assertEquals(Arrays.asList("3", "7"), query.get("fieldsids"));
			// the contracts come back comma separated, in no set order
			assertEquals(new TreeSet(Arrays.asList("CLZ6", "CLH7")),
					new TreeSet(Arrays.asList(((String) query.get("tickers")).split(","))));

			// saving under the id replaces the fields and contracts
			db.saveSchedule(id, "test closes", "true", "recent", null, null, 5, new Vector(Arrays.asList("9")),
					"NGF7", trigger, "Comdty", "Europe/London");
			query = db.getDownloadQuery(id);
			assertEquals(Arrays.asList("9"), query.get("fieldsids"));
			// The two earlier contracts are gone, not kept beside the new one.
			assertEquals("NGF7", query.get("tickers"));

			db.deleteQuery(id);
			// After the delete, the lookup returns null rather than throwing.
			assertNull(db.getDownloadQuery(id));
		} finally {
			db.closeDB();
		}
	}
}
