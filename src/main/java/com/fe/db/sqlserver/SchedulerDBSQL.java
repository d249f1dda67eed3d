/*
 * Implements the scheduler's persistence layer against SQL Server. It covers scheduled tasks,
 * their folders, tags and field data, queue and run logs, peers and their task links, R scripts,
 * triggers, timeout settings and user preferences. Nearly every method borrows the shared
 * connection from SchedulerDB, binds parameters into a prepared statement and turns each row into
 * a Map with BasicRowProcessor.toMap. Tasks are soft-deleted through the deleted flag, listed in
 * the trash, then restored or purged. Queue log rows are keyed by the pair scheduler_id and
 * trigger_time. Folder names are slash-separated paths within one taskuid.
 */
package com.fe.db.sqlserver;

import com.fe.Config;
import com.fe.data.SchedulerTrigger;
import com.fe.db.SchedulerDB;
import com.fe.lucene.LuceneCrawler;
import com.fe.lucene.MyIndexer;
import com.fe.lucene.SearchSession;
import com.fe.lucene.TickerIndexRecord;
import com.fe.lucene.TokenCollectorFactory;
import com.fe.p2p.P2PService;
import com.fe.scheduler.ScheduledTask;
import com.fe.scheduler.ScheduledTaskFactory;
import com.fe.scheduler.ScheduledTaskField;
import com.fe.svn.SVNSchedulerCommitInfo;
import com.fe.svn.SVNSync;
import com.microsoft.sqlserver.jdbc.SQLServerException;

import java.net.InetAddress;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.commons.dbutils.BasicRowProcessor;
import org.apache.log4j.Logger;

/**
 * Holds no state of its own beyond the logger. Every method works on the single connection()
 * inherited from SchedulerDB, so the transactional methods briefly change auto-commit for
 * everything else that shares that connection.
 */
public class SchedulerDBSQL extends SchedulerDB {

	private Logger log = Logger.getLogger(SchedulerDBSQL.class);

	/**
	 * Returns every live task ordered by name. Each map holds all scheduler columns plus
	 * folder_name, owner_tag (the owner tag's name) and stags.
	 */
	@Override
	public List listScheduler() throws Exception {
		String query = "";
		// The correlated subquery with FOR XML PATH('') joins the task's tag names in alphabetical
		// order, each followed by ", ". Tags "a" and "b" therefore give "a, b, ", trailing
		// separator included.
		query = query + "Select a.*,b.folder_name,c.tagname as owner_tag "
				+ ",(select cast(tags.tagname+', ' as VARCHAR(MAX)) from scheduler_tags as st "
				+ " left outer join tags on tags.id=st.tag_id WHERE st.scheduler_id=a.id "
				+ " order by tags.tagname FOR xml path('') ) as stags ";
		query = query + " FROM scheduler as a ";
		// The folder is matched on id alone here, so a folder_id that points at another group's
		// folder still yields that folder's name.
		query = query + " LEFT outer join scheduler_folder as b on a.folder_id=b.id ";
		query = query + " left outer join tags as c on c.id=a.owner_tag_id ";
		// A null or any value other than 1 counts as live. deleteScheduler sets 1 to send a task
		// to the trash.
		query = query + " WHERE  a.deleted IS NULL OR a.deleted<>1  ";
		query = query + " ORDER by a.name ";

		PreparedStatement pstmt = connection().prepareStatement(query);
		ResultSet rs = pstmt.executeQuery();

		List vdata = new Vector();
		while (rs.next()) {
			vdata.add(new BasicRowProcessor().toMap(rs));
		}
		rs.close();
		pstmt.close();

		return vdata;
	}

	/**
	 * Works like listScheduler, except that the folder join also requires the folder's taskuid to
	 * equal the task's. A task whose folder_id names a folder of another group therefore comes
	 * back with a null folder_name.
	 */
	@Override
	public List listSchedulerTaskUIDJoin() throws Exception {
		String query = "";
		query = query + " Select a.*,b.folder_name,c.tagname as owner_tag "
				+ ",(select cast(tags.tagname+', ' as VARCHAR(MAX)) from scheduler_tags as st "
				+ " left outer join tags on tags.id=st.tag_id  "
				+ " where st.scheduler_id=a.id "
				+ " order by tags.tagname FOR xml path('') ) as stags ";
		query = query + " from scheduler as a ";
		query = query + " left outer join scheduler_folder as b on a.folder_id=b.id AND a.taskuid = b.taskuid ";
		query = query + " left outer join tags as c on c.id=a.owner_tag_id ";
		query = query + "  WHERE a.deleted IS NULL OR a.deleted<>1 ";				
		query = query + " order by a.name ";

		PreparedStatement pstmt = connection().prepareStatement(query);
		ResultSet rs = pstmt.executeQuery();

		List vdata = new Vector();
		while (rs.next()) {
			vdata.add(new BasicRowProcessor().toMap(rs));
		}
		rs.close();
		pstmt.close();

		return vdata;
	}
	
	/**
	 * Moves tasks to folder 0 when their positive folder_id has no folder with the same id and the
	 * same taskuid. For example, a task in group X that points at folder 7, where folder 7 belongs
	 * to group Y, gets folder_id 0. The null folder_name test detects the miss of the left join.
	 */
	@Override
	public void fixSchBrokenFolders() throws Exception {
		PreparedStatement pstmt = connection().prepareStatement(" update scheduler set folder_id=0 "
				+ " where id in ( "
				+ " select a.id from scheduler  as a "
				+ " left outer join scheduler_folder as f on a.folder_id = f.id and a.taskuid = f.taskuid "
				+ " where f.folder_name is null and a.folder_id >0 ) " );
		pstmt.executeUpdate();
		pstmt.close();
	}

	/**
	 * Returns live tasks tagged with at least one of the given themes. Each theme is looked up as
	 * the tag "thm-" plus the theme. A null list throws NullPointerException in the first loop.
	 */
	@Override
	public List listScheduler(List<String> themes) throws Exception {
		String placeholders = "";
		// The loop only counts the themes. ["fx","ir"] yields "?,?", which is bound below to
		// "thm-fx" and "thm-ir".
		for (String theme : themes) {
			placeholders = placeholders + ((placeholders.equals("")) ? "?" : ",?");
		}
		log.debug("thms:" + placeholders);

		String query = "";
		query = query
				+ " Select a.*,b.folder_name,c.tagname as owner_tag "
				+ ",(select cast(tags.tagname+', ' as VARCHAR(MAX)) from scheduler_tags as st "
				+ " left outer join tags on tags.id=st.tag_id   "
				+ " where st.scheduler_id=a.id "
				+ " order by tags.tagname FOR xml path('') ) as stags ";
		query = query + " from scheduler as a ";
		query = query + " left outer join scheduler_folder as b on a.folder_id=b.id AND a.taskuid = b.taskuid ";
		query = query + " left outer join tags as c on c.id=a.owner_tag_id ";
		query = query + "  WHERE (a.deleted IS NULL OR a.deleted<>1 ) ";

		// An empty list produces no placeholders. The else branch then adds a.id=0 instead of an
		// empty IN (), which SQL Server would reject.
		if (!placeholders.equals("")) {
			query = query + "  AND a.id IN(";
			query = query + "select scheduler_id from scheduler_tags as a1 ";
			query = query + "  left outer join tags as a2 on a1.tag_id = a2.id ";
			query = query + "  where a2.tagname in (" + placeholders + ")) ";
		} else {
			// no themes given: match nothing
			query = query + " AND a.id=0";
		}

		query = query + " order by a.name ";
		log.debug("query:" + query);
		PreparedStatement pstmt = connection().prepareStatement(query);
		int col = 1;
		// The binding loop walks the same list in the same order as the placeholder loop, so the
		// parameter count always matches.
		for (String theme : themes) {
			pstmt.setString(col++, "thm-" + theme);
		}
		ResultSet rs = pstmt.executeQuery();

		List vdata = new Vector();
		while (rs.next()) {
			vdata.add(new BasicRowProcessor().toMap(rs));
		}
		rs.close();
		pstmt.close();

		return vdata;
	}
	
	/**
	 * Lists the trash, newest deletion first. deleteddays counts whole days since deletedon;
	 * ISNULL makes it 7 when deletedon is missing.
	 */
	@Override
	public List listTrashedScheduler() throws Exception {
		String query = "";
		query = query + "SELECT a.*,ISNULL(datediff(day,a.deletedon,getdate()),7) as deleteddays,b.folder_name "
				+ ",(select cast(tags.tagname+', ' as VARCHAR(MAX)) from scheduler_tags as st "
				+ " left outer join tags on tags.id=st.tag_id WHERE st.scheduler_id=a.id "
				+ " order by tags.tagname FOR xml path('') ) as stags ";
		query = query + " FROM scheduler as a ";
		query = query + " LEFT outer join scheduler_folder as b on a.folder_id=b.id ";
		query = query + " WHERE  a.deleted=1  ";
		query = query + " ORDER by a.deletedon DESC ";

		PreparedStatement pstmt = connection().prepareStatement(query);
		ResultSet rs = pstmt.executeQuery();

		List vdata = new Vector();
		while (rs.next()) {
			Map m = new BasicRowProcessor().toMap(rs);
			Object object = m.get("deletedon");
			// Only rows with a deletion time get deletedon_format. It shows day, month
			// abbreviation in the JVM default locale, year and 24-hour time.
			if(object!=null) {
				m.put("deletedon_format", new SimpleDateFormat("dd-MMM-yyyy HH:mm").format((Date) object));
			}
			vdata.add(m);
		}
		rs.close();
		pstmt.close();

		return vdata;
	}

	/**
	 * Full-text search. The Lucene index for scheduler records returns matching ids, and those ids
	 * are loaded from the database, restricted to live tasks. It returns null when the search has
	 * no hits. With hits it returns a new list, which can be shorter than the hit list because
	 * deleted or missing ids drop out.
	 */
	@Override
	public List searchScheduler(String name) throws Exception {
		MyIndexer indexer = new MyIndexer(LuceneCrawler.INDEX_SCHEDULER);
		SearchSession searchSession = new SearchSession(indexer);
		Vector v = searchSession.results(name, 0);
		if (v != null && v.size() > 0) {
			String ids = "";
			// The hits are treated as id strings and joined with commas, for example "3,17,42".
			// That text goes straight into the IN clause, so each hit must be a numeric id.
			for (String id : (Vector<String>) v) {
				ids = ids + ((ids.equals("")) ? id : "," + id);
			}

			// v is reused as the result list. The query has no ORDER BY, so the search's ranking
			// order is not kept.
			v = new Vector();
			if (!ids.equals("")) {
				String query = "";
				query = query + "Select a.*,b.folder_name "
						+ "from scheduler as a "
						+ "left outer join scheduler_folder as b on a.folder_id=b.id ";
				query = query + " WHERE a.id IN(" + ids + ") ";
				query = query + " AND  (a.deleted IS NULL OR a.deleted<>1) ";

				PreparedStatement pstmt = connection().prepareStatement(query);
				ResultSet rs = pstmt.executeQuery();
				while (rs.next()) {
					v.add(new BasicRowProcessor().toMap(rs));
				}
				rs.close();
				pstmt.close();
			}

			return v;
		}
		return null;
	}

	/**
	 * Live tasks of one group (taskuid) ordered by name. The folder is joined on id only.
	 */
	@Override
	public List listAllTasksByUID(String taskuid) throws Exception {
		String query = "";
		query = query + "SELECT a.*,b.folder_name FROM ";
		query = query + "scheduler AS a LEFT OUTER JOIN ";
		query = query + "scheduler_folder AS b ON a.folder_id=b.id ";
		query = query + " WHERE a.taskuid=? ";
		query = query + " AND  (a.deleted IS NULL OR a.deleted<>1) ";
		query = query + " ORDER BY a.name ";
		PreparedStatement pstmt = connection().prepareStatement(query);
		pstmt.setString(1, taskuid);
		ResultSet rs = pstmt.executeQuery();
		List v = new Vector();
		while (rs.next()) {
			v.add(new BasicRowProcessor().toMap(rs));
		}
		rs.close();
		pstmt.close();
		return v;
	}

	/**
	 * Loads one task by id, including tasks in the trash. It returns null when no row matches; the
	 * ORDER BY has no effect on a single id.
	 */
	@Override
	public Map listSchedulerItem(long id) throws Exception {
		PreparedStatement pstmt = connection()
				.prepareStatement(
						"SELECT a.*,b.folder_name FROM scheduler AS a LEFT OUTER JOIN scheduler_folder AS b ON a.folder_id=b.id where a.id=? ORDER BY a.name");
		pstmt.setLong(1, id);
		ResultSet rs = pstmt.executeQuery();
		Map vmap = null;
		if (rs.next()) {
			vmap = new BasicRowProcessor().toMap(rs);
		}
		rs.close();
		pstmt.close();

		return vmap;
	}

	/**
	 * Live tasks whose folder_id equals the given id, in whatever order the server returns them,
	 * without folder or tag columns.
	 */
	@Override
	public List folderTasks(int folder_id) throws Exception {
		String query = "";
		query = query + "Select * from scheduler as a WHERE folder_id=? ";
		query = query + " AND  (a.deleted IS NULL OR a.deleted<>1) ";
		PreparedStatement pstmt = connection().prepareStatement(query);
		pstmt.setInt(1, folder_id);

		ResultSet rs = pstmt.executeQuery();
		List v = new Vector();
		while (rs.next()) {
			v.add(new BasicRowProcessor().toMap(rs));
		}
		rs.close();
		pstmt.close();
		return v;
	}

	/**
	 * Filters live tasks by name substring, by tag id, by both, or by neither. The branch depends
	 * on whether name is non-empty and tagId is positive. The name always binds as parameter 1
	 * with "%" on both sides, so "fx" matches any name containing fx. tagId is concatenated as an
	 * int.
	 */
	@Override
	public List searchScheduler(String name, int tagId) throws Exception {
		List v = new Vector();
		PreparedStatement pstmt = null;
		String query = "";
		if (name != null && !name.equals("") && tagId > 0)
			query = "Select a.*,b.folder_name from scheduler as a "
					+ "left outer join scheduler_folder as b on a.folder_id=b.id "
					+ "WHERE a.name LIKE ? AND "
					+ "a.id IN(select scheduler_id from scheduler_tags  WHERE tag_id="
					+ tagId + ") " + "AND  (a.deleted IS NULL OR a.deleted<>1)";
		else if (name != null && !name.equals(""))
			query = "Select a.*,b.folder_name from scheduler as a left outer join scheduler_folder as b on a.folder_id=b.id WHERE a.name LIKE ? AND  (a.deleted IS NULL OR a.deleted<>1)";
		else if (tagId > 0)
			query = "Select a.*,b.folder_name from scheduler as a left outer join scheduler_folder as b on a.folder_id=b.id WHERE a.id IN(select scheduler_id from scheduler_tags  WHERE tag_id="
					+ tagId + ") AND  (a.deleted IS NULL OR a.deleted<>1)";
		else
			query = "Select a.*,b.folder_name from scheduler as a left outer join scheduler_folder as b on a.folder_id=b.id WHERE a.deleted IS NULL OR a.deleted<>1 ";

		// The only placeholder exists exactly when name is non-empty, which is the same condition
		// used to bind it below.
		pstmt = connection().prepareStatement(query);
		if (name != null && !name.equals(""))
			pstmt.setString(1, "%" + name + "%");
		ResultSet rs = pstmt.executeQuery();
		while (rs.next()) {
			v.add(new BasicRowProcessor().toMap(rs));
		}
		rs.close();
		pstmt.close();
		return v;
	}

	/**
	 * Returns true when any task other than the given id already uses the name, deleted tasks
	 * included. Passing id 0 for a new task checks against every row.
	 */
	@Override
	public boolean isNameExisting(String name, int id) throws Exception {
		PreparedStatement pstmt = connection().prepareStatement(
				"Select * FROM scheduler where name=? AND id<>?");
		pstmt.setString(1, name);
		pstmt.setInt(2, id);
		ResultSet rs = pstmt.executeQuery();
		boolean existing = false;
		if (rs.next())
			existing = true;

		rs.close();
		pstmt.close();
		return existing;
	}

	/**
	 * A null taskuid lists the folders of all groups; otherwise only that group's folders, sorted
	 * by folder_name.
	 */
	@Override
	public List listOfFolders(String taskuid) throws Exception {
		PreparedStatement pstmt = null;
		if (taskuid != null) {
			pstmt = connection().prepareStatement(
					"Select * FROM scheduler_folder where taskuid=? ORDER BY folder_name");
			pstmt.setString(1, taskuid);
		} else {
			pstmt = connection().prepareStatement(
					"Select * FROM scheduler_folder ORDER BY folder_name");
		}

		ResultSet rs = pstmt.executeQuery();
		List v = new Vector();
		while (rs.next()) {
			v.add(new BasicRowProcessor().toMap(rs));
		}
		rs.close();
		pstmt.close();

		return v;
	}

	/**
	 * Returns the folders that contain at least one task tagged with any given theme, each looked
	 * up as "thm-" plus the theme. With an empty list the tag filter is dropped, giving the
	 * folders of every tagged task. Deleted tasks are not filtered out.
	 */
	@Override
	public List listofMyFolders(List<String> themes) throws Exception {
		String placeholders = "";
		for (String theme : themes) {
			placeholders = placeholders
					+ ((placeholders.equals("")) ? "?" : ",?");
		}

		String query = "";
		query = query
				+ "Select * FROM scheduler_folder WHERE id in(select folder_id from scheduler where id in( ";
		query = query
				+ "  Select scheduler_id from scheduler_tags as a1 ";
		query = query
				+ "  left outer join tags as a2 on a1.tag_id = a2.id ";

		// Both branches close the nested IN subquery. The closing parenthesis for the outer IN is
		// added on the next statement in either case.
		if (placeholders != null && !placeholders.equals("")) {
			query = query + "  where a2.tagname in (" + placeholders + ") ) ";
		} else {
			query = query + " )";
		}
		query = query + ") ORDER BY folder_name ";
		PreparedStatement pstmt = connection().prepareStatement(query);
		int col = 1;
		for (String theme : themes) {
			pstmt.setString(col++, "thm-" + theme);
		}
		ResultSet rs = pstmt.executeQuery();
		List v = new Vector();
		while (rs.next()) {
			v.add(new BasicRowProcessor().toMap(rs));
		}
		rs.close();
		pstmt.close();
		return v;
	}

	/**
	 * Returns the taskuid that owns the folder, or null when the id is unknown. If several rows
	 * matched, the last one read would win.
	 */
	@Override
	public String getFolderTaskUID(int folder_id) throws Exception {
		PreparedStatement pstmt = null;
		pstmt = connection().prepareStatement(
				"Select taskuid FROM scheduler_folder where id=?");
		pstmt.setInt(1, folder_id);

		ResultSet rs = pstmt.executeQuery();
		String taskuid = null;
		while (rs.next()) {
			taskuid = rs.getString("taskuid");
		}
		rs.close();
		pstmt.close();
		return taskuid;
	}

	/**
	 * Moves one task to a folder. It updates scheduler.folder_id and mirrors the value into the
	 * task's "folder_id" field in scheduler_taskdata, writing an empty string when folderId is 0
	 * or less. Only an existing field row is updated; none is inserted.
	 */
	@Override
	public void updateTaskFolder(int id, int folderId) throws Exception {
		PreparedStatement pstmt = connection().prepareStatement(
				"update scheduler SET folder_id=? where id=?");
		pstmt.setInt(1, folderId);
		pstmt.setInt(2, id);
		pstmt.executeUpdate();
		pstmt.close();

		PreparedStatement pstmt1 = connection()
				.prepareStatement(
						"update scheduler_taskdata SET val=? WHERE field_shortname=? AND scheduler_id=?");
		if (folderId > 0)
			pstmt1.setString(1, folderId + "");
		else
			pstmt1.setString(1, "");
		pstmt1.setString(2, "folder_id");
		pstmt1.setInt(3, id);
		pstmt1.executeUpdate();
		pstmt1.close();
	}

	@Override
	public void updateCallingAnotherScript(int id, int callingAnotherScript) throws Exception {
		PreparedStatement pstmt = connection().prepareStatement(
				"update scheduler SET calling_another_script=? WHERE id=?");
		pstmt.setInt(1, callingAnotherScript);
		pstmt.setInt(2, id);
		pstmt.executeUpdate();
		pstmt.close();
	}

	/**
	 * Moves every task in fromFolderId of fromTaskUID to toFolderId of toTaskUID. It then rewrites
	 * the "folder_id" field data to match. The first update must run first so that the moved tasks
	 * already carry toFolderId when the second statement selects them.
	 */
	@Override
	public void moveTasks(String toTaskUID, int toFolderId,
			String fromTaskUID, int fromFolderId) throws Exception {
		PreparedStatement pstmt = connection()
				.prepareStatement(
						"update scheduler SET taskuid=?,folder_id=? WHERE taskuid=? AND folder_id=?");
		pstmt.setString(1, toTaskUID);
		pstmt.setInt(2, toFolderId);
		pstmt.setString(3, fromTaskUID);
		pstmt.setInt(4, fromFolderId);
		pstmt.executeUpdate();

		// The subquery selects every task now holding toFolderId, including tasks that were in it
		// before the move, and stores the id as a string.
		PreparedStatement pstmt1 = connection()
				.prepareStatement(
						"update scheduler_taskdata SET val=? WHERE field_shortname='folder_id' AND scheduler_id IN (SELECT id FROM scheduler WHERE folder_id=?)");
		pstmt1.setString(1, toFolderId + "");
		pstmt1.setInt(2, toFolderId);
		pstmt1.executeUpdate();
		pstmt1.close();

		pstmt.close();
	}

	/**
	 * Renames a folder and all its subfolders within a group. The name clash check runs only when
	 * the name actually changes. STUFF replaces the first LEN(oldName) characters, so renaming
	 * "a/b" to "a/c" turns "a/b" into "a/c" and "a/b/x" into "a/c/x". "a/bc" is untouched, because
	 * the pattern requires "a/b/" or an exact match.
	 */
	@Override
	public void renameFolder(String taskUID, String oldName, String newName)
			throws Exception {
		if (!oldName.equals(newName))
			checkFolderExisting(taskUID, newName);
		PreparedStatement pstmt = connection()
				.prepareStatement(
						"update scheduler_folder set folder_name=stuff(folder_name,1,len(?),?) "
								+ " where (folder_name LIKE ?+'/%' OR folder_name=?) AND taskuid=?");
		pstmt.setString(1, oldName);
		pstmt.setString(2, newName);
		pstmt.setString(3, oldName);
		pstmt.setString(4, oldName);
		pstmt.setString(5, taskUID);
		pstmt.executeUpdate();
		pstmt.close();
	}

	/**
	 * Moves one task to another group and folder inside a transaction, updating both the scheduler
	 * row and its "folder_id" field data. Any failure rolls both back and rethrows. The finally
	 * block restores auto-commit even after a rollback.
	 */
	@Override
	public void moveItemToRootOrGroup(int scheduler_id, String newtaskUID, int folder_id)
			throws Exception {
		connection().setAutoCommit(false);
		try {
			PreparedStatement pstmt = connection().prepareStatement(
					"UPDATE scheduler SET taskuid=?,folder_id=?  WHERE id=?");
			pstmt.setString(1, newtaskUID);
			pstmt.setInt(2, folder_id);
			pstmt.setInt(3, scheduler_id);
			pstmt.executeUpdate();
			
			// keep the folder_id task field in step with the scheduler row
			PreparedStatement pstmt2 = connection().prepareStatement(
					"update scheduler_taskdata SET val=? WHERE field_shortname=? AND scheduler_id=?");
			if (folder_id > 0)
				pstmt2.setString(1, folder_id + "");
			else
				pstmt2.setString(1, "");
			pstmt2.setString(2, "folder_id");
			pstmt2.setInt(3, scheduler_id);
			pstmt2.executeUpdate();
			
			pstmt2.close();

			connection().commit();
		} catch (Exception e) {
			connection().rollback();
			throw e;
		} finally {
			connection().setAutoCommit(true);
		}
	}

	/**
	 * Moves the folder subContent, with its subfolders and tasks, from fromFolderName in group
	 * fromTaskuid to toFolderName in group toTaskuid. It returns the ids of the tasks it moved.
	 * For example, from "" to "archive" with subContent "reports" targets folders "reports" and
	 * "reports/..." and renames them to "archive/reports...".
	 */
	@Override
	public ArrayList<Integer> moveItems(String subContent, String fromTaskuid,
			String fromFolderName, String toTaskuid, String toFolderName)
			throws Exception {
		PreparedStatement prest = null;
		ResultSet rs = null;
		ArrayList<Integer> scheduler_ids = new ArrayList<Integer>();
		// Non-empty prefixes get a trailing slash so that prefix + subContent forms a full path.
		// An empty prefix means subContent sits at the root.
		if (fromFolderName != null && !fromFolderName.equals("")
				&& !fromFolderName.endsWith("/")) {
			fromFolderName = fromFolderName + "/";
		}
		if (toFolderName != null && !toFolderName.equals("")
				&& !toFolderName.endsWith("/"))
			toFolderName = toFolderName + "/";

		// Runs before the transaction starts and throws if the target path already exists in the
		// destination group, so nothing is changed in that case.
		checkFolderExisting(toTaskuid, toFolderName + subContent);

		connection().setAutoCommit(false);
		try {
			String whereClause = "";
			// The tabs inside the SQL serve only as whitespace. The clause selects tasks whose
			// folder is the moved folder itself or any folder under it in the source group.
			whereClause = whereClause + "WHERE folder_id IN(SELECT id from scheduler_folder\t";
			whereClause = whereClause + "WHERE (folder_name LIKE ?\t";
			whereClause = whereClause + "OR folder_name=?)\tAND taskuid=?)";

			// The ids are collected before the updates, because afterwards the tasks no longer
			// match the source taskuid.
			prest = connection().prepareStatement(
					"SELECT id from scheduler " + whereClause);
			prest.setString(1, fromFolderName + subContent + "/%");
			prest.setString(2, fromFolderName + subContent);
			prest.setString(3, fromTaskuid);
			rs = prest.executeQuery();
			while (rs.next()) {
				scheduler_ids.add(rs.getInt("id"));
			}
			rs.close();
			prest.close();

			// Tasks are moved before the folders are renamed. The WHERE clause looks folders up by
			// their old name and old taskuid, so reversing the order would find no folders and
			// leave the tasks behind.
			String query = "";
			query = query + "UPDATE scheduler SET taskuid=? ";
			query = query + whereClause;
			prest = connection().prepareStatement(query);

			prest.setString(1, toTaskuid);
			prest.setString(2, fromFolderName + subContent + "/%");
			prest.setString(3, fromFolderName + subContent);
			prest.setString(4, fromTaskuid);
			prest.executeUpdate();

			query = "";
			query = query + "UPDATE scheduler_folder ";
			// REPLACE substitutes occurrences of the old path with the new one, and taskuid moves
			// the folder rows into the destination group.
			query = query + "SET folder_name=replace(folder_name,?,?), ";
			query = query + "taskuid=? ";
			query = query + "WHERE (folder_name LIKE ? OR folder_name=?) ";
			query = query + "AND taskuid=?";
			prest = connection().prepareStatement(query);

			prest.setString(1, fromFolderName + subContent);
			prest.setString(2, toFolderName + subContent);
			prest.setString(3, toTaskuid);
			prest.setString(4, fromFolderName + subContent + "/%");
			prest.setString(5, fromFolderName + subContent);
			prest.setString(6, fromTaskuid);
			prest.executeUpdate();

			connection().commit();
		} catch (Exception e) {
			connection().rollback();
			throw e;
		} finally {
			connection().setAutoCommit(true);
		}
		return scheduler_ids;
	}

	/**
	 * Deletes a folder only when it has no subfolders. Tasks that were in the folder end up with a
	 * null folder_id, not 0.
	 */
	@Override
	public void deleteFolder(int id) throws Exception {

		PreparedStatement pstmt = connection().prepareStatement(
				"select folder_name,taskuid from scheduler_folder where id=?");
		pstmt.setInt(1, id);
		ResultSet rs = pstmt.executeQuery();
		try {
			if (rs.next()) {
				PreparedStatement ppstmt = null;
				ResultSet res = null;
				try {
					String fname = rs.getString("folder_name");
					String taskuid = rs.getString("taskuid");
					// Looks for another folder in the same group whose name starts with this name
					// plus "/". For "a" this finds "a/b" but not "ab", and the folder itself is
					// excluded by id.
					ppstmt = connection().prepareStatement(
							"select * from scheduler_folder where "
									+ "left(folder_name,len(?)+1)=?+'/' AND id<>? AND taskuid=? ");
					ppstmt.setString(1, fname);
					ppstmt.setString(2, fname);
					ppstmt.setInt(3, id);
					ppstmt.setString(4, taskuid);
					res = ppstmt.executeQuery();
					if (res.next()) {
						// The exception text names the first subfolder found, so the caller can
						// show which one to delete first.
						throw new Exception(
								"You can't delete this folder as it has Sub folder:"
										+ res.getString("folder_name")
										+ ". Please delete that first");
					}
				} catch (Exception e) {
					throw e;
				} finally {
					if (res != null)
						res.close();
					if (ppstmt != null)
						ppstmt.close();
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			rs.close();
			pstmt.close();
		}

		// Reached only when no subfolder was found. An unknown id still runs both statements, and
		// they change nothing in scheduler_folder.
		pstmt = connection().prepareStatement("delete from scheduler_folder where id=?");
		pstmt.setInt(1, id);
		pstmt.executeUpdate();
		pstmt.close();

		pstmt = connection().prepareStatement("update scheduler SET folder_id=null where folder_id=?");
		pstmt.setInt(1, id);
		pstmt.executeUpdate();
		pstmt.close();
	}

	/**
	 * Creates a folder and returns its generated id, or 0 if the driver returns no key. It throws
	 * when the name already exists in the group. A nested name also throws unless its direct
	 * parent exists.
	 */
	@Override
	public long addFolder(String taskuid, String name) throws Exception {
		long id = 0;
		checkFolderExisting(taskuid, name);

		if (name.contains("/")) {
			// Derives the parent path. For "a/b/c" the last part is "c", the text before it is
			// "a/b/", and trimming at the last slash gives "a/b". For "a/b" the parent is "a".
			String[] dirs = name.split("/");
			String parentName = name.substring(0, name.lastIndexOf(dirs[dirs.length - 1]));

			if (parentName.contains("/"))
				parentName = parentName.substring(0, parentName.lastIndexOf("/"));

			PreparedStatement pstmt = connection().prepareStatement(
					"select folder_name from scheduler_folder WHERE folder_name=? AND taskuid=?");
			pstmt.setString(1, parentName);
			pstmt.setString(2, taskuid);
			if (!pstmt.executeQuery().next())
				throw new Exception("Parent folder:" + parentName
						+ " does not exist, Please create parent folder inclusive of all root folders");
		}
		PreparedStatement pstmt = connection().prepareStatement("insert into scheduler_folder(taskuid,folder_name) values(?,?)", Statement.RETURN_GENERATED_KEYS);
		pstmt.setString(1, taskuid);
		pstmt.setString(2, name);
		pstmt.executeUpdate();

		ResultSet res = pstmt.getGeneratedKeys();
		while (res.next()) {
			id = res.getLong(1);
		}
		res.close();
		pstmt.close();
		return id;
	}

	/**
	 * Throws "Folder name already existing!" when the group already has a folder with exactly this
	 * name. It is called before the creating or renaming step in addFolder, renameFolder and
	 * moveItems.
	 */
	private void checkFolderExisting(String taskuid, String name) throws Exception {
		PreparedStatement pstmt = connection()
				.prepareStatement("select folder_name from scheduler_folder where  taskuid=? AND folder_name=? ");
		pstmt.setString(1, taskuid);
		pstmt.setString(2, name);
		ResultSet rs = pstmt.executeQuery();
		if (rs.next()) {
			rs.close();
			throw new Exception("Folder name already existing!");
		}
		rs.close();
	}

	/**
	 * Soft delete: sets the deleted flag and stamps deletedon with the JVM's current time. The
	 * listing methods then hide the task, listTrashedScheduler shows it, and putBackScheduler
	 * undoes both columns.
	 */
	@Override
	public void deleteScheduler(int id) throws Exception {
		PreparedStatement pstmt = connection().prepareStatement("UPDATE scheduler SET deleted=1, deletedon=? WHERE id=?");
		java.util.Date now=new java.util.Date();
		pstmt.setTimestamp(1,new java.sql.Timestamp(now.getTime()));
		pstmt.setInt(2, id);
		pstmt.executeUpdate();
		pstmt.close();
	}
	
	@Override
	public void putBackScheduler(int id) throws Exception {
		PreparedStatement pstmt = connection().prepareStatement("UPDATE scheduler SET deleted=NULL, deletedon=NULL WHERE id=?");
		pstmt.setInt(1, id);
		pstmt.executeUpdate();
		pstmt.close();
	}
	
	/**
	 * Permanently removes a task. Its field data, run logs, queue logs and tag links are deleted
	 * first and the scheduler row last, so no rows in those tables keep pointing at a missing
	 * task. The statements are not wrapped in a transaction.
	 */
	@Override
	public void purgeScheduler(int id) throws Exception {
		PreparedStatement pstmt = connection().prepareStatement("delete  from scheduler_taskdata WHERE scheduler_id=?");
		pstmt.setInt(1, id);
		pstmt.executeUpdate();
		pstmt.close();
		
		pstmt = connection().prepareStatement("delete  from scheduler_logs WHERE scheduler_id=?");
		pstmt.setInt(1, id);
		pstmt.executeUpdate();
		pstmt.close();
		
		pstmt = connection().prepareStatement("delete  from scheduler_queuelogs WHERE scheduler_id=?");
		pstmt.setInt(1, id);
		pstmt.executeUpdate();
		pstmt.close();
		
		pstmt = connection().prepareStatement("delete   from scheduler_tags WHERE scheduler_id=?");
		pstmt.setInt(1, id);
		pstmt.executeUpdate();
		pstmt.close();
		
		pstmt = connection().prepareStatement("delete   from scheduler WHERE id=?");
		pstmt.setInt(1, id);
		pstmt.executeUpdate();
		pstmt.close();
	}

	/**
	 * Loads one task with folder_name, owner_tag and stags, then adds each scheduler_taskdata
	 * field as an extra key named by field_shortname. A field whose name equals a column, such as
	 * "folder_id", replaces that column's value in the map with the field's string. It returns
	 * null when the id is unknown.
	 */
	@Override
	public Map getScheduler(int id) throws Exception {
		PreparedStatement pstmt = connection()
				.prepareStatement(
						"Select a.*,b.folder_name,c.tagname as owner_tag "
								+ ",(select cast(tags.tagname+', ' as VARCHAR(MAX)) from scheduler_tags as st "
								+ " left outer join tags on tags.id=st.tag_id   "
								+ " where st.scheduler_id=a.id "
								+ " order by tags.tagname FOR xml path('') ) as stags "
								+ "FROM scheduler as a LEFT OUTER JOIN scheduler_folder as b "
								+ "on a.folder_id=b.id "
								+ "left outer join tags as c on c.id=a.owner_tag_id WHERE a.id=?",
				ResultSet.CONCUR_READ_ONLY);
		pstmt.setInt(1, id);
		ResultSet rs = pstmt.executeQuery();
		Map v = null;
		if (rs.next()) {
			v = new BasicRowProcessor().toMap(rs);
		}
		// Field data is read only when the task row exists, so an unknown id never yields a map
		// that holds fields alone.
		if (v != null) {
			PreparedStatement pstmt1 = connection().prepareStatement(
					"Select * from scheduler_taskdata WHERE scheduler_id=?",
					ResultSet.CONCUR_READ_ONLY);
			pstmt1.setInt(1, id);
			ResultSet rs1 = pstmt1.executeQuery();
			while (rs1.next()) {
				v.put(rs1.getString("field_shortname"), rs1.getString("val"));
			}
			rs1.close();
			pstmt1.close();

		}
		rs.close();
		pstmt.close();
		return v;
	}

	/**
	 * Inserts a run log and returns its generated id, or 0 if no key comes back. Both dates must
	 * be non-null because getTime() is called on them.
	 */
	@Override
	public int addSchedulerLog(int id, java.util.Date strtTime,
			java.util.Date endTime, String timezone, String status, String msg)
			throws Exception {
		PreparedStatement pstmt = connection()
				.prepareStatement(
						"INSERT INTO scheduler_logs(scheduler_id,start_time,end_time,timezone,status,messages) VALUES(?,?,?,?,?,?)",
						Statement.RETURN_GENERATED_KEYS);
		pstmt.setInt(1, id);
		pstmt.setTimestamp(2, new java.sql.Timestamp(strtTime.getTime()));
		pstmt.setTimestamp(3, new java.sql.Timestamp(endTime.getTime()));
		pstmt.setString(4, timezone);
		pstmt.setString(5, status);
		pstmt.setString(6, msg);
		pstmt.executeUpdate();
		ResultSet res = pstmt.getGeneratedKeys();
		int lastId = 0;
		if (res.next()) {
			lastId = res.getInt(1);
		}
		pstmt.close();
		return lastId;
	}

	@Override
	public void updateSchedulerLogMsg(int logId, String msg) throws Exception {
		PreparedStatement pstmt = connection().prepareStatement(
				"Update scheduler_logs SET messages=? WHERE id=?");
		pstmt.setString(1, msg);
		pstmt.setInt(2, logId);
		pstmt.executeUpdate();
		pstmt.close();
	}

	/**
	 * Fetches one queue log row by task and trigger time, or null. NOLOCK reads without taking
	 * shared locks, so it can see rows from uncommitted transactions.
	 */
	@Override
	public Map getQueueLog(int id, long triggerTime) throws Exception {
		PreparedStatement pstmt = connection()
				.prepareStatement(
						"select * from scheduler_queuelogs WITH (NOLOCK) WHERE scheduler_id=? AND trigger_time=? ");
		pstmt.setInt(1, id);
		pstmt.setLong(2, triggerTime);
		ResultSet rs = pstmt.executeQuery();
		Map vmap = null;
		if (rs.next()) {
			vmap = new BasicRowProcessor().toMap(rs);
		}
		rs.close();
		pstmt.close();

		return vmap;
	}

	/**
	 * Lists queue rows for the queue view, with task name, group, time zone, the "dependentids"
	 * field as dependencies and the console message size in bytes. The connection is switched to
	 * read-only for the query and its previous setting is restored in finally. Large code columns
	 * are dropped from each map.
	 */
	@Override
	public synchronized List listOfQueueLogs(String logIds,
			long triggerTime) throws Exception {
		String query = "";
		// Without logIds, the first branch uses TOP 0 and so returns no rows. The result is then
		// just the pending rows (null status) with a trigger time after triggerTime.
		if (logIds == null) {
			query = query
					+ "select a.*,cast(c.val as varchar(200)) as dependencies,b.name,b.calling_another_script,b.taskuid,b.timezone,DATALENGTH(d.console_message) AS console_message_size ";
			query = query
					+ " from (select * from scheduler_queuelogs WITH (NOLOCK) WHERE ID in (select top 0 id  from scheduler_queuelogs WITH (NOLOCK) where trigger_time<="
					+ triggerTime;
			query = query + " order by trigger_time desc)";
			query = query + "	union";
			query = query + "	all";
			query = query
					+ "	select * from scheduler_queuelogs WITH (NOLOCK) where status is null and trigger_time>"
					+ triggerTime;
			query = query + ")  as a";
			query = query + "	left outer join scheduler as  b WITH (NOLOCK) on a.scheduler_id=b.id  ";
			query = query
					+ " left outer join scheduler_taskdata as c  WITH (NOLOCK) on c.scheduler_id=b.id and c.field_shortname ='dependentids' ";
			query = query
					+ " left outer join scheduler_queuelogs_cmessage as d  WITH (NOLOCK) on d.scheduler_id =a.scheduler_id and d.trigger_time = a.trigger_time ";
			query = query
					+ " ORDER BY a.trigger_time asc,a.start_time,a.scheduler_id";
		} else {
			query = query
					+ "select a.*,cast(c.val as varchar(200)) as dependencies,b.name,b.calling_another_script,b.taskuid,b.timezone,DATALENGTH(d.console_message) AS console_message_size ";
			// logIds is pasted into the IN list and compared with the text scheduler_id + "_" +
			// trigger_time, so it must be quoted SQL literals such as '12_1000','15_2000'. Those
			// rows are kept only while not triggered and still pending. UNION ALL can return a row
			// twice when it also matches the second branch.
			query = query
					+ " from (select * from scheduler_queuelogs WITH (NOLOCK) WHERE ID in (select id from scheduler_queuelogs WITH (NOLOCK) where cast(scheduler_id as varchar)+'_'+cast(trigger_time as varchar) IN ("
					+ logIds + ") and is_triggered<>1 AND status IS NULL )";
			query = query + "	union";
			query = query + "	all";
			query = query
					+ "	select * from scheduler_queuelogs WITH (NOLOCK) where status is null and trigger_time>"
					+ triggerTime;
			query = query + ")  as a";
			query = query + "	left outer join scheduler as  b  WITH (NOLOCK) on a.scheduler_id=b.id ";
			query = query
					+ " left outer join scheduler_taskdata as c  WITH (NOLOCK) on c.scheduler_id=b.id and c.field_shortname ='dependentids'";
			query = query
					+ " left outer join scheduler_queuelogs_cmessage as d  WITH (NOLOCK) on d.scheduler_id =a.scheduler_id and d.trigger_time = a.trigger_time ";
			query = query
					+ " ORDER BY a.trigger_time asc,a.start_time,a.scheduler_id ";
		}
		log.debug("query:"+query);
		boolean isReadOnly = isReadOnly();
		setReadOnly(true);
		try {
			PreparedStatement pstmt = connection().prepareStatement(query);
			ResultSet rs = pstmt.executeQuery();

			List v = new Vector();
			while (rs.next()) {
				Map vmap = new BasicRowProcessor().toMap(rs);
				// inject_code and executed_code are removed after mapping, which keeps the
				// returned list small.
				vmap.remove("inject_code");
				vmap.remove("executed_code");

				v.add(vmap);
			}
			rs.close();
			pstmt.close();

			return v;
		} finally {
			setReadOnly(isReadOnly);
		}
	}

	/**
	 * One queue row by task and trigger time, joined with task name, group and time zone, or null
	 * when missing.
	 */
	@Override
	public synchronized Map listOfQueueLog(int id, long triggertime) throws Exception {
		String query = "";
		query = query
				+ "select a.*,b.name,b.taskuid,b.timezone from scheduler_queuelogs  as a  WITH (NOLOCK) ";
		query = query
				+ "	left outer join scheduler as  b  WITH (NOLOCK) on a.scheduler_id=b.id WHERE a.scheduler_id=? and trigger_time=? ";
		query = query
				+ " ORDER BY a.trigger_time asc,a.start_time,a.scheduler_id ";

		PreparedStatement pstmt = connection().prepareStatement(query);
		pstmt.setInt(1, id);
		pstmt.setLong(2, triggertime);
		ResultSet rs = pstmt.executeQuery();
		Map vmap = null;
		if (rs.next()) {
			vmap = new BasicRowProcessor().toMap(rs);
		}
		rs.close();
		pstmt.close();
		return vmap;
	}

	/**
	 * Returns up to 50 runs of one task that triggered before trigger_time, newest first.
	 * error_logid is set only when the linked run log has a message. Both times are concatenated
	 * as numbers.
	 */
	@Override
	public synchronized List listOfLast15Logs(long trigger_time, int id)
			throws Exception {
		// Both a.* and b.* are selected and toMap keeps one value per column label. a.id is
		// therefore also selected as qlog_id, so the queue log id survives when the scheduler's id
		// takes the shared label.
		String query = "select top 50 a.*,datalength(inject_code) as executed_code_length,datalength(inject_code) as inject_code_length,"
				+ "b.*,c.id as error_logid,a.id as qlog_id from scheduler_queuelogs as a WITH (NOLOCK)"
				+ " left outer join scheduler as b WITH (NOLOCK)"
				+ " on a.scheduler_id=b.id left outer join scheduler_logs as c "
				+ "WITH (NOLOCK) on a.log_id=c.id AND c.messages is not null"
				+ " where a.trigger_time<"
				+ trigger_time
				+ " AND a.scheduler_id="
				+ id
				+ "  order by a.trigger_time desc,a.start_time desc";
		PreparedStatement pstmt = connection().prepareStatement(query);
		ResultSet rs = pstmt.executeQuery();
		List v = new Vector();
		while (rs.next()) {
			Map vmap = new BasicRowProcessor().toMap(rs);
			vmap.remove("inject_code");
			vmap.remove("executed_code");
			v.add(vmap);
		}
		log.debug("listOfHistoryQueueLogs() called:");
		rs.close();
		pstmt.close();

		return v;
	}

	/**
	 * Returns the stored console output of one run, or null when none was saved.
	 */
	@Override
	public String getConsoleMsg(int scheduler_id, long trigger_time)
			throws Exception {
		PreparedStatement pstmt = connection()
				.prepareStatement(
						"Select console_message from scheduler_queuelogs_cmessage WITH (NOLOCK) WHERE scheduler_id=? and trigger_time=?");
		pstmt.setInt(1, scheduler_id);
		pstmt.setLong(2, trigger_time);
		ResultSet rs = pstmt.executeQuery();
		String consolemsg = null;
		if (rs.next()) {
			consolemsg = rs.getString("console_message");
		}
		rs.close();
		pstmt.close();

		return consolemsg;
	}

	/**
	 * Returns history rows triggered before trigger_time that also match condition, newest first.
	 * The condition is raw SQL appended after AND, for example the fragment from
	 * getHistoryQueueLogsDateQuery, and it may use aliases a (queue log), b (task), c (run log)
	 * and d (console message).
	 */
	@Override
	public synchronized List listOfHistoryQueueLogs(long trigger_time,
			String condition) throws Exception {
		String query = "";
		query = query
				+ "select a.*,datalength(inject_code) as executed_code_length,datalength(inject_code) as inject_code_length,b.*,c.id as error_logid,a.id as qlog_id,DATALENGTH(d.console_message) AS console_message_size ";
		query = query + "from scheduler_queuelogs as a WITH (NOLOCK) left outer join"
				+ " scheduler as  b  WITH (NOLOCK) on a.scheduler_id=b.id "
				+ "left outer join scheduler_logs as c WITH (NOLOCK) on a.log_id=c.id "
				+ "AND c.messages is not null  ";
		query = query + "left outer join scheduler_queuelogs_cmessage as d WITH (NOLOCK) on d.scheduler_id =a.scheduler_id and d.trigger_time = a.trigger_time ";
		query = query + " where a.trigger_time<" + trigger_time + " AND " + condition;

		query = query
				+ "  order by a.trigger_time desc,a.start_time desc,a.scheduler_id";
		PreparedStatement pstmt = connection().prepareStatement(query);
		ResultSet rs = pstmt.executeQuery();
		List v = new Vector();
		while (rs.next()) {
			Map vmap = new BasicRowProcessor().toMap(rs);
			vmap.remove("inject_code");
			vmap.remove("executed_code");
			v.add(vmap);
		}
		log.debug("listOfHistoryQueueLogs() called:");
		rs.close();
		pstmt.close();

		return v;
	}

	/**
	 * Deletes queue rows after trigger_time for every task in the listed groups. dependentUids is
	 * pasted into IN, so it must be a comma list of quoted SQL literals. A null or empty value
	 * deletes nothing.
	 */
	@Override
	public void removeQueueLogs(long trigger_time, String dependentUids)
			throws Exception {

		if (dependentUids != null && !"".equals(dependentUids)) {
			String query = "delete from scheduler_queuelogs where id "
					+ "in(select sq.id from scheduler_queuelogs "
					+ " as sq left outer join scheduler as s on s.id=sq.scheduler_id"
					+ " where s.taskuid IN (" + dependentUids + ")) " +
					"AND trigger_time>?";
			PreparedStatement pstmt = connection().prepareStatement(query);
			pstmt.setLong(1, trigger_time);
			pstmt.executeUpdate();
			pstmt.close();
		}
	}
	
	/**
	 * Deletes queue rows of one task whose trigger time is strictly later than trigger_time; the
	 * row at exactly trigger_time stays.
	 */
	@Override
	public void removeQueueLog(long trigger_time, int schedulerid) throws Exception {
		PreparedStatement pstmt = connection().prepareStatement(
				"DELETE from scheduler_queuelogs "
						+ "WHERE trigger_time>? AND  scheduler_id=?");
		pstmt.setLong(1, trigger_time);
		pstmt.setInt(2, schedulerid);
		pstmt.executeUpdate();
		pstmt.close();
	}

	/**
	 * Sets the status by queue row id and records this machine's name from P2PService in
	 * log_insertedby.
	 */
	@Override
	public void updateQueueLogStatus(int qid, String status) throws Exception {
		PreparedStatement pstmt = connection()
				.prepareStatement(
						"UPDATE scheduler_queuelogs SET status=?,log_insertedby=? where id=?");
		pstmt.setString(1, status);
		pstmt.setString(2, P2PService.getComputerName());
		pstmt.setInt(3, qid);
		pstmt.executeUpdate();
		pstmt.close();
	}

	/**
	 * Same as the id-based overload, but the row is found by task and trigger time, and every row
	 * with that pair is updated.
	 */
	@Override
	public void updateQueueLogStatus(int scheduler_id, long trigger_time,
			String status) throws Exception {
		PreparedStatement pstmt = connection()
				.prepareStatement(
						"UPDATE scheduler_queuelogs SET status=?,log_insertedby=? WHERE scheduler_id=? AND trigger_time=?");
		pstmt.setString(1, status);
		pstmt.setString(2, P2PService.getComputerName());
		pstmt.setInt(3, scheduler_id);
		pstmt.setLong(4, trigger_time);
		pstmt.executeUpdate();
		pstmt.close();
	}

	/**
	 * Writes the status only when the row has none yet, so a status already reported is never
	 * overwritten. Unlike updateQueueLogStatus, it leaves log_insertedby unchanged.
	 */
	@Override
	public void updateQueueNullStatus(int scheduler_id, long trigger_time, String status) throws Exception {
		PreparedStatement pstmt = connection()
				.prepareStatement("UPDATE scheduler_queuelogs SET status=? WHERE scheduler_id=? AND trigger_time=? AND  (status is null OR status ='')");
		pstmt.setString(1, status);
		pstmt.setInt(2, scheduler_id);
		pstmt.setLong(3, trigger_time);
		pstmt.executeUpdate();
		pstmt.close();
	}

	@Override
	public void updateResponseCode(int id, long trigtime, int responseCode)
			throws Exception {
		PreparedStatement pstmt = connection().prepareStatement(
				"UPDATE scheduler_queuelogs SET response_code=? "
						+ "WHERE scheduler_id=? AND trigger_time=?");
		pstmt.setInt(1, responseCode);
		pstmt.setInt(2, id);
		pstmt.setLong(3, trigtime);
		pstmt.executeUpdate();
		pstmt.close();
	}

	/**
	 * Both dates must be non-null. timebyserver is set to 1 on the matched rows.
	 */
	@Override
	public void updateServerStartEnd(int id, long trigtime, java.util.Date start,
			java.util.Date end) throws Exception {
		PreparedStatement pstmt = connection()
				.prepareStatement(
						"UPDATE scheduler_queuelogs SET start_time=?,end_time=?,timebyserver=? "
								+ "WHERE scheduler_id=? AND trigger_time=?");
		pstmt.setTimestamp(1, new java.sql.Timestamp(start.getTime()));
		pstmt.setTimestamp(2, new java.sql.Timestamp(end.getTime()));
		pstmt.setInt(3, 1);
		pstmt.setInt(4, id);
		pstmt.setLong(5, trigtime);
		pstmt.executeUpdate();
		pstmt.close();
	}

	@Override
	public void updateHostAndStarted(int id, long trigtime, java.util.Date start, String host)
			throws Exception {
		PreparedStatement pstmt = connection()
				.prepareStatement(
						"UPDATE scheduler_queuelogs SET start_time=?,host=? WHERE scheduler_id=? AND trigger_time=?");
		pstmt.setTimestamp(1, new java.sql.Timestamp(start.getTime()));
		pstmt.setString(2, host);
		pstmt.setInt(3, id);
		pstmt.setLong(4, trigtime);
		pstmt.executeUpdate();
		pstmt.close();
	}

	/**
	 * Asks the JVM for the local host name without touching the database. It throws when the host
	 * name cannot be resolved.
	 */
	@Override
	public String getHostName() throws Exception {
		return InetAddress.getLocalHost().getHostName();
	}

	@Override
	public void updateExecutedCodeQLog(int id, long trigtime, String executed) throws Exception {
		PreparedStatement pstmt = connection().prepareStatement(
						"UPDATE scheduler_queuelogs SET executed_code=? WHERE scheduler_id=? and trigger_time=?");
		pstmt.setString(1, executed);
		pstmt.setInt(2, id);
		pstmt.setLong(3, trigtime);
		pstmt.executeUpdate();
		pstmt.close();
	}
	
	/**
	 * Upserts queue rows from maps keyed by scheduler_id and trigger_time, along with their
	 * console messages. It then records the database connection ids used by the run in
	 * scheduler_auditlog, which getDataLogHistory later reads.
	 */
	@Override
	public void updateQueueLog(Collection alldata,
			Vector connectionIds) throws Exception {
		PreparedStatement pstmt1 = connection()
				.prepareStatement(
						"SELECT  * from scheduler_queuelogs WITH (NOLOCK) WHERE scheduler_id=? AND trigger_time=?");
		// The insert and the update list their columns in the same order, with the key pair last.
		// The same thirteen bindings below therefore serve whichever statement is chosen.
		String query_insert = "INSERT INTO scheduler_queuelogs(is_triggered,start_time,end_time,status,log_id,host,log_insertedby,db_insert,db_update,db_delete,inject_code,scheduler_id,trigger_time) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)";
		String query_update = "UPDATE scheduler_queuelogs SET is_triggered=?,start_time=?,end_time=?,status=?,log_id=?,host=?,log_insertedby=?,db_insert=?,db_update=?,db_delete=?,inject_code=? WHERE scheduler_id=? AND trigger_time=?";

		Iterator it = alldata.iterator();

		Number schedulerId1 = null;
		Number triggerTime1 = null;
		while (it.hasNext()) {
			Map map = (Map) it.next();

			Number schedulerId = (Number) map.get("scheduler_id");
			Number trigger_time = (Number) map.get("trigger_time");

			// The first non-null scheduler_id and trigger_time are captured before validation and
			// independently of each other. An entry later skipped can still provide them for the
			// audit rows.
			if (triggerTime1 == null && trigger_time != null) {
				triggerTime1 = trigger_time;
			}
			if (schedulerId1 == null && schedulerId != null) {
				schedulerId1 = schedulerId;
			}

			// Entries missing either key, or with a value of zero or less, are skipped entirely.
			if (schedulerId == null || trigger_time == null
					|| !(trigger_time.longValue() > 0)
					|| !(schedulerId.intValue() > 0))
				continue;

			ResultSet rs1 = null;
			pstmt1.setInt(1, schedulerId.intValue());
			pstmt1.setLong(2, trigger_time.longValue());

			rs1 = pstmt1.executeQuery();

			String status = (String) map.get("status");
			PreparedStatement pstmt2 = null;
			String oldinject_code = null;
			if (rs1.next()) {
				// existing row: keep its status and inject code unless new values are given
				pstmt2 = connection().prepareStatement(query_update);
				// On update, a null or empty incoming status keeps the stored one, so a partial
				// map does not wipe out a reported result.
				if (rs1.getString("status") != null
						&& (status == null || (status != null && status
								.equals(""))))
					status = rs1.getString("status");
				if (rs1.getString("inject_code") != null)
					oldinject_code = rs1.getString("inject_code");

			} else {
				pstmt2 = connection().prepareStatement(query_insert);
			}
			rs1.close();

			// A missing is_triggered defaults to 0.
			int is_triggered = (map.get("is_triggered") == null) ? 0
					: ((Number) map.get("is_triggered")).intValue();
			java.util.Date start_time = (java.util.Date) map.get("start_time");
			java.util.Date end_time = (java.util.Date) map.get("end_time");
			Integer log_id = 0;
			// A log_id of another type raises ClassCastException, which is swallowed and leaves 0.
			// A missing log_id gives null, which binds as 0 below.
			try {
				log_id = (Integer) map.get("log_id");
			} catch (Exception ex) {
			}

			pstmt2.setInt(1, is_triggered);

			if (start_time != null)
				pstmt2.setTimestamp(2, new java.sql.Timestamp(
						start_time.getTime()));
			else
				pstmt2.setTimestamp(2, null);

			if (end_time != null)
				pstmt2.setTimestamp(3,
						new java.sql.Timestamp(end_time.getTime()));
			else
				pstmt2.setTimestamp(3, null);

			pstmt2.setString(4, status);

			if (log_id == null)
				pstmt2.setInt(5, 0);
			else
				pstmt2.setInt(5, log_id);

			String host = (String) map.get("host");
			if (host != null)
				pstmt2.setString(6, host);
			else
				pstmt2.setString(6, null);

			String insertedby = P2PService.getComputerName();
			if (insertedby != null)
				pstmt2.setString(7, insertedby);
			else
				pstmt2.setString(7, null);

			Integer db_insert = (Integer) map.get("db_insert");
			if (db_insert != null) {
				pstmt2.setInt(8, db_insert);
			} else {
				pstmt2.setObject(8, null);
			}
			Integer db_update = (Integer) map.get("db_update");
			if (db_update != null) {
				pstmt2.setInt(9, db_update);
			} else {
				pstmt2.setObject(9, null);
			}
			Integer db_delete = (Integer) map.get("db_delete");
			if (db_delete != null) {
				pstmt2.setInt(10, db_delete);
			} else {
				pstmt2.setObject(10, null);
			}

			// An empty inject_code keeps the stored code on update; on insert oldinject_code is
			// null.
			String inject_code = (String) map.get("inject_code");
			if (inject_code != null && !inject_code.equals("")) {
				pstmt2.setString(11, inject_code);
			} else {
				pstmt2.setString(11, oldinject_code);
			}

			pstmt2.setInt(12, schedulerId.intValue());
			pstmt2.setLong(13, trigger_time.longValue());

			pstmt2.executeUpdate();
			pstmt2.close();

			// console message: replace any stored one
			String console_message = (String) map.get("console_message");
			// Any stored console message for the run is deleted and the new one inserted, so
			// exactly one row per run remains after a non-null message.
			if (console_message != null) {

				PreparedStatement pstmt3 = connection()
						.prepareStatement(
								"select scheduler_id from scheduler_queuelogs_cmessage where scheduler_id=? and trigger_time=? ");
				pstmt3.setInt(1, schedulerId.intValue());
				pstmt3.setLong(2, trigger_time.longValue());
				ResultSet rs3 = pstmt3.executeQuery();
				if (rs3.next()) {
					PreparedStatement pstmtDel = connection()
							.prepareStatement(
									"DELETE FROM scheduler_queuelogs_cmessage where scheduler_id=? and trigger_time=? ");
					pstmtDel.setInt(1, schedulerId.intValue());
					pstmtDel.setLong(2, trigger_time.longValue());
					pstmtDel.executeUpdate();
					pstmtDel.close();
				}

				rs3.close();
				pstmt3.close();

				pstmt3 = connection()
						.prepareStatement(
								"INSERT INTO scheduler_queuelogs_cmessage(scheduler_id,trigger_time,console_message) VALUES(?,?,?)");
				pstmt3.setInt(1, schedulerId.intValue());
				pstmt3.setLong(2, trigger_time.longValue());
				pstmt3.setString(3, console_message);
				pstmt3.executeUpdate();

			}

		}

		pstmt1.close();

		log.debug("scheduelr_id1:" + schedulerId1 + " connection_ids:"
				+ connectionIds + " trigger_time1:" + triggerTime1);
		// Audit rows are written only with a positive task id, a positive trigger time and at
		// least one connection id. For example, ids ["a","b"] with first keys 5 and 1000 insert
		// (5,1000,"a") and (5,1000,"b").
		if (schedulerId1 != null && schedulerId1.intValue() > 0 && connectionIds != null && connectionIds.size() > 0 && triggerTime1 != null && triggerTime1.longValue() > 0) {
			PreparedStatement pstmt2 = connection()
			.prepareStatement("INSERT INTO scheduler_auditlog(scheduler_id,trigger_time,connection_id) VALUES(?,?,?)");
			Iterator it2 = connectionIds.iterator();
			while (it2.hasNext()) {
				pstmt2.setInt(1, schedulerId1.intValue());
				pstmt2.setLong(2, triggerTime1.longValue());
				pstmt2.setString(3, (String) it2.next());
				pstmt2.executeUpdate();
			}
		}
	}

	@Override
	public Map getDBLogSummary(String connectionIds) throws Exception {
		String query = "";
		query = query + "select  ";
		query = query + "  CASE ";
		query = query + "    WHEN action ='I' THEN 'db_insert' ";
		query = query + "    WHEN action ='D' THEN 'db_delete' ";
		query = query
				+ "    WHEN action ='N' OR action ='NU' THEN 'db_update' ";
		query = query + "  END   as action_t ";
		query = query + ",count(*) as count_t ";
		query = query + "from audit_logs..gen_logs ";
		query = query + "where connection_id IN(" + connectionIds + ") ";
		query = query + "and action<>'O' ";
		query = query + "group by action ";
		log.debug("~~~getDBLogSummary():query:"+query);
		PreparedStatement pstmt2 = connection().prepareStatement(query);
		ResultSet rs2 = pstmt2.executeQuery();
		Map vmap = new HashMap();
		while (rs2.next()) {
			String action_t = rs2.getString("action_t");
			Integer count_t = rs2.getInt("count_t");
			if (action_t != null && count_t != null)
				vmap.put(action_t, count_t);
		}
		rs2.close();
		pstmt2.close();

		return vmap;
	}

	/**
	 * Returns audit rows for one run, found through the connection ids that updateQueueLog stored
	 * in scheduler_auditlog. uid joins database, table and connection id with underscores. Style
	 * 105 formats dates as dd-mm-yyyy and style 108 adds hh:mi:ss. Action 'O' is relabelled 'N1'.
	 */
	@Override
	public Vector getDataLogHistory(int scheduler_id, long trigger_time)
			throws Exception {
		String query = "";
		query = query
				+ "select dbase+'_'+tablename+'_'+connection_id as uid,convert(varchar(12),cdate,105) as cdate1 ";
		query = query
				+ ",convert(varchar(12),trans_date,105)+' ' +convert(varchar(25),trans_date,108) as trans_date1,trans_date,tablename,dbase,cdate,contract,val,sval, ";
		query = query + "case ";
		query = query + " when action='O' then 'N1' ";
		query = query + "	  else action ";
		query = query + "	end as action_t ";
		query = query + "	from audit_logs..gen_logs  ";
		query = query
				+ "	where connection_id IN (select connection_id from scheduler_auditlog where scheduler_id=? and trigger_time=?) ";
		query = query
				+ "	order by connection_id,dbase,tablename,trans_date,action_t DESC,contract,cdate,val,sval ";

		PreparedStatement pstmt = connection().prepareStatement(query);
		pstmt.setInt(1, scheduler_id);
		pstmt.setLong(2, trigger_time);
		Vector v = new Vector();
		ResultSet rs = pstmt.executeQuery();
		while (rs.next()) {
			v.add(new BasicRowProcessor().toMap(rs));
		}
		rs.close();
		pstmt.close();
		return v;
	}

	/**
	 * Returns the messages of one run log, or null when the id is unknown.
	 */
	@Override
	public String getLogMessages(int id) throws Exception {
		PreparedStatement pstmt = connection().prepareStatement(
				"Select messages from scheduler_logs WHERE id=?");
		pstmt.setInt(1, id);
		String messages = null;
		ResultSet res = pstmt.executeQuery();
		while (res.next()) {
			messages = res.getString("messages");
		}
		res.close();
		pstmt.close();
		return messages;
	}

	/**
	 * Flips active between -1 and 0, then reads the value back and returns it. Any value other
	 * than -1 becomes -1, so 0 or 1 gives -1 and -1 gives 0. A missing row returns 0.
	 */
	@Override
	public int toggleActive(int schedulerId) throws Exception {
		PreparedStatement pstmt = connection().prepareStatement(
				"update scheduler set active=CASE WHEN (active=-1) "
						+ "THEN 0 ELSE -1 END where id=?");
		pstmt.setInt(1, schedulerId);
		pstmt.executeUpdate();
		pstmt.close();

		PreparedStatement pstmt1 = connection().prepareStatement(
				"Select active from scheduler WHERE id=?");
		pstmt1.setInt(1, schedulerId);
		ResultSet rs = pstmt1.executeQuery();
		int active = 0;
		if (rs.next()) {
			active = rs.getInt("active");
		}
		rs.close();
		pstmt1.close();

		return active;
	}

	/**
	 * Saves a task. A positive id updates that row; otherwise a row is inserted with alert_type
	 * "email". The task's form field values are then rewritten, and any script is committed to SVN
	 * under the user's own account when available. A "usr-" tag for that account is attached, and
	 * the task is reindexed. SVN and indexing failures are logged, not thrown. The result carries
	 * revision -1 when no commit happened.
	 */
	@Override
	public SVNSchedulerCommitInfo addOrUpdateScheduler(int id,
			Map<String, String> params, String taskuid, String logged_in_user,
			String commitMsg) throws Exception {
		boolean update = false;
		Integer resultSchedulerId = null;
		PreparedStatement pstmt = null;
		if (id > 0) {
			pstmt = connection()
					.prepareStatement(
							"UPDATE scheduler SET name=?,exp_second=?,exp_minute=?,exp_hour=?,exp_day=?,exp_week=?,"
									+ "exp_month=?,timezone=?,taskuid=?,folder_id=?,calling_another_script=?,owner_tag_id=? WHERE id=?");
			update = true;
		} else {
			pstmt = connection()
					.prepareStatement(
							"INSERT INTO scheduler(name,exp_second,exp_minute,exp_hour,exp_day,exp_week,"
									+ "exp_month,timezone,taskuid,folder_id,calling_another_script,owner_tag_id,alert_type) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)",
							Statement.RETURN_GENERATED_KEYS);
		}

		pstmt.setString(1, params.get("name"));
		pstmt.setString(2, params.get("exp_second"));
		pstmt.setString(3, params.get("exp_minute"));
		pstmt.setString(4, params.get("exp_hour"));
		pstmt.setString(5, params.get("exp_day"));
		pstmt.setString(6, params.get("exp_week"));
		pstmt.setString(7, params.get("exp_month"));
		pstmt.setString(8, params.get("timezone"));
		pstmt.setString(9, taskuid);

		// An unparsable or missing folder_id or calling_another_script silently becomes 0.
		Integer folder_id = 0;
		try {
			folder_id = Integer.parseInt(params.get("folder_id"));
		} catch (Exception eee) {
		}

		pstmt.setInt(10, folder_id);

		int calling_another_script = 0;
		try {
			calling_another_script = Integer.parseInt(params
					.get("calling_another_script"));
		} catch (Exception eee) {
		}
		pstmt.setInt(11, calling_another_script);

		// owner_tag_id becomes 0 when it is absent or not an integer.
		if (params.get("owner_tag_id") != null) {
			try {
				pstmt.setInt(12,
						Integer.parseInt(params
								.get("owner_tag_id")));
			} catch (Exception ex) {
				pstmt.setInt(12, 0);
			}
		} else {
			pstmt.setInt(12, 0);
		}

		if (update) {
			pstmt.setInt(13, id);
			pstmt.executeUpdate();

			// task fields are rewritten below
			PreparedStatement pstmt1 = connection().prepareStatement(
					"DELETE FROM scheduler_taskdata WHERE scheduler_id=?");
			pstmt1.setInt(1, id);
			pstmt1.executeUpdate();
			pstmt1.close();

			resultSchedulerId = id;
		} else {
			pstmt.setString(13, "email");
			pstmt.executeUpdate();
		}
		// On insert the new id comes from the generated keys. It stays null if none is returned,
		// and then no fields are written.
		if (!update) {
			ResultSet res = pstmt.getGeneratedKeys();
			if (res.next()) {
				resultSchedulerId = res.getInt(1);
			}
		}

		String rscript = null;
		if (resultSchedulerId != null) {
			// Only the fields that the task type for this taskuid declares are stored. Other keys
			// in params are ignored, and empty values are skipped.
			ScheduledTask task = new ScheduledTaskFactory().getTask(taskuid);

			PreparedStatement pstmt2 = connection()
					.prepareStatement(
							"INSERT INTO scheduler_taskdata(field_shortname,val,scheduler_id) VALUES(?,?,?)");

			for (Iterator<ScheduledTaskField> it = task.listFormFields()
					.iterator(); it.hasNext();) {
				ScheduledTaskField vfield = it.next();
				if (params.get(vfield.getShortname()) != null
						&& !"".equals(params.get(vfield.getShortname()))) {
					pstmt2.setString(1, vfield.getShortname());
					pstmt2.setString(2, params.get(vfield.getShortname()));
					pstmt2.setInt(3, resultSchedulerId);
					pstmt2.executeUpdate();
					// The rscript field is remembered for SVN. Without it, plugin_txt is committed
					// instead if present.
					if (vfield.getShortname().equalsIgnoreCase("rscript")) {
						rscript = params.get(vfield.getShortname());

					}

				}
			}
		}
		String finalScript = rscript;
		if (rscript == null && params.get("plugin_txt") != null) {
			finalScript = params.get("plugin_txt");
		}

		SVNSchedulerCommitInfo svnInfo = new SVNSchedulerCommitInfo();
		svnInfo.setRevision(-1);

		try {
			if (finalScript != null) {
				String svn_user = Config.getString("svn_user");
				String svn_pwd = Config.getString("svn_pwd");

				// prefer the logged-in user's own SVN account when available
				Map user_info = getSVNUser4WikiUser(logged_in_user);
				if (user_info != null
						&& user_info.get("svn_username") != null
						&& user_info.get("svn_password") != null) {
					svn_user = (String) user_info.get("svn_username");
					svn_pwd = (String) user_info.get("svn_password");
				}

				// The commit's revision number replaces the -1 default only when syncScript
				// returns without throwing.
				long revision = new SVNSync(svn_user, svn_pwd).syncScript(resultSchedulerId, finalScript, commitMsg);

				svnInfo.setRevision(revision);

				// Tags the task with "usr-" plus the trimmed, lower-cased SVN account name,
				// creating the tag when missing.
				int tagId = addIfTagNotExist("usr-" + svn_user.trim().toLowerCase());
				updateLast2UsersTag(resultSchedulerId, tagId);
			}
		} catch (Exception ex) {
			log.error("Error on SVN sync: ERR:" + ex.getMessage());
		}

		// scheduler content indexing
		try {
			TickerIndexRecord tir = new TickerIndexRecord();
			tir.setTablename(LuceneCrawler.INDEX_SCHEDULER); 
			// Indexing runs only when a token collector exists for the scheduler index table.
			if (TokenCollectorFactory.getTokenCollector(tir) != null) {
				LuceneCrawler crawler = new LuceneCrawler(LuceneCrawler.INDEX_SCHEDULER);
				crawler.index(resultSchedulerId + "");
			}
		} catch (Exception ex) {
			log.error("Error while indexing MSG:" + ex.getMessage());
		}

		svnInfo.setScheduler_id(resultSchedulerId);

		return svnInfo;
	}

	/**
	 * Always returns true when the update does not throw, even if no row had that id.
	 */
	@Override
	public boolean updateAlertType(String alert_type, int scheduler_id)
			throws Exception {

		PreparedStatement pstmt = connection().prepareStatement(
				"UPDATE scheduler SET " + "alert_type=? WHERE id=?");
		pstmt.setString(1, alert_type);
		pstmt.setInt(2, scheduler_id);
		pstmt.executeUpdate();
		pstmt.close();

		return true;
	}

	/**
	 * Reindexes every task id, deleted ones included. A failure on one id is logged and the loop
	 * continues with the next.
	 */
	@Override
	public void indexAllSchedulerTasks() throws Exception {
		PreparedStatement pstmt = connection().prepareStatement(
				"Select id from scheduler");
		ResultSet rs = pstmt.executeQuery();
		while (rs.next()) {
			int id = rs.getInt("id");
			try {
				TickerIndexRecord tir = new TickerIndexRecord();
				tir.setTablename(LuceneCrawler.INDEX_SCHEDULER);
				if (TokenCollectorFactory.getTokenCollector(tir) != null) {
					LuceneCrawler crawler = new LuceneCrawler(LuceneCrawler.INDEX_SCHEDULER);
					crawler.index(id + "");
				}
			} catch (Exception ex) {
				log.error("Error while indexing MSG:"
						+ ex.getMessage());
			}
		}
		rs.close();
		pstmt.close();

	}

	/**
	 * Returns successful or warning runs that were triggered and ended at or after
	 * trigger_datetime, for the listed task ids. dependentids is pasted into IN as a comma list.
	 * The date is formatted in the JVM's default time zone and compared as a string literal.
	 */
	@Override
	public List listDependencyList(String dependentids,
			java.util.Date trigger_datetime) throws Exception {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String query = "";
		query = query + "SELECT * FROM scheduler_queuelogs WHERE ";
		query = query + " scheduler_id IN(" + dependentids + ")";
		query = query + " AND end_time>='" + df.format(trigger_datetime) + "' ";
		query = query + " AND is_triggered=1 AND (status='success' OR status='warning') ";
		PreparedStatement pstmt1 = connection().prepareStatement(query);
		ResultSet rs1 = pstmt1.executeQuery();
		List v = new Vector();

		while (rs1.next()) {
			v.add(new BasicRowProcessor().toMap(rs1));
		}
		rs1.close();
		pstmt1.close();
		return v;
	}

	@Override
	public Vector getPeersList() throws Exception {
		PreparedStatement pstmt = connection().prepareStatement(
				"select peername from peerslist");
		ResultSet rs = pstmt.executeQuery();
		Vector v = new Vector();
		while (rs.next()) {
			v.add(rs.getString("peername"));
		}
		rs.close();
		pstmt.close();
		return v;
	}

	/**
	 * Runs the caller's SQL as given and returns the first column of each row as a string.
	 */
	@Override
	public List getSingleColData(String query) throws Exception {
		PreparedStatement pstmt = connection().prepareStatement(query);
		ResultSet rs = pstmt.executeQuery();

		List vlist = new ArrayList();
		while (rs.next()) {
			vlist.add(rs.getString(1));
		}
		rs.close();
		pstmt.close();

		return vlist;
	}

	@Override
	public Vector getPeersData() throws Exception {
		PreparedStatement pstmt = connection().prepareStatement(
				"select * from peerslist ORDER BY last_online DESC");
		ResultSet rs = pstmt.executeQuery();
		Vector v = new Vector();
		while (rs.next()) {
			v.add(new BasicRowProcessor().toMap(rs));
		}
		rs.close();
		pstmt.close();
		return v;
	}

	@Override
	public String getPeerFriendlyName(String peername) throws Exception {
		PreparedStatement pstmt = connection().prepareStatement(
				"select friendlyname from peerslist WHERE peername=?");
		pstmt.setString(1, peername);
		ResultSet rs = pstmt.executeQuery();
		String friendlyName = null;
		if (rs.next()) {
			friendlyName = rs.getString("friendlyname");
		}
		rs.close();
		pstmt.close();
		return friendlyName;
	}

	@Override
	public void updatePeersLastOnline(String peer_name, long lastOnline)
			throws Exception {
		PreparedStatement pstmt = connection().prepareStatement(
				"UPDATE peerslist set last_online=? WHERE peername=?");
		pstmt.setLong(1, lastOnline);
		pstmt.setString(2, peer_name);
		pstmt.executeUpdate();
		pstmt.close();
	}

	@Override
	public void updatePeersNotes(String peer_name, String notes,
			String friendly_name, String contact_mail) throws Exception {
		PreparedStatement pstmt = connection()
				.prepareStatement(
						"UPDATE peerslist set notes=?, friendlyname=?,contact_mail=? WHERE peername=?");
		pstmt.setString(1, notes);
		pstmt.setString(2, friendly_name);
		pstmt.setString(3, contact_mail);
		pstmt.setString(4, peer_name);

		pstmt.executeUpdate();
		pstmt.close();
	}

	/**
	 * Sets a peer's active flag and logs the change in the peer action history without a taskuid.
	 * A toggle value of -1 is logged as action 0, and any other value as action 1.
	 */
	@Override
	public void updatePeersToggle(String peer_name, int toggle_val,
			String usrname) throws Exception {
		PreparedStatement pstmt = connection().prepareStatement(
				"UPDATE peerslist set active=? WHERE peername=?");
		pstmt.setInt(1, toggle_val);
		pstmt.setString(2, peer_name);
		pstmt.executeUpdate();
		pstmt.close();

		int action = 1;
		if (toggle_val == -1)
			action = 0;
		trackPeerAssoHistory(null, peer_name, action, usrname);
	}

	/**
	 * Inserts the peer name when it is not yet listed. The check and the insert are separate
	 * statements.
	 */
	@Override
	public void updatePeersList(String peerName) throws Exception {
		PreparedStatement pstmt = connection().prepareStatement(
				"select peername " + "from peerslist where peername=?");
		pstmt.setString(1, peerName);
		ResultSet rs = pstmt.executeQuery();
		if (!rs.next()) {
			PreparedStatement pstmt1 = connection().prepareStatement(
					"Insert into peerslist(peername) " + "values(?)");
			pstmt1.setString(1, peerName);
			pstmt1.executeUpdate();
			pstmt1.close();
			System.out
					.println("++++++++++++++++++++++++++++++++++++++++++SchedulerDBSQL.updatePeersList() called");
		}
		rs.close();
		pstmt.close();
	}

	@Override
	public Vector getAssociatedPeers(String taskuid) throws Exception {
		PreparedStatement pstmt = null;

		pstmt = connection().prepareStatement(
				"Select peername FROM scheduler_taskpeers where taskuid=?");
		pstmt.setString(1, taskuid);
		ResultSet rs = pstmt.executeQuery();
		Vector v = new Vector();
		while (rs.next()) {
			v.add(rs.getString("peername"));
		}
		rs.close();
		pstmt.close();
		return v;
	}

	/**
	 * Like getAssociatedPeers, but drops peers whose active flag is -1, the value that
	 * updatePeersToggle logs as action 0.
	 */
	@Override
	public Vector getAssoAvailablePeers(String taskuid) throws Exception {
		PreparedStatement pstmt = null;
		pstmt = connection()
				.prepareStatement(
						"Select peername FROM scheduler_taskpeers where taskuid=? AND peername not IN (select peername from peerslist where active=-1) ");
		pstmt.setString(1, taskuid);
		ResultSet rs = pstmt.executeQuery();
		Vector v = new Vector();
		while (rs.next()) {
			v.add(rs.getString("peername"));
		}
		rs.close();
		pstmt.close();
		return v;
	}

	/**
	 * Replaces the peer set of a group: all links are deleted, then one row is inserted per peer
	 * in the vector. An empty vector leaves the group with no peers.
	 */
	@Override
	public void setAssociatedPeers(String taskuid, Vector peers)
	throws Exception {
		PreparedStatement pstmt = null;

		pstmt = connection().prepareStatement(
				"delete FROM scheduler_taskpeers where taskuid=?");
		pstmt.setString(1, taskuid);
		pstmt.executeUpdate();

		PreparedStatement pstmt1 = connection().prepareStatement(
				"INSERT INTO scheduler_taskpeers(peername,taskuid) VALUES(?,?)");
		for (Iterator<String> it = peers.iterator(); it.hasNext();) {
			pstmt1.setString(1, it.next());
			pstmt1.setString(2, taskuid);
			pstmt1.executeUpdate();
		}
		pstmt.close();
	}

	/**
	 * The 50 most recent association changes for one peer, with group name and the peer's friendly
	 * name.
	 */
	@Override
	public List getLast50PeerActHistory(String peer_name) throws Exception {

		PreparedStatement pstmt = connection()
				.prepareStatement(
						" select top 50 a.username,a.taskuid,a.peername,a.action,a.action_datetime ,b.[name],c.friendlyname from scheduler_peers_actionhistory as a "
								+ "left outer join scheduler_group as b on a.taskuid=b.taskuid "
								+ "left outer join peerslist as c on a.peername = c.peername where a.peername=? order by action_datetime desc ");
		pstmt.setString(1, peer_name);
		ResultSet rs = pstmt.executeQuery();
		List vlist = new ArrayList();
		while (rs.next()) {
			vlist.add(new BasicRowProcessor().toMap(rs));
		}
		rs.close();
		pstmt.close();

		return vlist;
	}

	/**
	 * The 50 most recent association changes for one group, same columns as
	 * getLast50PeerActHistory.
	 */
	@Override
	public List getLast50TaskActHistory(String taskuid) throws Exception {

		PreparedStatement pstmt = connection()
				.prepareStatement(
						" select top 50 a.username,a.taskuid,a.peername,a.action,a.action_datetime ,b.[name],c.friendlyname from scheduler_peers_actionhistory as a "
								+ "left outer join scheduler_group as b on a.taskuid=b.taskuid "
								+ "left outer join peerslist as c on a.peername = c.peername where a.taskuid=? order by action_datetime desc ");
		pstmt.setString(1, taskuid);
		ResultSet rs = pstmt.executeQuery();
		List vlist = new ArrayList();
		while (rs.next()) {
			vlist.add(new BasicRowProcessor().toMap(rs));
		}
		rs.close();
		pstmt.close();

		return vlist;
	}

	/**
	 * Appends one action history row stamped with the JVM clock. The callers pass 1 when a peer is
	 * added or enabled and 0 when removed or disabled.
	 */
	private void trackPeerAssoHistory(String taskuid, String peername,
			int action, String usrname) throws Exception {
		PreparedStatement pstmt = connection()
				.prepareStatement(
						"INSERT INTO scheduler_peers_actionhistory(taskuid,peername,action,action_datetime,username) VALUES(?,?,?,?,?)  ");
		pstmt.setString(1, taskuid);
		pstmt.setString(2, peername);
		pstmt.setInt(3, action);
		pstmt.setTimestamp(4, new java.sql.Timestamp(new Date().getTime()));
		pstmt.setString(5, usrname);

		pstmt.executeUpdate();
	}

	@Override
	public void addPeerTaskuid(String taskuid, String peername, String usrname)
			throws Exception {
		// The existence check and the insert run as one SQL batch, so an existing pair is not
		// inserted twice.
		PreparedStatement pstmt = connection()
				.prepareStatement(
						"IF NOT EXISTS(SELECT * FROM scheduler_taskpeers WHERE taskuid = ? AND peername=? ) BEGIN  "
								+ "INSERT INTO scheduler_taskpeers(taskuid,peername) VALUES(?,?) "
								+ "END ");
		pstmt.setString(1, taskuid);
		pstmt.setString(2, peername);
		pstmt.setString(3, taskuid);
		pstmt.setString(4, peername);
		pstmt.executeUpdate();
		pstmt.close();

		// The history row is written even when the pair already existed.
		trackPeerAssoHistory(taskuid, peername, 1, usrname);

	}

	@Override
	public void deletePeerTaskuid(String taskuid, String peername, String usrname)
			throws Exception {
		PreparedStatement pstmt = connection()
				.prepareStatement(
						"DELETE FROM scheduler_taskpeers WHERE taskuid = ? AND peername=? ");
		pstmt.setString(1, taskuid);
		pstmt.setString(2, peername);
		pstmt.executeUpdate();
		pstmt.close();

		// Action 0 is logged even when no link was deleted.
		trackPeerAssoHistory(taskuid, peername, 0, usrname);

	}

	@Override
	public Vector getAllPeerAssociation() throws Exception {
		PreparedStatement pstmt = null;

		pstmt = connection().prepareStatement(
				"Select * FROM scheduler_taskpeers ");
		ResultSet rs = pstmt.executeQuery();
		Vector v = new Vector();
		while (rs.next()) {
			v.add(new BasicRowProcessor().toMap(rs));
		}
		rs.close();
		pstmt.close();
		return v;
	}

	/**
	 * Returns the queue row of the task's most recent successful run that has both start and end
	 * times. The latest trigger_datetime is found in a derived table and joined back to get the
	 * full row. If several rows share that time, the last one read wins. Returns null when no such
	 * run exists.
	 */
	@Override
	public Map getLastSuccessfulQLog(int schedulerId) throws Exception {
		String query = "";
		query = query
				+ "select a.* from (select  scheduler_id,max(trigger_datetime) as trigger_datetime ";
		query = query
				+ " from scheduler_queuelogs	WITH (NOLOCK) WHERE status='success' AND start_time IS NOT NULL AND  end_time IS NOT NULL AND scheduler_id ="
				+ schedulerId;
		query = query + "group by scheduler_id ) as b ";
		query = query
				+ "left outer join scheduler_queuelogs as a WITH (NOLOCK) on  a.trigger_datetime=b.trigger_datetime and a.scheduler_id=b.scheduler_id";
		PreparedStatement pstmt = connection().prepareStatement(query,
				ResultSet.CONCUR_READ_ONLY);
		ResultSet rs = pstmt.executeQuery();
		Map m = null;
		while (rs.next()) {
			m = new BasicRowProcessor().toMap(rs);
		}
		rs.close();
		pstmt.close();
		return m;
	}

	/**
	 * Batch form of getLastSuccessfulQLog. The ids are joined with commas, so [3,7] gives "3,7".
	 * An empty vector leaves ids null, giving IN (null), which matches nothing.
	 */
	@Override
	public Vector getLastSuccessfulQLogs(Vector schedulerIds) throws Exception {
		String ids = null;
		for (Object id : schedulerIds) {
			ids = (ids == null) ? (id + "") : (ids + "," + id);
		}

		String query = "";
		query = query
				+ "select a.* from (select  scheduler_id,max(trigger_datetime) as trigger_datetime ";
		query = query
				+ " from scheduler_queuelogs	WHERE status='success' AND start_time IS NOT NULL AND  end_time IS NOT NULL AND scheduler_id in ("
				+ ids + ") ";
		query = query + "group by scheduler_id ) as b ";
		query = query
				+ "left outer join scheduler_queuelogs as a on  a.trigger_datetime=b.trigger_datetime and a.scheduler_id=b.scheduler_id";
		
		Statement statement = connection().createStatement();
		ResultSet rs = statement.executeQuery(query);
		Vector vdata = new Vector();
		while (rs.next()) {
			vdata.add(new BasicRowProcessor().toMap(rs));
		}
		rs.close();
		statement.close();
		return vdata;
	}

	/**
	 * Stores an R script and returns its generated id, or 0 if none comes back.
	 */
	@Override
	public int addRScript(String name, String script, int restart)
			throws Exception {
		PreparedStatement pstmt = connection()
				.prepareStatement(
						"INSERT INTO r_script(name,script,restart) VALUES(?,?,?)",
						Statement.RETURN_GENERATED_KEYS);
		pstmt.setString(1, name);
		pstmt.setString(2, script);
		pstmt.setInt(3, restart);
		pstmt.executeUpdate();
		ResultSet rs = pstmt.getGeneratedKeys();
		int id = 0;
		while (rs.next()) {
			id = rs.getInt(1);
		}
		rs.close();
		pstmt.close();
		return id;
	}

	@Override
	public Map getRScript(int id) throws Exception {
		PreparedStatement pstmt = connection().prepareStatement(
				"Select name,script,restart FROM r_script where id=?");
		pstmt.setInt(1, id);
		ResultSet rs = pstmt.executeQuery();
		Map m = null;
		if (rs.next()) {
			m = new BasicRowProcessor().toMap(rs);
		}
		rs.close();
		pstmt.close();
		return m;
	}

	@Override
	public void addRScriptLog(int scriptId, String peerName, String status,
			java.util.Date start_datetime, java.util.Date end_datetime,
			String message) throws Exception {
		PreparedStatement pstmt = connection()
				.prepareStatement(
						"INSERT INTO r_script_logs(script_id,peer,status,start_time,end_time,message) VALUES(?,?,?,?,?,?)");
		pstmt.setInt(1, scriptId);
		pstmt.setString(2, peerName);
		pstmt.setString(3, status);
		pstmt.setTimestamp(4, new java.sql.Timestamp(start_datetime.getTime()));
		pstmt.setTimestamp(5, new java.sql.Timestamp(end_datetime.getTime()));
		pstmt.setString(6, message);
		pstmt.executeUpdate();
		pstmt.close();
	}

	/**
	 * Returns every log row of the five newest R scripts by id, with the script name, newest
	 * script first.
	 */
	@Override
	public Vector rScriptLast5Logs() throws Exception {
		PreparedStatement pstmt = connection()
				.prepareStatement(
						"select a.*,b.name from r_script_logs as a"
								+ " left outer join r_script as b on a.script_id=b.id"
								+ " where a.script_id in (select top 5 id from r_script order by id desc)"
								+ " order by a.script_id desc");
		ResultSet rs = pstmt.executeQuery();
		Vector vdata = new Vector();
		while (rs.next()) {
			vdata.add(new BasicRowProcessor().toMap(rs));
		}
		rs.close();
		pstmt.close();
		return vdata;
	}

	/**
	 * Stores the display order: each taskuid gets its position in the vector, starting at 0.
	 * ["b","a"] sets b to 0 and a to 1. Groups left out keep their old disp_order.
	 */
	@Override
	public void setGroupOrder(Vector group_ids_ordered) throws Exception {

		PreparedStatement pstmt = connection().prepareStatement(
				"UPDATE scheduler_group SET disp_order=? WHERE taskuid=?");
		int i = 0;
		for (Iterator<String> it = group_ids_ordered.iterator(); it.hasNext();) {
			pstmt.setInt(1, i++);
			pstmt.setString(2, it.next());

			pstmt.executeUpdate();
		}
	}

	@Override
	public Vector getGroupOrder() throws Exception {

		PreparedStatement pstmt = connection().prepareStatement(
				"select taskuid FROM scheduler_group ORDER by disp_order");
		ResultSet rs = pstmt.executeQuery();
		Vector vres = new Vector();
		while (rs.next()) {
			vres.add(rs.getString("taskuid"));
		}

		rs.close();
		pstmt.close();

		return vres;
	}

	@Override
	public Vector getAllGroups() throws Exception {
		PreparedStatement pstmt = connection().prepareStatement(
				"select * FROM scheduler_group ORDER by disp_order");
		ResultSet rs = pstmt.executeQuery();
		Vector vres = new Vector();
		while (rs.next()) {
			vres.add(new BasicRowProcessor().toMap(rs));
		}

		rs.close();
		pstmt.close();

		return vres;
	}

	/**
	 * active<>-1 also excludes groups whose active is null, because the comparison is unknown for
	 * null.
	 */
	@Override
	public Vector getActiveGroups() throws Exception {

		PreparedStatement pstmt = connection()
				.prepareStatement(
						"select * FROM scheduler_group WHERE active<>-1 ORDER by disp_order ");
		ResultSet rs = pstmt.executeQuery();
		Vector vres = new Vector();
		while (rs.next()) {
			vres.add(new BasicRowProcessor().toMap(rs));
		}

		rs.close();
		pstmt.close();

		return vres;
	}

	@Override
	public Vector getGroups(String enginetype) throws Exception {

		PreparedStatement pstmt = connection()
				.prepareStatement(
						"select * FROM scheduler_group WHERE enginetype=? ORDER by disp_order ");
		pstmt.setString(1, enginetype);
		ResultSet rs = pstmt.executeQuery();
		Vector vres = new Vector();
		while (rs.next()) {
			vres.add(new BasicRowProcessor().toMap(rs));
		}

		rs.close();
		pstmt.close();

		return vres;
	}

	/**
	 * Appends an execution plan entry stamped with this machine's name from P2PService.
	 */
	@Override
	public void addSchedulerExeLogs(int schedulerId, long triggerTime,
			java.util.Date transTime, String message, int repcode)
			throws Exception {

		PreparedStatement pstmt = connection()
				.prepareStatement(
						"INSERT INTO scheduler_exeplanlogs(scheduler_id,trigger_time,"
								+ "trans_datetime,machine,message,repcode) VALUES(?,?,?,?,?,?)");
		pstmt.setInt(1, schedulerId);
		pstmt.setLong(2, triggerTime);
		pstmt.setTimestamp(3, new java.sql.Timestamp(transTime.getTime()));
		pstmt.setString(4, P2PService.getComputerName());
		pstmt.setString(5, message);
		pstmt.setInt(6, repcode);
		pstmt.executeUpdate();
		pstmt.close();
	}

	/**
	 * True when at least one plan entry for this run has the given repcode.
	 */
	@Override
	public boolean execLogsRepcodeExist(int schedulerId, long triggerTime, int repcode)
			throws Exception {
		boolean res = false;
		PreparedStatement pstmt = connection()
				.prepareStatement(
						"select * FROM scheduler_exeplanlogs WHERE scheduler_id=? AND trigger_time=? and repcode=?");
		pstmt.setInt(1, schedulerId);
		pstmt.setLong(2, triggerTime);
		pstmt.setInt(3, repcode);
		ResultSet rs = pstmt.executeQuery();

		while (rs.next()) {
			res = true;
		}
		rs.close();
		pstmt.close();

		return res;
	}

	/**
	 * Plan entries for one run in insertion order. Each map gets trans_datetime1 formatted as day,
	 * month abbreviation and time.
	 */
	@Override
	public Vector getSchedulerExeLogs(int schedulerId, long triggerTime) throws Exception {

		PreparedStatement pstmt = connection()
				.prepareStatement(
						"select * FROM scheduler_exeplanlogs WHERE scheduler_id=? AND trigger_time=? ORDER by id");
		pstmt.setInt(1, schedulerId);
		pstmt.setLong(2, triggerTime);
		ResultSet rs = pstmt.executeQuery();
		Vector vres = new Vector();
		while (rs.next()) {
			Map m = new BasicRowProcessor().toMap(rs);
			java.sql.Timestamp ts = (java.sql.Timestamp) m
					.get("trans_datetime");
			m.put("trans_datetime1",
					new java.text.SimpleDateFormat("dd-MMM HH:mm:ss").format(ts));
			vres.add(m);
		}

		rs.close();
		pstmt.close();

		return vres;
	}

	@Override
	public Vector getTriggerData(int id) throws Exception {

		PreparedStatement pstmt = connection().prepareStatement(
				"select * FROM scheduler_trigger where scheduler_id=?");
		pstmt.setInt(1, id);
		ResultSet rs = pstmt.executeQuery();
		Vector vres = new Vector();
		while (rs.next()) {
			vres.add(new BasicRowProcessor().toMap(rs));
		}

		rs.close();
		pstmt.close();

		return vres;
	}

	/**
	 * Returns an empty map, not null, when no trigger has the id.
	 */
	@Override
	public Map getOneRowTriggerData(long scheduler_trigger_id) throws Exception {

		PreparedStatement pstmt = connection().prepareStatement(
				"select * FROM scheduler_trigger where id=?");
		pstmt.setLong(1, scheduler_trigger_id);
		ResultSet rs = pstmt.executeQuery();
		Map vres = new HashMap();
		if (rs.next()) {
			vres = new BasicRowProcessor().toMap(rs);
		}

		rs.close();
		pstmt.close();

		return vres;
	}

	/**
	 * Replaces all extra triggers of a task. The old rows are deleted and one row is inserted per
	 * array element, so an empty array removes them all. The column list places exp_week before
	 * exp_day, matching the binding order.
	 */
	@Override
	public void setTriggerData(int id, SchedulerTrigger[] triggers)
			throws Exception {

		PreparedStatement pstmt = connection().prepareStatement(
				"DELETE FROM scheduler_trigger where scheduler_id=?");
		pstmt.setInt(1, id);
		pstmt.executeUpdate();
		pstmt.close();

		pstmt = connection()
				.prepareStatement(
						"INSERT INTO scheduler_trigger(scheduler_id, exp_second,exp_minute,exp_hour,exp_week,exp_day,exp_month,inject_code) VALUES(?,?,?,?,?,?,?,?)");
		for (int i = 0; i < triggers.length; i++) {
			pstmt.setInt(1, id);
			pstmt.setString(2, triggers[i].getExp_second());
			pstmt.setString(3, triggers[i].getExp_minute());
			pstmt.setString(4, triggers[i].getExp_hour());
			pstmt.setString(5, triggers[i].getExp_week());
			pstmt.setString(6, triggers[i].getExp_day());
			pstmt.setString(7, triggers[i].getExp_month());
			pstmt.setString(8, triggers[i].getInject_code());

			pstmt.executeUpdate();
		}
		pstmt.close();

	}

	/**
	 * Adds one thread row for a peer and queue. getAvailablePeers counts these rows against
	 * allowed_threads.
	 */
	@Override
	public void addPeerThreadStatus(String peername, String queuename,
			String taskuid, int allowedThreads, int scheduler_id)
			throws Exception {

		PreparedStatement pstmt = connection()
				.prepareStatement(
						"INSERT into  peer_queuethreads(peername,queuename,taskuid,allowed_threads,scheduler_id) values(?,?,?,?,?)");
		pstmt.setString(1, peername);
		pstmt.setString(2, queuename);
		pstmt.setString(3, taskuid);
		pstmt.setInt(4, allowedThreads);
		pstmt.setInt(5, scheduler_id);
		pstmt.executeUpdate();

		pstmt.close();
	}

	/**
	 * Removes every thread row of the peer for that task, not just one.
	 */
	@Override
	public void removePeerThreadStatus(String peername, int scheduler_id)
			throws Exception {

		PreparedStatement pstmt = connection().prepareStatement(
				"DELETE FROM peer_queuethreads WHERE peername=? AND scheduler_id=?");
		pstmt.setString(1, peername);
		pstmt.setInt(2, scheduler_id);
		pstmt.executeUpdate();

		pstmt.close();

	}

	@Override
	public void removeAllPeerThreadStatus(String peername) throws Exception {

		PreparedStatement pstmt = connection().prepareStatement(
				"DELETE FROM peer_queuethreads WHERE peername=?");
		pstmt.setString(1, peername);
		pstmt.executeUpdate();
		pstmt.close();

	}

	/**
	 * Returns the listed peers that are in peerslist and not at their thread limit. peers and
	 * taskuid are pasted into the SQL, so both must arrive as quoted literals. A peer is excluded
	 * when its allowed_threads is at most its row count in the queues used by this task. For
	 * example, allowed 2 with 2 rows excludes it, while 1 row keeps it.
	 */
	@Override
	public Vector getAvailablePeers(String peers, String taskuid)
			throws Exception {
		// peers from the list that have not reached their allowed thread count for this task's queues
		String query = "";
		query = query + "select peername from peerslist ";
		query = query + "WHERE peername IN (" + peers + ") ";
		query = query + "AND peername NOT IN ( ";
		query = query + "  select distinct(peername)  from peer_queuethreads as a ";
		query = query
				+ "  where queuename IN (select distinct queuename from  peer_queuethreads WHERE taskuid="
				+ taskuid + ") AND peername IN (" + peers + ") AND ";
		query = query
				+ "  a.allowed_threads <= (select count(*) from peer_queuethreads as b where queuename IN (select distinct queuename from  peer_queuethreads WHERE taskuid="
				+ taskuid + ") AND b.peername=a.peername) ";
		query = query + ") ";
		PreparedStatement pstmt = connection().prepareStatement(query);
		ResultSet rs = pstmt.executeQuery();
		Vector vavail = new Vector();
		while (rs.next()) {
			vavail.add(rs.getString("peername"));
		}
		rs.close();
		pstmt.close();

		return vavail;
	}

	/**
	 * Longest duration in milliseconds among the 50 most recent successful runs by start time. It
	 * returns 0 when there are none, because getLong reads SQL NULL as 0.
	 */
	@Override
	public long getTimeoutCriteriaInMs(int scheduler_id)
			throws Exception {
		PreparedStatement pstmt = connection()
				.prepareStatement(
						"select max(datediff(millisecond,start_time,"
								+ "end_time)) as maxlast_50 from scheduler_queuelogs where id in(select top  50 id "
								+ "from  scheduler_queuelogs where scheduler_id=? and status='success' order by start_time desc)");
		pstmt.setInt(1, scheduler_id);
		ResultSet rs = pstmt.executeQuery();
		long criteria = 0;
		if (rs.next()) {
			criteria = rs.getLong(1);
		}

		return criteria;
	}

	/**
	 * Same measure as getTimeoutCriteriaInMs but doubled and read with NOLOCK. A longest run of
	 * 30000 ms returns 60000.
	 */
	@Override
	public long getMaxDurationInLast50Exec(int schedulerId)
			throws Exception {
		// retries up to 5 times when SQL Server reports a deadlock
		boolean deadlock=true;
		long res=0;
		int tries=0;
		while (deadlock&&tries<5) {
			try {
				tries++;
				// Cleared on each attempt so the loop ends unless the catch reports another
				// deadlock. After five deadlocked tries res is still 0 and that is returned.
				deadlock=false;
				PreparedStatement pstmt = connection()
				.prepareStatement(
						"select max(datediff(millisecond,start_time,"
								+ "end_time))*2 as maxlast_50 from scheduler_queuelogs WITH (NOLOCK) where id in(select top  50 id "
								+ "from  scheduler_queuelogs WITH (NOLOCK) where scheduler_id=? and status='success' order by start_time desc)");
				pstmt.setInt(1, schedulerId);
				ResultSet rs = pstmt.executeQuery();
				if (rs.next()) {
					res = rs.getLong("maxlast_50");
				}
			} catch (SQLServerException e) {
				log.error("getMaxDurationInLast50Exec(), Error message e:"
						+ e.getMessage());
				// Only the deadlock message is retried, after a 50 ms pause; any other SQL Server
				// error is rethrown.
				if (e.getMessage().contains(
						"was deadlocked on lock resources with another process")) {
					log.error("getMaxDurationInLast50Exec(), try "+tries);
					deadlock = true;
					Thread.sleep(50);
				} else
					throw e;
			}
		}
		return res;
	}
	
	/**
	 * Returns the owner tag's name without "thm-", so "thm-fx" gives "fx". Returns null when the
	 * task or its owner tag is missing. replaceAll removes every occurrence of the prefix, not
	 * only the leading one.
	 */
	@Override
	public String getOwnerTheme(int scheduler_id) throws Exception{
		PreparedStatement pstmt=connection().prepareStatement(" select b.tagname from scheduler as a "
				+ " left outer join tags as b on b.id=a.owner_tag_id "
				+ " where a.id=?" );
		pstmt.setInt(1,scheduler_id);
		ResultSet rs=pstmt.executeQuery();
		String ownerTheme=null;
		if(rs.next()) {
			String tagname = rs.getString("tagname");
			if (tagname != null) {
				ownerTheme = tagname.replaceAll("thm-", "");
			}
		}
		return ownerTheme;
	}
	
	@Override
	public void updateWikiDone(int scheduler_id, int isDone) throws Exception {
		PreparedStatement pstmt=connection().prepareStatement("UPDATE scheduler set is_wiki_done=? where  id=?" );
		pstmt.setInt(1,isDone);
		pstmt.setInt(2,scheduler_id);
		pstmt.executeUpdate();
		pstmt.close();
	}
	
	// keeps only the last two "usr-" tags of a task, then (re)attaches the given tag
	private void updateLast2UsersTag(int schedulerid,int tagid) throws Exception {
		// First step: deletes the task's "usr-" tag links except the two with the highest
		// scheduler_tags ids. With links 10 (a), 11 (b) and 12 (c), committing as a removes 10.
		// The re-insert below then adds a as 13, leaving b, c and a.
		String query = "DELETE FROM  scheduler_tags ";
		query = query + " WHERE id IN (SELECT st.id FROM scheduler_tags as st "; 
		query = query + " LEFT OUTER JOIN tags  on tags.id=st.tag_id ";
		query = query + " WHERE st.id NOT IN( ";
		query = query + "   select top 2 st1.id from scheduler_tags as st1 ";
		query = query + "   left outer join tags as t1 on t1.id=st1.tag_id  ";
		query = query + "   WHERE LEFT(t1.tagname,4)='usr-' AND st1.scheduler_id=st.scheduler_id ";
		query = query + "   order by st1.id desc ";
		query = query + " ) ";
		query = query + " AND LEFT(tags.tagname,4)='usr-' AND st.scheduler_id=? )";
		
		PreparedStatement pstmt=connection().prepareStatement(query);
		pstmt.setInt(1, schedulerid);
		pstmt.executeUpdate();
		pstmt.close();
		
		// remove any existing association with the same tag before re-inserting it
		PreparedStatement pstmt2=connection().prepareStatement("DELETE FROM scheduler_tags WHERE scheduler_id=? AND tag_id=?");
		pstmt2.setInt(1,schedulerid);
		pstmt2.setInt(2,tagid);
		pstmt2.executeUpdate();
		
		PreparedStatement pstmt1=connection().prepareStatement("INSERT INTO scheduler_tags(scheduler_id,tag_id) VALUES(?,?)");
		pstmt1.setInt(1,schedulerid);
		pstmt1.setInt(2,tagid);
		pstmt1.executeUpdate();
		pstmt1.close();
	}
	
	/**
	 * Returns the id of the tag with this exact name, inserting it when missing. Returns 0 if the
	 * insert yields no key.
	 */
	@Override
	public int addIfTagNotExist(String tagname)throws Exception{
		PreparedStatement pstmt =connection().prepareStatement("select * FROM tags WHERE tagname=?");
		pstmt.setString(1, tagname);
		ResultSet rs = pstmt.executeQuery();
		int id=0;
		if(rs.next()){
			id=rs.getInt("id");
		}else{
			PreparedStatement pstm =connection().prepareStatement("insert into tags(tagname) values(?)",Statement.RETURN_GENERATED_KEYS);
			pstm.setString(1, tagname);
			pstm.executeUpdate();
			ResultSet res=pstm.getGeneratedKeys();
			if (res.next()) {
				id=res.getInt(1);
			}
		}
		return id;
	}
	
	/**
	 * Deleting first keeps at most one link per task and tag pair.
	 */
	@Override
	public void addTagIds4Task(int id,int tagid) throws Exception {
		PreparedStatement pstmt2=connection().prepareStatement("DELETE FROM scheduler_tags WHERE scheduler_id=? and tag_id=?");
		pstmt2.setInt(1,id);
		pstmt2.setInt(2, tagid);
		pstmt2.executeUpdate();
		pstmt2.close();
		
		PreparedStatement pstmt=connection().prepareStatement("INSERT INTO scheduler_tags(scheduler_id,tag_id) VALUES(?,?)");
		pstmt.setInt(1,id);
		pstmt.setInt(2,tagid);
		pstmt.executeUpdate();
		pstmt.close();
	}
	
	/**
	 * Builds a map of the task's fields whose names start with "on", plus a "status" key holding
	 * the run's queue status. The status key is missing when the run has no queue row.
	 */
	@Override
	public Map getTaskEventActions(int scheduler_id,long trigger_time)throws Exception {
		String query="";
		query = query + "select  field_shortname,val from scheduler_taskdata ";
		query = query + " where field_shortname like 'on%' ";
		query = query + " and scheduler_id=? ";
		query = query + " union all ";
		query = query + " select 'status' as field_shortname,status as val from scheduler_queuelogs ";
		query = query + " where scheduler_id=? and trigger_time =? ";
		
		PreparedStatement pstmt=connection().prepareStatement(query);
		pstmt.setInt(1,scheduler_id);
		pstmt.setInt(2,scheduler_id);
		pstmt.setLong(3,trigger_time);
		ResultSet rs=pstmt.executeQuery();
		
		Map vr = new HashMap();
		while(rs.next()) {
			vr.put(rs.getString(1),rs.getString(2));
		}
		
		return vr;
	}
	
	/**
	 * Returns the run log messages only when that run's status is 'fail'. It returns null when the
	 * run did not fail, has no linked log or has no message.
	 */
	@Override
	public String getErrorMessageEvenNull(int scheduler_id,long trigger_time)throws Exception {
		String query="";
		query = query + "select b.messages from scheduler_queuelogs as a ";
		query = query + "left outer join scheduler_logs as b on a.log_id=b.id ";
		query = query + "where a.status='fail' ";
		query = query + "and a.scheduler_id=? and a.trigger_time=? ";
		
		PreparedStatement pstmt=connection().prepareStatement(query);
		pstmt.setInt(1,scheduler_id);
		pstmt.setLong(2,trigger_time);
		ResultSet rs=pstmt.executeQuery();
		
		String messages=null;
		if(rs.next()) {
			messages = rs.getString("messages");
		}
		
		return messages;
	}
	
	/**
	 * Inserts an alarm with the server's current date and status 0 into the stackAlarms table of
	 * the named database. dbname is pasted into the three-part name.
	 */
	@Override
	public void pushAlarmMessage(String dbname,String message)throws Exception {
		String query = "INSERT INTO "+dbname+"..stackAlarms(Date,Message,status) VALUES(GETDATE(),?,0)";
		PreparedStatement pstmt = connection().prepareStatement(query);
		pstmt.setString(1,message);
		pstmt.executeUpdate();
		pstmt.close();
	}

	@Override
	public List getDependsThis(int scheduler_id) throws Exception {
		// matches the id anywhere in the comma separated dependentids value
		String query="select scheduler_id from scheduler_taskdata where field_shortname='dependentids' "
				+ "AND (val LIKE '"
						+ scheduler_id + "' OR val LIKE '" + scheduler_id + ",%' OR " +
							" val LIKE '%," + scheduler_id + ",%' OR " +
									"val LIKE '%," + scheduler_id + "')";
		log.debug("query:"+query);
		PreparedStatement pstmt = connection().prepareStatement(query);
		
		ResultSet rs = pstmt.executeQuery();
		List vdata = new ArrayList();
		while (rs.next()) {
			vdata.add(rs.getInt("scheduler_id"));
		}
		return vdata;
	}
	
	/**
	 * Records an edit, stamped with the JVM's current time.
	 */
	@Override
	public void addEditLogs(int schedulerId,String usr,String message) throws Exception {
		PreparedStatement pstmt = connection().prepareStatement(
				"INSERT INTO scheduler_editlogs(scheduler_id,username,message,edited_datetime) VALUES(?,?,?,?)");
		int col=1;
		pstmt.setInt(col++, schedulerId);
		pstmt.setString(col++, usr);
		pstmt.setString(col++,message);
		pstmt.setTimestamp(col++, new Timestamp(new java.util.Date().getTime()));
		pstmt.executeUpdate();
		pstmt.close();
	}
	
	/**
	 * All edit logs of a task, with no ORDER BY.
	 */
	@Override
	public List getEditLogs(int schedulerId) throws Exception {
		List v = new ArrayList();
		PreparedStatement pstmt = connection()
				.prepareStatement(
						"select * from scheduler_editlogs where scheduler_id=?");
		pstmt.setInt(1, schedulerId);
		ResultSet rs = pstmt.executeQuery();
		while (rs.next()) {
			v.add(new BasicRowProcessor().toMap(rs));
		}
		rs.close();
		pstmt.close();
		return v;
	}
	
	/**
	 * Finds the queue row whose scheduler_id and trigger_time, joined by "_", equal the argument,
	 * for example "12_1000". Returns its inject_code or null.
	 */
	@Override
	public String getInjectCode4QLog(String schIdTrigTime) throws Exception {
		PreparedStatement pstmt=connection().prepareStatement("select inject_code from scheduler_queuelogs where cast(scheduler_id as varchar(10))+'_'+cast(trigger_time as varchar(20))=?");
		pstmt.setString(1,schIdTrigTime);
		ResultSet rs=pstmt.executeQuery();
		String inject_code=null;
		if(rs.next()){
			inject_code=rs.getString("inject_code");
		}
		return inject_code;
	}
	
	/**
	 * For each key, deletes the stored row and inserts the new value. Values must be Strings or
	 * the cast throws ClassCastException. Keys not in the map are left untouched.
	 */
	@Override
	public void updateTimeoutSettings(Map settings) throws Exception {
		PreparedStatement pstmt=connection().prepareStatement("DELETE FROM scheduler_timeout_settings where ky=?");
		
		PreparedStatement pstm=connection().prepareStatement("INSERT INTO scheduler_timeout_settings(ky,val) VALUES(?,?)");
		for(Iterator<String> it=settings.keySet().iterator();it.hasNext();){
			String key=it.next();
			String val=(String) settings.get(key);
			pstmt.setString(1, key);
			pstmt.executeUpdate();
			
			pstm.setString(1,key);
			pstm.setString(2,val);
			pstm.executeUpdate();
		}
	}
	
	@Override
	public Map getTimeoutSettings() throws Exception {
		Map m=new HashMap();
		PreparedStatement pstmt=connection().prepareStatement("SELECT * FROM scheduler_timeout_settings");
		ResultSet rs=pstmt.executeQuery();
		while(rs.next()){
			m.put(rs.getString("ky"), rs.getString("val"));
		}
		return m;
	}

	/**
	 * Lists plan entries written between 20 and 10 minutes ago whose run still has no status. A
	 * run with no queue row counts too, because the left join then yields a null status.
	 */
	@Override
	public ArrayList getLast10minuteSuspectedFailure() throws Exception {
		ArrayList arr = new ArrayList();
		
		String query = "select a.trigger_time,a.scheduler_id from scheduler_exeplanlogs as a ";
		query += "left outer join scheduler_queuelogs as b on ( a.scheduler_id  = b.scheduler_id and a.trigger_time  = b.trigger_time) ";
		query += "where a.trans_datetime between DATEADD(minute,-20,GETDATE()) and DATEADD(minute,-10,GETDATE()) ";
		query += " and (b.status is null) ";
		query += " order by [trans_datetime] desc ";
		PreparedStatement pstmt=connection().prepareStatement(query);
		ResultSet rs=pstmt.executeQuery();
		
		while(rs.next()) {
			arr.add(new BasicRowProcessor().toMap(rs));
		}
		rs.close();
		pstmt.close();
		return arr;
	}
	
	/**
	 * True when the run has any plan entry from the last three minutes by the database server's
	 * clock.
	 */
	@Override
	public boolean isAnyExecLogsInLast3Mins(int schedulerid, long trigger_time)
			throws Exception {

		boolean existing = false;

		String query = "select count(*) ct from scheduler_exeplanlogs  ";
		query += "WHERE trans_datetime > DATEADD(minute,-3,GETDATE()) AND scheduler_id=? AND trigger_time=? ";

		PreparedStatement pstmt = connection().prepareStatement(query);
		pstmt.setInt(1, schedulerid);
		pstmt.setLong(2, trigger_time);
		ResultSet rs = pstmt.executeQuery();
		while (rs.next()) {
			if (rs.getInt("ct") > 0) {
				existing = true;
				break;
			}
		}
		return existing;
	}

	/**
	 * Peers linked to any group whose enginetype is one of the given types. There is one
	 * placeholder per type, bound in list order.
	 */
	@Override
	public ArrayList getPeersList4Engine(List<String> enginetypes) throws Exception {
		String engs="";
		for(String enginetype:enginetypes){
			engs = engs + ( engs.equals("") ? "?" : ",?" );
		}
		
		String query = "select * from peerslist " ;
		query += " where peername in( ";
		query += " select distinct peername from scheduler_taskpeers ";
		query += " where taskuid in(select taskuid from scheduler_group where enginetype IN (" + engs + ")) ";
		query += " ) ";
		
		PreparedStatement pstmt = connection().prepareStatement(query);
		int col = 1;
		for(String enginetype:enginetypes){
			pstmt.setString(col++, enginetype);
		}
		ResultSet rs = pstmt.executeQuery();
		ArrayList arr = new ArrayList();
		
		while(rs.next()) {
			arr.add(new BasicRowProcessor().toMap(rs));
		}
		return arr;
	}

	/**
	 * Deletes the stored preference, then inserts the new value unless it is null. Passing null
	 * therefore removes the preference.
	 */
	@Override
	public void userPrefSaveOrUpdate(String username, String key, String value)
			throws Exception {
		PreparedStatement pstmt=connection().prepareStatement("DELETE FROM user_preference WHERE login=? AND ky=?");
		pstmt.setString(1,username);
		pstmt.setString(2,key);
		pstmt.executeUpdate();
		log.debug("after deleting..");
		if(value!=null) {
			PreparedStatement pstmtinsert = connection().prepareStatement("INSERT INTO user_preference(login,ky,val) VALUES(?,?,?)");
			pstmtinsert.setString(1, username);
			pstmtinsert.setString(2, key);
			pstmtinsert.setString(3, value);
			pstmtinsert.executeUpdate();
			log.debug("after inserting..");
		}
	}
	
	/**
	 * Returns the user's preferences in a TreeMap, so the keys come back sorted.
	 */
	@Override
	public Map userPrefGetAll(String username) throws Exception {
		PreparedStatement pstmt=connection().prepareStatement("SELECT ky,val FROM user_preference where login=?");
		pstmt.setString(1, username);
		ResultSet rs=pstmt.executeQuery();
		Map settings=new TreeMap();
		while(rs.next()) {
			settings.put(rs.getString("ky"), rs.getString("val").toString());
		}
		rs.close();
		pstmt.close();
		return settings;
	}

	@Override
	public List getAutoCompleteXHR(String name) throws Exception {
		
		// "theme:name" filters by theme; "theme:" filters by theme only
		String theme=null;
		// "fx:abc" sets theme fx and name abc. "fx:" splits to one part, so the second check sets
		// theme fx and clears the name. "a:b:c" keeps only "b" as the name. Input without a colon
		// is used whole as the name.
		if(name.contains(":")&&(name.split(":").length>1)){
			theme=name.split(":")[0];
			name=name.split(":")[1];
		}
		if(name.contains(":")&&(name.split(":").length==1)){
			theme=name.split(":")[0];
			name=null;
		}
		
		String query="";
		query=query+ "select a.name,a.id,b.folder_name,c.name as group_name,d.edited_datetime,d.username, c.icon," +
				" (select cast(tags.tagname+', ' as VARCHAR(MAX)) from scheduler_tags as st " +
				" left outer join tags on tags.id=st.tag_id WHERE st.scheduler_id=a.id " +
				" order by tags.tagname FOR xml path('') ) as stags ";
		query=query+ " from scheduler    as a ";
		query=query+ " left outer join scheduler_folder as b on a.folder_id=b.id ";
		query=query+ " left outer join scheduler_group as c on a.taskuid=c.taskuid ";
		// Joins only the task's most recent edit log row, so each task appears once, with its last
		// editor and time.
		query=query+" left outer join scheduler_editlogs as d on d.scheduler_id=a.id AND d.id =(select top 1 dd.id from scheduler_editlogs as dd where dd.scheduler_id= a.id order by dd.edited_datetime DESC) ";
		// Only live tasks in groups with active 0 or above qualify. Tasks whose group row is
		// missing drop out, because c.active is then null.
		query=query+ " where ((a.deleted is null OR a.deleted<>1) and c.active>=0 ) ";
		if(name!=null){
			// The name matches either the task name or the id as text, so "12" finds id 12 and any
			// name containing 12.
			query=query+" and\t(a.name like ? OR cast(a.id as varchar(10)) like ? )";
		}
		if(theme!=null){
			query=query+"	 AND a.id in (select scheduler_id from scheduler_tags left outer join tags on scheduler_tags.tag_id = tags.id where tags.tagname=? )";
		}
		query=query+" ORDER BY d.edited_datetime DESC ";
		PreparedStatement pstmt=connection().prepareStatement(query);
		int col=1;
		if(name!=null){
			pstmt.setString(col++, "%"+name+"%");
			pstmt.setString(col++, "%"+name+"%");
		}
		if(theme!=null){
			pstmt.setString(col++, "thm-"+theme.trim());
		}
		ResultSet rs=pstmt.executeQuery();
		List v=new ArrayList();
		while(rs.next()){
			v.add(new BasicRowProcessor().toMap(rs));
		}
				
		return v;
	}
	
	/**
	 * Counts, per task and status, the runs of the last two days that ended in a status other than
	 * success, overlapped, warning or re-executed. Only tasks tagged with one of the given names
	 * qualify. The themes are bound as tag names unchanged, with no "thm-" prefix. A task that
	 * failed three times with one status gives one row with num_failed 3.
	 */
	@Override
	public List getFailedLast2Days(List<String> themes) throws Exception {
		StringBuffer placeholders=new StringBuffer();
		for(String theme:themes){
			if(placeholders.length()>0)placeholders.append(',');
			placeholders.append('?');
		}
		
		String query="";
		query += " select count(*) as num_failed,scheduler_id,b.name as name,status,max(trigger_time) as last_trigger from  scheduler_queuelogs as a ";
		query += " LEFT OUTER JOIN scheduler as b on a.scheduler_id=b.id ";
		query += " WHERE scheduler_id IN ( select scheduler_id FROM  scheduler_tags WHERE tag_id IN " ;
		query += " (select id from tags WHERE tagname in ("+placeholders+")) ";
		query += " ) ";
		query += " AND trigger_datetime>=DATEADD(DAY, -2, GETDATE()) ";
		query += " AND a.status IS NOT NULL AND a.status NOT IN ('success','overlapped','warning','re-executed') ";
		query += " GROUP BY scheduler_id,b.[name],status ";
		query += " ORDER BY max(trigger_time) desc ";
		
		PreparedStatement pstmt=connection().prepareStatement(query);
		int col=1;
		for(String theme:themes){
			pstmt.setString(col++, theme);
		}
		ResultSet rs=pstmt.executeQuery();
		List v=new ArrayList();
		while(rs.next()){
			v.add(new BasicRowProcessor().toMap(rs));
		}
				
		return v;
	}

	/**
	 * Only builds the query text for the caller to run. The name is embedded inside a LIKE literal
	 * after quoteLiteral.
	 */
	@Override
	public String getTop20IdNameByNameQuery(String name) throws Exception {
		return "SELECT top 20 cast(id as varchar(10))+'|'+name from scheduler where name like '%"+quoteLiteral(name)+"%'";
	}

	/**
	 * Doubles each single quote so the value can sit inside a SQL string literal: it's becomes
	 * it''s. Null stays null.
	 */
	private static String quoteLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	@Override
	public String getTop20IdNameByIdQuery(String id) throws Exception {
		return "SELECT top 20 cast(id as varchar(10))+'|'+name from scheduler where cast(id as varchar(10)) like '%"+quoteLiteral(id)+"%'";
	}
	
	/**
	 * Builds a condition for listOfHistoryQueueLogs: runs from the last two days of one task with
	 * the given status. The id is concatenated as a number and the status passes through
	 * quoteLiteral.
	 */
	@Override
	public String getHistoryQueueLogsDateQuery(long scheduler_id,String status) {
		return " a.trigger_datetime>=DATEADD(DAY, -2, GETDATE()) AND a.scheduler_id="+scheduler_id+" AND a.status='"+quoteLiteral(status)+"'";
	}

}
