package com.fe.db.mariadb;

import com.fe.Config;
import com.fe.data.SchedulerTrigger;
import com.fe.db.GeneralUtilDB;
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

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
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
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * connection(), isReadOnly(), setReadOnly() and getSVNUser4WikiUser() are inherited from
 * SchedulerDB, and the open connection they expose is the only state the methods here share
 * besides the logger.
 */
public class SchedulerDBMariaDB extends SchedulerDB{

	/**
	 * Several methods log their full generated SQL at debug level through this logger.
	 */
	private Logger log = Logger.getLogger(SchedulerDBMariaDB.class);

	/**
	 * 
	 * Returns the Scheduler List
	 * @return  List
	 *
	 */
	public List listScheduler()throws Exception{
		// Lists every live task by name, with its folder, owner tag name and tag list.
		StringBuffer sb = new StringBuffer();

		// stags holds the task's tag names sorted and joined with ', ', plus a trailing ', '. Tags
		// b and a read 'a, b, '. It is NULL for a task without tags, because CONCAT of a NULL
		// GROUP_CONCAT yields NULL. owner_tag is the name of the tag that owner_tag_id points to.
		sb.append("Select a.*,b.folder_name,c.tagname as owner_tag," +
		    "" +
		    "(select CONCAT(GROUP_CONCAT(cast(tags.tagname as CHAR(8000)) order by tags.tagname SEPARATOR ', '), ', ') from scheduler_tags as st " +
		    " left outer join tags on tags.id=st.tag_id WHERE st.scheduler_id=a.id ) as stags ");
		sb.append("FROM scheduler as a ");
		// The folder is joined on id alone here, whereas listSchedulerTaskUIDJoin also requires
		// the folder's taskuid to equal the task's. A folder_id that belongs to another group's
		// folder therefore shows a name here but NULL there.
		sb.append("LEFT join scheduler_folder as b on a.folder_id=b.id ");
		sb.append("left join tags as c on c.id=a.owner_tag_id ");
		// deleteScheduler sets deleted to 1 and putBackScheduler sets it to NULL, so NULL and
		// every value other than 1 count as live.
		sb.append("WHERE  a.deleted IS NULL OR a.deleted<>1 ");
        sb.append("ORDER by a.name ");
		
        PreparedStatement stmt = connection().prepareStatement(sb.toString());
		ResultSet results= stmt.executeQuery();
		List resultList= new Vector();
		
	    
	    while(results.next()) {
	    	resultList.add(GeneralUtilDB.resultsetToMap(results));
	    }	 
	    results.close();
	    stmt.close();
	   	return resultList;		    
	}
	
    /**
     * Returns the same rows and columns as listScheduler(). folder_name is only filled when the
     * folder also belongs to the task's own group, so a folder id pointing into another group
     * reads as no folder.
     */
    public List listSchedulerTaskUIDJoin()throws Exception{
        StringBuffer sb = new StringBuffer();

        sb.append("Select a.*,b.folder_name,c.tagname as owner_tag," +
            "" +
            "(select CONCAT(GROUP_CONCAT(cast(tags.tagname as CHAR(8000)) order by tags.tagname SEPARATOR ', '), ', ') from scheduler_tags as st " +
            " left outer join tags on tags.id=st.tag_id   where st.scheduler_id=a.id ) as stags ");
        sb.append("from scheduler as a ");
        sb.append("left outer join scheduler_folder as b on a.folder_id=b.id AND a.taskuid = b.taskuid ");
        sb.append("left outer join tags as c on c.id=a.owner_tag_id ");
        sb.append("WHERE a.deleted IS NULL OR a.deleted<>1 ");
        sb.append("order by a.name ");
        
        PreparedStatement stmt = connection().prepareStatement(sb.toString());
        ResultSet results= stmt.executeQuery();
        List resultList= new Vector();
        
        while(results.next()) {
            resultList.add(GeneralUtilDB.resultsetToMap(results));
        }    
        results.close();
        stmt.close();
        return resultList;         
    }
    
    /**
     * Resets folder_id to 0 for every task, trashed ones included, whose positive folder_id has no
     * folder row with the same id and taskuid. This is the same mismatch that
     * listSchedulerTaskUIDJoin shows as a NULL folder_name.
     */
    public void fixSchBrokenFolders() throws Exception{
        StringBuffer sb = new StringBuffer();
        // The ids pass through the derived table temp_table because MariaDB refuses an UPDATE
        // whose subquery reads the updated table directly. Wrapping the subquery makes the server
        // build the id list first.
        sb.append("update scheduler set folder_id=0 where id in ( select id from ( ");
        sb.append("select a.id from scheduler as a ");
        sb.append("left outer join scheduler_folder as f on a.folder_id = f.id and a.taskuid = f.taskuid ");
        sb.append("where f.folder_name is null and a.folder_id >0 ) temp_table ) ");
        PreparedStatement stmt = connection().prepareStatement(sb.toString());
        
        stmt.executeUpdate();
        stmt.close();        
    }    
	
	/**
	 * Lists live tasks that carry at least one of the given themes, where each theme is stored as
	 * the tag 'thm-' plus its name.
	 */
	public List listScheduler(List<String> themes)throws Exception{
	
		String thms="";
		
		// Builds a quoted IN list, so themes fx and rates give 'thm-fx','thm-rates'. Each value
		// goes through escapeLiteral before it is wrapped in quotes.
		for(String th:themes){
			thms=thms.equals("")?"'"+escapeLiteral("thm-"+th)+"'" : thms+",'"+escapeLiteral("thm-"+th)+"'";
		}
		log.debug("thms:"+thms);
		
		StringBuffer sb=new StringBuffer();
		sb.append("Select a.*,b.folder_name,c.tagname as owner_tag," +
		    "" +
		    "(select CONCAT(GROUP_CONCAT(cast(tags.tagname as CHAR(8000)) order by tags.tagname SEPARATOR ', '), ', ') from scheduler_tags as st " +
		    " left outer join tags on tags.id=st.tag_id   where st.scheduler_id=a.id ) as stags ");
		sb.append("from scheduler as a ");
		sb.append("left outer join scheduler_folder as b on a.folder_id=b.id AND a.taskuid = b.taskuid ");
		sb.append("left outer join tags as c on c.id=a.owner_tag_id ");
		sb.append("WHERE (a.deleted IS NULL OR a.deleted<>1 ) ");
		
		// An empty theme list adds a.id=0 instead of dropping the filter, so only a task whose id
		// is 0 could be returned, not every task.
		if(!thms.equals("")){
			sb.append("AND a.id IN(select scheduler_id from scheduler_tags as a1 " +
					  "  left outer join tags as a2 on a1.tag_id = a2.id " +
					  " where a2.tagname in ("+thms+")) " );
		}else{
			sb.append("AND a.id=0 ");
		}
		
		sb.append("order by a.name ");
		
		log.debug("query:"+sb.toString());
	
		PreparedStatement stmt = connection().prepareStatement(sb.toString());
		ResultSet results= stmt.executeQuery();
		Vector resultList= new Vector();
	
		while(results.next()) {
		    resultList.add(GeneralUtilDB.resultsetToMap(results));
		}	 
		results.close();
		stmt.close();
		return resultList;						
	}
	
	/**
	 * 
	 * Returns the Trashed Item listing
	 * @return  List
	 *
	 */
	public List listTrashedScheduler()throws Exception{
		// Lists trashed tasks, most recently deleted first, with their folder and tag list but
		// without the owner tag.
		StringBuffer sb=new StringBuffer();
		// deleteddays counts calendar days from the deletion date to now, and reports 7 when
		// deletedon is NULL.
		sb.append("SELECT a.*,IFNULL(TIMESTAMPDIFF(day,date(a.deletedon),now()),7) as deleteddays,b.folder_name," +
		    "(select CONCAT(GROUP_CONCAT(cast(tags.tagname as CHAR(8000)) order by tags.tagname SEPARATOR ', '), ', ') from scheduler_tags as st " +
		    " left outer join tags on tags.id=st.tag_id WHERE st.scheduler_id=a.id ) as stags ");
		sb.append("FROM scheduler as a ");
		sb.append("LEFT outer join scheduler_folder as b on a.folder_id=b.id ");
		sb.append("WHERE  a.deleted=1 ");
		sb.append("ORDER by a.deletedon DESC ");
		
		PreparedStatement stmt = connection().prepareStatement(sb.toString());
		ResultSet results= stmt.executeQuery();
		Vector resultList= new Vector();
		while(results.next()) {
			Map mp=GeneralUtilDB.resultsetToMap(results);
			Object object=mp.get("deletedon");
			// deletedon_format is added next to the raw value as dd-MMM-yyyy HH:mm, using the
			// JVM's default locale and time zone. Rows without a deletion time get no such key.
			if(object!=null){
				mp.put("deletedon_format",new SimpleDateFormat("dd-MMM-yyyy HH:mm").format((Date)object));
				
			}
		    resultList.add(mp);
		}	 
		results.close();
		stmt.close();
		
	   	return resultList;	
	}
	
	/**
	 * 
	 * Returns the LuceneSearch based result
	 * @return  List
	 *
	 */
	public List searchScheduler(String query) throws Exception{
		// Asks the scheduler Lucene index for matching task ids, then loads the live rows for
		// those ids.
		MyIndexer index=new MyIndexer(LuceneCrawler.INDEX_SCHEDULER);

		SearchSession session=new SearchSession(index);
		
		// Only result page 0 of the search session is used, and its entries are task ids as
		// strings.
		Vector vector=session.results(query,0);
		// No hits returns null rather than an empty list. With hits, the list can still be empty
		// when every hit is trashed or no longer exists.
		if(vector!=null && vector.size()>0){
			String ids="";
		
			// The ids are joined with commas for the IN clause, so hits 4, 9 and 12 give 4,9,12.
			for(String id:(Vector<String>)vector){
				ids=ids+(ids.equals("")?id:(","+id));
			}
		
			Vector results=new Vector();
			if(!ids.equals("")){
			
				StringBuilder sb=new StringBuilder();
				sb.append("Select a.*,b.folder_name from scheduler as a left outer join scheduler_folder as b on a.folder_id=b.id ");
				// The query has no ORDER BY, so rows come back in database order, not in
				// search-rank order.
				sb.append(" WHERE a.id IN("+ids+") ");
				sb.append(" AND  (a.deleted IS NULL OR a.deleted<>1) ");
		
				PreparedStatement stmt = connection().prepareStatement(sb.toString());
				ResultSet rs=stmt.executeQuery();
				while(rs.next()){
					results.add(GeneralUtilDB.resultsetToMap(rs));
				}
				rs.close();
				stmt.close();
			}
			
			return results;
		}
		
		return null;
	}
	
	/**
	 * Returns the live tasks of one group by name, with the folder joined on id only.
	 */
	public List listAllTasksByUID(String tUID)throws Exception{
	
		StringBuilder sb=new StringBuilder();
		sb.append("SELECT a.*,b.folder_name FROM scheduler AS a LEFT OUTER JOIN scheduler_folder AS b ON a.folder_id=b.id ");
		sb.append(" WHERE a.taskuid=? ");
		sb.append(" AND  (a.deleted IS NULL OR a.deleted<>1) ");
		sb.append(" ORDER BY a.name ");
		
		PreparedStatement stmt = connection().prepareStatement(sb.toString());
		stmt.setString(1,tUID);
		ResultSet results= stmt.executeQuery();
		Vector resultList= new Vector();
		while(results.next()){
			resultList.add(GeneralUtilDB.resultsetToMap(results));
		}
		results.close();
		stmt.close();
		
	   	return resultList;	
	}
	
	/**
	 * Returns the Map of of Scheduler Item
	 * Id parameter will identify the item
	 * 
	 * @param id
	 * @return Map
	 *
	 */
	public Map listSchedulerItem(long id)throws Exception{
		// Loads one task by id whether trashed or not, with its folder name. Returns null when no
		// row has that id.
		PreparedStatement stmt = connection().prepareStatement("SELECT a.*,b.folder_name FROM scheduler AS a LEFT OUTER JOIN scheduler_folder AS b ON a.folder_id=b.id where a.id=? ORDER BY a.name");
		stmt.setLong(1,id);
		ResultSet results= stmt.executeQuery();
		
		Map mp=null;
		if(results.next()) {
		    mp=GeneralUtilDB.resultsetToMap(results);
		}	 
		results.close();
		stmt.close();
		
	   	return mp;		
	}
	
	/**
	 * 
	 * Returns the Tasks of the Folder
	 * @return  List 
	 *
	 */
	public List folderTasks(int folder_id)throws Exception{
		// Returns the live tasks whose folder_id equals the argument. Tasks whose folder_id is
		// NULL, as deleteFolder leaves them, never match, not even for 0.
		StringBuilder sb=new StringBuilder();
		sb.append("Select * from scheduler WHERE folder_id=? ");
		sb.append(" AND  (deleted IS NULL OR deleted<>1) ");
        PreparedStatement stmt = connection().prepareStatement(sb.toString());
		
        stmt.setInt(1, folder_id);
		ResultSet results= stmt.executeQuery();
		Vector resultList= new Vector();
		
		while(results.next()) {
		    resultList.add(GeneralUtilDB.resultsetToMap(results));
		}	 
		results.close();
		stmt.close();
		
	   	return resultList;							
	}
	
	/**
	 * 
	 * Returns the Scheduler List  
	 * @return  List
	 *
	 */
	public List searchScheduler(String name,int tagid)throws Exception{
		// Searches live tasks by name fragment, tag id, both or neither, choosing one of four
		// query shapes.
		Vector schedulers=new Vector();
		StringBuilder sb=new StringBuilder();
		
		if(name!=null && !name.equals("") && tagid>0){
			
			sb.append("Select a.*,b.folder_name from scheduler as a left outer join scheduler_folder as b on a.folder_id=b.id ");
			sb.append("WHERE a.name LIKE ? AND a.id IN(select scheduler_id from scheduler_tags  WHERE tag_id="+tagid+") ");
			sb.append("AND  (a.deleted IS NULL OR a.deleted<>1)");
		}else if(name!=null && !name.equals("")){
			sb.append("Select a.*,b.folder_name from scheduler as a left outer join scheduler_folder as b on a.folder_id=b.id ");
			sb.append("WHERE a.name LIKE ? ");
			sb.append("AND  (a.deleted IS NULL OR a.deleted<>1)");
		}else if(tagid>0){
			sb.append("Select a.*,b.folder_name from scheduler as a left outer join scheduler_folder as b on a.folder_id=b.id ");
			sb.append("WHERE a.id IN(select scheduler_id from scheduler_tags  WHERE tag_id="+tagid+") ");
			sb.append("AND  (a.deleted IS NULL OR a.deleted<>1)");
		}else{
			sb.append("Select a.*,b.folder_name from scheduler as a left outer join scheduler_folder as b on a.folder_id=b.id ");
			sb.append("WHERE a.deleted IS NULL OR a.deleted<>1 ");
		}
		
		// Only the branches that test the name contain a placeholder, and the setString below uses
		// the same name test, so index 1 is bound exactly when the SQL has a '?'.
		PreparedStatement stmt = connection().prepareStatement(sb.toString());
		if(name!=null && !name.equals("")){
			// The name is wrapped in % on both sides, so abc matches any name containing abc. A %
			// or _ inside the name also works as a LIKE wildcard.
			stmt.setString(1,"%"+name+"%");
		}
		ResultSet results= stmt.executeQuery();
	 
		while(results.next()) {
		    schedulers.add(GeneralUtilDB.resultsetToMap(results));
		}	 
		results.close();
		stmt.close();
		
	   	return schedulers;			
	}
	
	/**
	 * 
	 * Returns true if the Name is already existing
	 * @return  boolean 
	 *
	 */
	public boolean isNameExisting(String name,int id)throws Exception{
		// True when any other task, trashed ones included, already has exactly this name. The row
		// with the given id is excluded so that a task being edited does not clash with itself.
		// For a new task, pass an id that no row uses.
		PreparedStatement stmt = connection().prepareStatement("Select * FROM scheduler where name=? AND id<>?");
		stmt.setString(1,name);
		stmt.setInt(2, id);
		
		ResultSet results= stmt.executeQuery();
		boolean res=false;
		if(results.next()) {
			res=true;
		}
		results.close();
		stmt.close();
		
	   	return res;
    }
	
	/**
	 * 
	 * Returns the Folder list 
	 * @return  List
	 *
	 */
	public List listOfFolders(String taskuid)throws Exception{
		// A null taskuid lists the folders of every group. Either way the folders are ordered by
		// their path name.
		PreparedStatement stmt=null;
						 
		if(taskuid!=null){
			stmt=connection().prepareStatement("Select * FROM scheduler_folder where taskuid=? ORDER BY folder_name");
			stmt.setString(1,taskuid);
		}else{
			stmt = connection().prepareStatement("Select * FROM scheduler_folder ORDER BY folder_name");
		}
		
		ResultSet results= stmt.executeQuery();
		Vector resultList= new Vector();
		
	    while(results.next()) {
	    	resultList.add(GeneralUtilDB.resultsetToMap(results));
	    }	 
	    results.close();
	    stmt.close();
	
	   	return resultList;	
	}
	
	/**
	 * 
	 * Returns the Folder list for the given themes
	 * @return  List
	 *
	 */
	public List listofMyFolders(List<String> themes)throws Exception{
		// Lists folders holding at least one task tagged with one of the given themes, each theme
		// matched as the tag 'thm-' plus its name.
		String thms="";
		
		for(String th:themes){
			thms=thms.equals("")?"'"+escapeLiteral("thm-"+th)+"'" : thms+",'"+escapeLiteral("thm-"+th)+"'";
		}
		
		StringBuilder sb=new StringBuilder();
		sb.append("");
		// The inner task selection does not test deleted, so a folder whose only tagged tasks are
		// in the trash still appears.
		sb.append("Select * FROM scheduler_folder WHERE id in(select folder_id from scheduler where id in( ");
		sb.append("  Select scheduler_id from scheduler_tags as a1 ");
		sb.append("  left outer join tags as a2 on a1.tag_id = a2.id ");
		
		// Without themes the tag condition is left out, so every folder holding any tagged task is
		// returned. listScheduler(themes) instead returns nothing for an empty list.
		if(thms!=null && !thms.equals("")){
			sb.append("  where a2.tagname in ("+thms+") ) ");
		}else{
			sb.append(" )");
		}
		
		sb.append(") ");
		sb.append("ORDER BY folder_name ");
							
		PreparedStatement stmt = connection().prepareStatement(sb.toString());		
		ResultSet results= stmt.executeQuery();
		Vector resultList= new Vector();
		
		while(results.next()){
			resultList.add(GeneralUtilDB.resultsetToMap(results));
		}
		
		results.close();
		stmt.close();
		
	   	return resultList;		
	}
	
	/**
	 * 
	 * Returns the Task UID 
	 * @return  String
	 *
	 */
	public String getFolderTaskUID(int id)throws Exception{
		// Returns the group that owns a folder, or null when no folder has that id. If several
		// rows match, the last one read wins.
		PreparedStatement stmt = connection().prepareStatement("Select taskuid FROM scheduler_folder where id=?");
		stmt.setInt(1,id);
		ResultSet results= stmt.executeQuery();
		String uid=null;
		
		while(results.next()) {
			uid=results.getString("taskuid");
	    }	 
		results.close();
		stmt.close();
		
	   	return uid;	
	}
	
	/**
	 * 
	 * This method will update Task the Task Forlder
	 * @return  void
	 *
	 */
	public void updateTaskFolder(int id,int folderId)throws Exception{
	
		// Moves a task to another folder of its group. It also updates the folder_id copy kept in
		// the task data, because getScheduler lays task data over the row's columns.
		PreparedStatement stmt = connection().prepareStatement("update scheduler SET folder_id=? where id=?");
		stmt.setInt(1,folderId);
		stmt.setInt(2, id);
		
		stmt.executeUpdate();
		stmt.close();
		
		// Only an existing folder_id task-data row is changed, so a task without one gets none.
		stmt=connection().prepareStatement("update scheduler_taskdata SET val=? WHERE field_shortname=? AND scheduler_id=?");
		// A folder id of 0 or below means no folder. The task data then holds an empty string,
		// while the scheduler column keeps the number as given.
		if(folderId>0){
			stmt.setString(1,folderId+"");
			
		}else{
			stmt.setString(1,"");
		}
		
		stmt.setString(2, "folder_id");
		stmt.setInt(3, id);
		stmt.executeUpdate();
		stmt.close();
		
	}
	
	/**
	 * Sets the calling_another_script flag, which addOrUpdateScheduler also writes from its form
	 * map.
	 */
	public void updateCallingAnotherScript(int scid,int calling_another_script)throws Exception{
		PreparedStatement stmt = connection().prepareStatement("update scheduler SET calling_another_script=? WHERE id=?");
		stmt.setInt(1, calling_another_script);
		stmt.setInt(2, scid);
		stmt.executeUpdate();
		stmt.close();
	}
	
	/**
	 * 
	 * This method will move all scheduler task from one group to another
	 * @return  void
	 *
	 */
	public void moveTasks(String toTaskUID,int toFolderId,String fromTaskUID,int fromFolderId)throws Exception{
		// Moves every task in one group folder to another group and folder. Both the group and the
		// folder must match, so tasks of the source group that sit in other folders stay where
		// they are.
		PreparedStatement stmt = connection().prepareStatement("update scheduler SET taskuid=?,folder_id=? WHERE taskuid=? AND folder_id=?");
		stmt.setString(1,toTaskUID);
		stmt.setInt(2,toFolderId);
		stmt.setString(3, fromTaskUID);
		stmt.setInt(4, fromFolderId);
		
		stmt.executeUpdate();
		
		// Runs after the first update so the subquery finds the moved tasks by their new folder
		// id. Tasks already in the target folder also get the same value written, and tasks
		// without a folder_id task-data row get none.
		PreparedStatement stmt1 = connection().prepareStatement("update scheduler_taskdata SET val=? WHERE field_shortname='folder_id' AND scheduler_id IN (SELECT id FROM scheduler WHERE folder_id=?)");
		stmt1.setString(1,toFolderId+"");
		stmt1.setInt(2,toFolderId);
		stmt1.executeUpdate();
		stmt1.close();
		
		stmt.close();
	}
	
	
	/**
	 * 
	 * This method will rename folder.  Using this method, you can rename main group/folder names and sub folders of those too
	 * newName will be ()newparentPath+ReleativeFolder Name + fullpath from main group subContent)
	 * 
	 * @return  void
	 *
	 */
	public void renameFolder(String taskUid,String oldName,String newName) throws Exception{
		
		// Renames a folder path and every path below it within one group. The duplicate check is
		// skipped when the name is unchanged, because the folder itself would count as already
		// existing.
		if(!oldName.equals(newName)){
			checkFolderExisting(taskUid, newName);
		}
		
		// INSERT(folder_name,1,len,new) replaces the first len characters with the new prefix.
		// Renaming a/b to a/c (len 3) turns a/b into a/c and a/b/x into a/c/x. a/bc is untouched,
		// because the WHERE asks for the exact name or the name followed by a slash.
		PreparedStatement stmt=connection().prepareStatement(	"update scheduler_folder set folder_name=insert(folder_name,1,char_length(?),?)" +
																"  where (folder_name LIKE ? OR folder_name=?) AND taskuid=?");
		stmt.setString(1,oldName);
		stmt.setString(2,newName);
		stmt.setString(3,oldName+"/%");
		stmt.setString(4,oldName);
		stmt.setString(5,taskUid);

		stmt.executeUpdate();
		stmt.close();

	}
	

	
	/**
	 * 
	 * This method will move item to root Or to group if folderId>0
	 * 
	 * @return  void
	 *
	 */
	public void moveItemToRootOrGroup(int itemId,String taskUid,int folderId) throws Exception{
	 
		// Moves one task to a group root (folderId 0 or below) or into a folder. Auto-commit is
		// switched off so the row and its task data commit or roll back together. The finally
		// block always switches it back on, because every other method here shares this
		// connection.
		connection().setAutoCommit(false);
		try{
			
			PreparedStatement stmt=connection().prepareStatement("UPDATE scheduler SET taskuid=?,folder_id=?  WHERE id=?");
			stmt.setString(1,taskUid);
			stmt.setInt(2, folderId);
			stmt.setInt(3, itemId);
			stmt.executeUpdate();
													
			// Mirrors updateTaskFolder: a positive folder id is stored as text, anything else as
			// an empty string.
			stmt = connection().prepareStatement("update scheduler_taskdata SET val=? WHERE field_shortname=? AND scheduler_id=?");
			if(folderId>0)
				stmt.setString(1,folderId+"");
			else
				stmt.setString(1,"");				
							
			stmt.setString(2, "folder_id");
			stmt.setInt(3, itemId);
			stmt.executeUpdate();
			stmt.close();												
			
			connection().commit();
			
		}catch(Exception e){
			connection().rollback(); throw e;
		}finally{
			connection().setAutoCommit(true);
		}
	}
	
	
	
	/**
	 * 
	 * This method will move folder contents to new location
	 * 
	 * @return  ids of the moved tasks
	 *
	 */
	public ArrayList<Integer> moveItems(String subContent,String oldTaskUid,String oldParentPath,String newTaskUid,String newParentPath) throws Exception{
		// Moves a folder subtree and its tasks under another parent, possibly in another group,
		// and returns the ids of the moved tasks.
		ArrayList al=new ArrayList();
		
		// Both parent paths get a trailing slash so subContent can be appended, and an empty
		// parent means the group root. Parent root with subContent sub gives root/sub.
		if(oldParentPath!=null && !oldParentPath.equals("") && !oldParentPath.endsWith("/")){
			oldParentPath=oldParentPath+"/";
		} 
		
		if(newParentPath!=null && !newParentPath.equals("") && !newParentPath.endsWith("/")){
			newParentPath=newParentPath+"/";
		}
		
		//Check the newTask Group
		checkFolderExisting(newTaskUid, newParentPath+subContent);
    
		// The target path was checked just before this point, so a name clash throws before any
		// row changes. From here the three steps commit or roll back together.
		connection().setAutoCommit(false);
		try{

			//1. Get ids of tasks in the folder and its sub folders
			StringBuilder where=new StringBuilder();
			where.append("WHERE folder_id IN(SELECT id from scheduler_folder");
			where.append("\tWHERE (folder_name LIKE ?");			
			where.append("\tOR folder_name=?)");
			where.append("\tAND taskuid=?)");
			
			// The task ids are collected before the updates because both later steps change what
			// this WHERE matches. After step 3 the old paths and old taskuid no longer exist.
			PreparedStatement pst=connection().prepareStatement("SELECT id from scheduler "+where.toString());

			//a. Set PreparedStatement where clause
			pst.setString(1,oldParentPath+subContent+"/%");
			pst.setString(2,oldParentPath+subContent);
			pst.setString(3,oldTaskUid);
			
			ResultSet rs=pst.executeQuery();
			while(rs.next()) al.add(rs.getInt("id"));
			rs.close();
			pst.close();
			
			//2. Update new Task uid
			StringBuilder upd=new StringBuilder();
			upd.append("UPDATE scheduler SET taskuid=? ");
			// The same WHERE is reused, so its three placeholders move to indexes 2 to 4, after
			// the SET value.
			upd.append(where);
			
			// Tasks are moved to the new group while their folders still carry the old taskuid,
			// which the subquery needs in order to find them.
			PreparedStatement pst2=connection().prepareStatement(upd.toString());
			
			pst2.setString(1,newTaskUid);
			pst2.setString(2,oldParentPath+subContent+"/%");
			pst2.setString(3,oldParentPath+subContent);
			pst2.setString(4,oldTaskUid);			
			
			pst2.executeUpdate();
	
			//3. Update Group/folder group and parent
			StringBuilder upd2=new StringBuilder();
			// replace() swaps each occurrence of the old path inside the name. With old root/sub
			// and new dest/sub, root/sub/x becomes dest/sub/x, and the folders take on the new
			// taskuid.
			upd2.append("UPDATE scheduler_folder SET folder_name=replace(folder_name,?,?), taskuid=? "); 
			upd2.append("WHERE (folder_name LIKE ?");
			upd2.append(" OR folder_name=?)");
			upd2.append(" AND taskuid=?");
			
			PreparedStatement pst3=connection().prepareStatement(upd2.toString());
			pst3.setString(1,oldParentPath+subContent);
			pst3.setString(2,newParentPath+subContent);
			pst3.setString(3,newTaskUid);
			pst3.setString(4,oldParentPath+subContent+"/%");
			pst3.setString(5,oldParentPath+subContent);
			pst3.setString(6,oldTaskUid);
			
			pst3.executeUpdate();
			
			// The id list is returned only after a successful commit. On any failure every step is
			// rolled back and the exception is rethrown.
			connection().commit();
			return al;
		}catch(Exception e){
			connection().rollback();
			throw e;
		}finally{
			connection().setAutoCommit(true);
		}
								
	}

	
	/**
	 * 
	 * Deleting the folder and updating nodes
	 * Delete functionality can't process for sub folders
	 * 
	 * it will update task folder ids to NULL
	 * 
	 * @return  void
	 *
	 */
	public void deleteFolder(int id) throws Exception{
		
		// Deletes a folder only when it has no subfolders, then detaches its tasks. It first reads
		// the folder's path and group. When no folder has the id, the subfolder check is skipped
		// and the statements after it still run.
		PreparedStatement stat=connection().prepareStatement("select folder_name,taskuid from scheduler_folder where id=?");
		stat.setInt(1, id);
		ResultSet rss=stat.executeQuery();
		
		try{
			if(rss.next()){
				PreparedStatement stmt=null;
				ResultSet rs=null;
					
				try{
					String fldName=rss.getString("folder_name");
					String tUID=rss.getString("taskuid");
					
					//for folder,subfolders
					stmt=connection().prepareStatement("select * from scheduler_folder where left(folder_name,char_length(?)+1)=concat(?,'/') AND id<>? AND taskuid=? ");
					stmt.setString(1,fldName);
					stmt.setString(2,fldName);
					stmt.setInt(3,id);			
					stmt.setString(4,tUID);
				
					rs=stmt.executeQuery();							
					if(rs.next())
						throw new Exception("You can't delete this folder as it has Sub folder:"+rs.getString("folder_name")+". Please delete that first");
				}catch(Exception e){
					throw e;
				}finally{
					if(rs!=null) rs.close();
					if(stmt!=null) stmt.close();
				}	
			}
		}catch(Exception e){
			throw e;
		}finally{
			rss.close();
			stat.close();
		}
		//deleting the folder
		stat=connection().prepareStatement("delete from scheduler_folder where id=?");
		stat.setInt(1, id);
		
		stat.executeUpdate();
		stat.close();

		//update node table			
		stat=connection().prepareStatement("update scheduler SET folder_id=null where folder_id=?");
		stat.setInt(1, id);
	
		stat.executeUpdate();
		stat.close();									
	}
	
	/**
	 * 
	 * Adding folder 
	 * folder names need to contain proper path names such as /,
	 * folder paths are case sensitive 
	 * we can't allow to add sub groups in path if root Folder does not exist 
	 * @return  long id of folder
	 *
	 */
	public long addFolder(String taskUid,String path) throws Exception {
		//check folder name already existing
		checkFolderExisting(taskUid, path);
		// Adds a folder path to a group and returns its generated id, or 0 when the driver returns
		// no key. The duplicate check just before this throws if the exact path already exists in
		// the group.
		long newId=0;
		
		// A nested path needs its parent to exist already, so a tree has to be built from the root
		// down.
		if(path.contains("/")){
			// Trace for aa111/a/b/c: the last segment is c, the text before the last c is
			// aa111/a/b/, and cutting at the last slash gives the parent aa111/a/b. A path without
			// a slash is a root folder and skips this check.
			String matchName=path.split("/")[path.split("/").length-1];
			//eg: subpath --"aa111/a/b/c" folderName as aa111/a/b
			String subPath=path.substring(0,path.lastIndexOf(matchName));
			if(subPath.contains("/")){
				subPath=subPath.substring(0,subPath.lastIndexOf("/"));
			}
			
			PreparedStatement stmt=connection().prepareStatement("select folder_name from scheduler_folder WHERE folder_name=? AND taskuid=?");
			stmt.setString(1, subPath);
			stmt.setString(2, taskUid);
			
			ResultSet rSet=stmt.executeQuery();
			if(!rSet.next()){
				String error="Parent folder:"+subPath+" does not exist, Please create parent folder inclusive of all root folders";
				throw new Exception(error);
			}
		}
		
		PreparedStatement stat=connection().prepareStatement("insert into scheduler_folder(taskuid,folder_name) values(?,?)",Statement.RETURN_GENERATED_KEYS);
		stat.setString(1, taskUid);
		stat.setString(2, path);

		stat.executeUpdate();
		
	    ResultSet rs=stat.getGeneratedKeys();
	    
	    if (rs.next()){
	    	newId=rs.getLong(1);
	    }
	    rs.close();
	    stat.close();
	    
	    return newId;
	}
	
	/**
	 * Throws when the group already has a folder with exactly this path. renameFolder, moveItems
	 * and addFolder all use it to refuse duplicates.
	 */
	private void checkFolderExisting(String taskUid,String path)throws Exception{
		PreparedStatement stmt=connection().prepareStatement("select folder_name from scheduler_folder where  taskuid=? AND folder_name=? ");
		stmt.setString(1, taskUid);
		stmt.setString(2, path);
		
		ResultSet rs=stmt.executeQuery();
		
		if(rs.next()){
			rs.close();
			throw new Exception("Folder name already existing!");
		}

		rs.close();				
	}
	
	/**
	 * Sets the Scheduler Item as Deleted
	 *  
	 * @param id
	 * 
	 * @return void
	 *
	 */
	public void deleteScheduler(int id) throws Exception{
		// Soft delete: the task keeps all its data and only gains deleted=1 and the current time.
		// listTrashedScheduler sorts on that time and derives deleteddays from it.
		PreparedStatement stmt = connection().prepareStatement("UPDATE scheduler SET deleted=1, deletedon=? WHERE id=?");
		stmt.setTimestamp(1,new Timestamp(new Date().getTime()));
		stmt.setInt(2, id);
		
		stmt.executeUpdate();
		stmt.close();										
	}
	
	/**
	 * Sets the Scheduler Item as Recovered Task
	 *  
	 * @param id
	 * 
	 * @return void
	 *
	 */
	public void putBackScheduler(int id) throws Exception{
		// Clears both trash markers, so the task shows up again in every live listing.
		PreparedStatement stmt = connection().prepareStatement("UPDATE scheduler SET deleted=NULL, deletedon=NULL WHERE id=?");
		stmt.setInt(1, id);
		
		stmt.executeUpdate();
		stmt.close();										
	}
	
	
	/**
	 * Scheduler item will be Permanently Deleted from Database
	 *  
	 * @param id
	 * 
	 * @return void
	 *
	 */
	public void purgeScheduler(int id)throws Exception{
		// Removes a task permanently. Its task data, run logs, queue logs and tag links are
		// deleted by scheduler_id before the task row itself, so none of those rows is left
		// pointing at a missing task.
		PreparedStatement stmt = connection().prepareStatement("delete  from scheduler_taskdata WHERE scheduler_id=?");
		stmt.setInt(1, id);
		stmt.executeUpdate();
		stmt.close();
		
		stmt = connection().prepareStatement("delete  from scheduler_logs WHERE scheduler_id=?");
		stmt.setInt(1, id);
		
		stmt.executeUpdate();
		stmt.close();										
		
		stmt = connection().prepareStatement("delete  from scheduler_queuelogs WHERE scheduler_id=?");
		stmt.setInt(1, id);
		
		stmt.executeUpdate();
		stmt.close();										
		
		stmt = connection().prepareStatement("delete   from scheduler_tags WHERE scheduler_id=?");
		stmt.setInt(1, id);
		stmt.executeUpdate();
		stmt.close();										
		
        stmt = connection().prepareStatement("delete   from scheduler WHERE id=?");
        stmt.setInt(1, id);
        stmt.executeUpdate();
        stmt.close();                                       

	}
	
	/**
	 * Retuns the Scheduler Item Map
	 *  
	 * @param id
	 * 
	 * @return Map
	 *
	 */
	public Map getScheduler(int id) throws Exception{
	
		// Loads one task, trashed or not, with its folder, owner tag and tag list, and then adds
		// its task data.
		StringBuffer sb=new StringBuffer();
		
		sb.append("Select a.*,b.folder_name,c.tagname as owner_tag,( ");
		sb.append("  select CONCAT(GROUP_CONCAT(cast(tags.tagname as CHAR(8000)) order by tags.tagname SEPARATOR ', '), ', ') ");
		sb.append("  from scheduler_tags as st ");
		sb.append("  left outer join tags on tags.id=st.tag_id ");
		sb.append("  where st.scheduler_id=a.id ");
		sb.append(") as stags ");
		sb.append("FROM scheduler as a ");
		sb.append("LEFT OUTER JOIN scheduler_folder as b on a.folder_id=b.id left outer join tags as c on c.id=a.owner_tag_id ");
		sb.append("WHERE a.id=? ");
		
		PreparedStatement stmt = connection().prepareStatement(sb.toString(),ResultSet.CONCUR_READ_ONLY);
		stmt.setInt(1,id);
		
		ResultSet results= stmt.executeQuery();
		Map mp=null;
		if(results.next()){
		    mp=GeneralUtilDB.resultsetToMap(results);
		} 
		// Each task-data row is put into the same map under its field_shortname. A field named
		// like a column, such as folder_id, therefore replaces that column's value with the stored
		// text. When the task does not exist, null is returned and this step is skipped.
		if(mp!=null){
			PreparedStatement stmt1 = connection().prepareStatement("Select * from scheduler_taskdata WHERE scheduler_id=?",ResultSet.CONCUR_READ_ONLY);
			stmt1.setInt(1,id);
			ResultSet results1=stmt1.executeQuery();
			while(results1.next()){
				mp.put(results1.getString("field_shortname"),results1.getString("val"));
			}
			results1.close();
			stmt1.close();
		}
	
		results.close();
		stmt.close();
				
	    return mp;	
	}
	
	//logs
	/**
	 * This will add the logs of Scheduler to Table
	 * 
	 * We log the scheduler id,start time,end time,timezone,status and messages 
	 * @return id of inserted row
	 *
	 */
	public int addSchedulerLog(int scid,Date start,Date end,String timezone,String status,String messages) throws Exception{
		// Writes one run log and returns its generated id, or 0. Queue rows point to it through
		// log_id, and updateSchedulerLogMsg can later replace its messages. start and end must not
		// be null.
		PreparedStatement stmt = connection().prepareStatement("INSERT INTO scheduler_logs(scheduler_id,start_time,end_time,timezone,status,messages) VALUES(?,?,?,?,?,?)",Statement.RETURN_GENERATED_KEYS);
		stmt.setInt(1, scid);
		stmt.setTimestamp(2,new Timestamp(start.getTime()));
		stmt.setTimestamp(3,new Timestamp(end.getTime()));
		stmt.setString(4, timezone);
		stmt.setString(5,status);
		stmt.setString(6, messages);
		
		stmt.executeUpdate();
		
		ResultSet results=stmt.getGeneratedKeys();
		
		int lastInsId=0;
		if(results.next()) {
			lastInsId=results.getInt(1);
	    }				
		
		stmt.close();
		return lastInsId;
	}
	
	/**
	 * This will add messages to table 
	 * 
	 * @return 
	 *
	 */
	public void updateSchedulerLogMsg(int logId,String msgs) throws Exception{
		PreparedStatement stmt = connection().prepareStatement("Update scheduler_logs SET messages=? WHERE id=?");
		stmt.setString(1,msgs);
		stmt.setInt(2,logId);
		
		stmt.executeUpdate();
		stmt.close();									
	}
	
	/**
	 * Gets the scheduler Item from Queue Logs
	 *  
	 * @param id, triggerTimeMillis
	 * 
	 * @return Map
	 *
	 */
	public Map getQueueLog(int id,long time) throws Exception{
		
		// Fetches one queue row by task id and trigger time in milliseconds, or null when there is
		// none.
		StringBuffer sb=new StringBuffer();
		sb.append("select * from scheduler_queuelogs WHERE scheduler_id=? AND trigger_time=?; ");
		
			// The query executes at READ_UNCOMMITTED, so it also sees rows other connections have
			// written but not yet committed. REPEATABLE_READ is restored right after execution,
			// before the rows are read.
			connection().setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
		
			PreparedStatement stmt = connection().prepareStatement(sb.toString());
			stmt.setInt(1,id);
		
			stmt.setLong(2, time);
			
			ResultSet results= stmt.executeQuery();
			connection().setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
		
			Map mp=null;
		
			if(results.next()) { mp=GeneralUtilDB.resultsetToMap(results); }
			
			results.close();
			stmt.close();
			
			return mp;
	}
	
	/**
	 * 
	 * Returns the Queue Logs Grid Items 
	 * inject_code and executed_code are removed from each row as they are big chunks of code
	 * 
	 * <strong>return List contains following attributes</strong>
	 * host, scheduler_id, trigger_time, status, db_insert, db_update, db_delete, is_triggered, start_time, end_time, db_connection_ids, response_code, dependencies, name, calling_another_script, taskuid, timezone, console_message_size
	 * 
	 * @return list
	 *
	 */
	public synchronized List listOfQueueLogs(String logIds,long time) throws Exception{
		
		// Builds the queue grid rows. synchronized makes calls on one instance take turns, which
		// also keeps the read-only switch below from interleaving between threads.
		StringBuffer sql=new StringBuffer();
		// Without logIds, the grid joins two sets: rows triggered at or before time, capped by the
		// LIMIT in the innermost subquery, and every waiting row (status NULL) triggered after
		// time.
		if(logIds==null){
			sql.append("select a.host, a.scheduler_id, a.trigger_time, a.status, a.db_insert, a.db_update, a.db_delete, a.is_triggered, a.start_time, a.end_time, a.db_connection_ids, a.response_code, ");			
			sql.append("cast(c.val as char(200)) as dependencies,b.name,b.calling_another_script,b.taskuid,b.timezone,LENGTH(d.console_message) AS console_message_size from ( ");
			sql.append("  select host, scheduler_id, trigger_time, status, db_insert, db_update, db_delete, is_triggered, start_time, end_time, db_connection_ids, response_code ");
			sql.append("  from scheduler_queuelogs ");
			// The ids pass through the derived table temp_table because MariaDB does not accept
			// LIMIT directly inside an IN subquery.
			sql.append("  WHERE ID in ( select id from ( ");
			sql.append("    select id from scheduler_queuelogs ");
			sql.append("    where trigger_time<="+time );
			sql.append("    order by trigger_time desc limit 0 ) temp_table ");
			sql.append("  )\tunion all ");
			sql.append("  select host, scheduler_id, trigger_time, status, db_insert, db_update, db_delete, is_triggered, start_time, end_time, db_connection_ids, response_code ");
			sql.append("  from scheduler_queuelogs ");
			sql.append("  where status is null and trigger_time>"+time);
			sql.append(")  as a ");
			sql.append("left outer join scheduler as  b on a.scheduler_id=b.id ");
			// dependencies is the task's dependentids task-data value cast to at most 200
			// characters. console_message_size is the length of the stored console output, or NULL
			// when none exists.
			sql.append("left outer join scheduler_taskdata as c  on c.scheduler_id=b.id and c.field_shortname ='dependentids' ");
			sql.append("left outer join scheduler_queuelogs_cmessage as d  on d.scheduler_id =a.scheduler_id and d.trigger_time = a.trigger_time ");
			sql.append("ORDER BY a.trigger_time asc,a.start_time,a.scheduler_id; ");				
		}else{
			// With logIds, the first part picks the listed rows that are still waiting and not
			// triggered. The second part adds every waiting row from time on, using >= here where
			// the other branch uses >.
			sql.append("select a.host, a.scheduler_id, a.trigger_time, a.status, a.db_insert, a.db_update, a.db_delete, a.is_triggered, a.start_time, a.end_time, a.db_connection_ids, a.response_code, ");			
			sql.append("cast(c.val as char(200)) as dependencies,b.name,b.calling_another_script,b.taskuid,b.timezone,LENGTH(d.console_message) AS console_message_size from ( ");
			sql.append("  select host, scheduler_id, trigger_time, status, db_insert, db_update, db_delete, is_triggered, start_time, end_time, db_connection_ids, response_code ");
			sql.append("  from scheduler_queuelogs ");
			sql.append("  WHERE ID in ( ");
			sql.append("    select id from scheduler_queuelogs ");
			// logIds is SQL text made of quoted keys, each a scheduler id, an underscore and a
			// trigger time, for example '12_5000','7_6000'. Each key is compared with the same
			// concatenation built from the row.
			sql.append("    where concat(scheduler_id, concat('_',trigger_time) ) IN ("+logIds+") and is_triggered<>1 ");
			sql.append("    AND status IS NULL  ");//get only waiting
			sql.append("  )\tunion  all ");
			sql.append("  select host, scheduler_id, trigger_time, status, db_insert, db_update, db_delete, is_triggered, start_time, end_time, db_connection_ids, response_code ");
			sql.append("  from scheduler_queuelogs ");
			sql.append("  where status is null and trigger_time>="+time);
			sql.append(")  as a ");
			sql.append("left outer join scheduler as  b  on a.scheduler_id=b.id ");
			sql.append("left outer join scheduler_taskdata as c  on c.scheduler_id=b.id and c.field_shortname ='dependentids' ");
			sql.append("left outer join scheduler_queuelogs_cmessage as d on d.scheduler_id =a.scheduler_id and d.trigger_time = a.trigger_time ");
			sql.append("ORDER BY a.trigger_time asc,a.start_time,a.scheduler_id; ");
		}
		
		log.debug("query:"+sql.toString());
			// Read-only mode is switched on for this query and set back to its earlier value once
			// all rows have been read.
			boolean previousReadOnly=isReadOnly();	
			setReadOnly(true);

				connection().setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
			PreparedStatement stmt =connection().prepareStatement(sql.toString());
			ResultSet results= stmt.executeQuery();				
				connection().setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);

			    List userItems= new Vector();
				while(results.next()) {
					Map mp=GeneralUtilDB.resultsetToMap(results);
					mp.remove("inject_code");
					mp.remove("executed_code");
					userItems.add(mp);						
				}
				setReadOnly(previousReadOnly);	
			
			results.close();
			stmt.close();
			
			return userItems;
	}
	
	/**
	 * 
	 * Returns the Queue Log Item of the given scheduler id and trigger time
	 * 
	 * <strong>return Map contains</strong>
	 * all queue log columns and name, taskuid, timezone of the scheduler
	 * 
	 * @return Map
	 *
	 */
	public synchronized Map listOfQueueLog(int id,long time) throws Exception{
		
		// Returns one queue row with every column, the code columns included, plus the task's
		// name, group and time zone. Returns null when there is no such row.
		StringBuffer sql=new StringBuffer();
			
		sql.append("select a.*,b.name,b.taskuid,b.timezone from scheduler_queuelogs  as a ");
		sql.append("left outer join scheduler as  b on a.scheduler_id=b.id ");
		sql.append("WHERE a.scheduler_id=? and trigger_time=? ");
		sql.append("ORDER BY a.trigger_time asc,a.start_time,a.scheduler_id; ");
			
			connection().setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
			PreparedStatement stmt =connection().prepareStatement(sql.toString());
			
			stmt.setInt(1,id);
			stmt.setLong(2,time);			
			
			ResultSet results= stmt.executeQuery();
			connection().setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
		
			Map qlog=null;
		
			if(results.next()) { qlog=GeneralUtilDB.resultsetToMap(results); }
		
			results.close();
			stmt.close();
		
			return qlog;
	}
	
	/**
	 * 
	 * Return last 50 Queue Logs of the scheduler before the given time
	 * inject_code and executed_code are removed from each row as they are big chunks of code
	 * 
	 * @return List
	 *
	 */
	public synchronized List listOfLast15Logs(long beforeTime,int id) throws Exception{
		// Returns up to 50 queue rows of one task triggered before beforeTime, newest first, with
		// the task's columns joined in. error_logid is set only when the linked run log has
		// messages. qlog_id carries the queue row id under its own name.
		StringBuffer sb=new StringBuffer();
		
		sb.append("select a.*,LENGTH(inject_code) as executed_code_length,LENGTH(inject_code) as inject_code_length,b.*,c.id as error_logid,a.id as qlog_id ");
		sb.append("from scheduler_queuelogs as a ");
		sb.append("left join scheduler as b on a.scheduler_id=b.id ");
		sb.append("left join scheduler_logs as c on a.log_id=c.id AND c.messages is not null ");
		sb.append("where a.trigger_time<"+beforeTime+" AND a.scheduler_id="+id+" ");
		sb.append("order by a.trigger_time desc,a.start_time desc limit 50; ");
		
			connection().setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
			PreparedStatement stmt =connection().prepareStatement(sb.toString());
			ResultSet results= stmt.executeQuery();
			connection().setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
			
		    List userItems= new Vector();
			while(results.next()) {
				Map mp=GeneralUtilDB.resultsetToMap(results);
				mp.remove("inject_code");
				mp.remove("executed_code");
				
				userItems.add(mp);
			}
			
			log.debug("listOfHistoryQueueLogs() called:");
			results.close();
			stmt.close();
			return userItems;			
	}
	

    /**
     * Returns the console output stored for one run, or null when none was saved. updateQueueLog
     * writes it.
     */
    public String getConsoleMsg(int schedule_id,long trigger_time) throws Exception{
    	
    	StringBuffer sql=new StringBuffer();
    	sql.append("Select console_message from scheduler_queuelogs_cmessage WHERE scheduler_id=? and trigger_time=? ");
    
		connection().setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
		PreparedStatement stmt =connection().prepareStatement(sql.toString());
		stmt.setInt(1,schedule_id);
		stmt.setLong(2,trigger_time);
		ResultSet rs=stmt.executeQuery();
		
    	connection().setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
    	
    	String msg=null;
    	if(rs.next()){
    		msg=rs.getString("console_message");
    	}
    	rs.close();
    	stmt.close();    
    	
        return msg;
    }
	
	/**
	 * 
	 * Returns the History from Queue Logs
	 * inject_code and executed_code are removed from each row as they are big chunks of code
	 * 
	 * <strong>Returning following attributes</strong>
	 * host, scheduler_id, trigger_time, status, db_insert, db_update, db_delete, is_triggered, start_time, end_time, db_connection_ids, response_code, executed_code_length, inject_code_length, timezone, taskuid, name, error_logid, qlog_id, console_message_size
	 * @return  List
	 *
	 */
	public synchronized List listOfHistoryQueueLogs(long startDate,String extra) throws Exception{
		
		// Lists past queue rows triggered before startDate (milliseconds), newest first, narrowed
		// further by extra.
		StringBuffer sb=new StringBuffer();
		sb.append("select a.host, a.scheduler_id, a.trigger_time, a.status, a.db_insert, a.db_update, a.db_delete, a.is_triggered, a.start_time, a.end_time, a.db_connection_ids, a.response_code, ");
		sb.append("LENGTH(a.inject_code) as executed_code_length,LENGTH(a.inject_code) as inject_code_length, ");
		sb.append("b.timezone, b.taskuid, b.name, ");
		sb.append("c.id as error_logid,a.id as qlog_id,LENGTH(d.console_message) AS console_message_size ");
		sb.append("from scheduler_queuelogs as a ");
		sb.append("left join scheduler as b on a.scheduler_id=b.id ");
		sb.append("left join scheduler_logs as c on a.log_id=c.id AND c.messages is not null ");
		sb.append("left join scheduler_queuelogs_cmessage as d on d.scheduler_id =a.scheduler_id and d.trigger_time = a.trigger_time ");
		// extra is appended as raw SQL after AND and may use the aliases a, b, c and d.
		// getHistoryQueueLogsDateQuery builds such a fragment.
		sb.append("where a.trigger_time<"+startDate+" AND "+extra+" order by a.trigger_time desc,a.start_time desc,a.scheduler_id; ");
		
			connection().setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
			PreparedStatement stmt =connection().prepareStatement(sb.toString());
			
			ResultSet rs= stmt.executeQuery();
			connection().setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);

		    List userItems= new Vector();
			while(rs.next()) {
				Map mp=GeneralUtilDB.resultsetToMap(rs);
				mp.remove("inject_code");
				mp.remove("executed_code");
				
				userItems.add(mp);
			}
			
			log.debug("listOfHistoryQueueLogs() called:");
			if(rs!=null) rs.close();
			if(stmt!=null) stmt.close();
			return userItems;			
	}
	
	/**
	 * 
	 * Deletes the Trigerred Tasks Logs from scheduler_queuelogs
	 *  
	 * @param afterThisDateTime,taskuid(comma separated values if multiple values)
	 * @return void
	 *
	 */
	public void removeQueueLogs(long afterThisDateTime,String taskuid) throws Exception{
		
		// taskuid holds one or more group ids already written as SQL values, such as 'g1','g2',
		// and null or empty deletes nothing. Only rows triggered strictly after afterThisDateTime
		// are removed.
		if(taskuid==null || "".equals(taskuid)) return;
		
		StringBuffer sb=new StringBuffer();

		sb.append("delete from scheduler_queuelogs ");
		// The ids pass through the derived table table_temp because MariaDB rejects a DELETE whose
		// subquery reads the same table directly.
		sb.append("where id in( select * from ( ");
		sb.append("select sq.id from scheduler_queuelogs  as sq ");
		sb.append("left outer join scheduler as s on s.id=sq.scheduler_id ");
		sb.append("where s.taskuid IN ("+taskuid+") ");
		sb.append(") table_temp ) AND trigger_time>? ");	
	
		PreparedStatement stmt=connection().prepareStatement(sb.toString());
		
		stmt.setLong(1, afterThisDateTime);
		
		stmt.executeUpdate();
		stmt.close();										
	}
	

	/**
	 * 
	 * Deletes the Trigerred Task Log from scheduler_queuelogs
	 *  
	 * @param afterThisDateTime,scheduler_id
	 * @return void
	 *
	 */
	public void removeQueueLog(long afterThisDateTime, int scheduler_id) throws Exception{
		// Deletes one task's queue rows triggered strictly after the given time.
		PreparedStatement stmt=connection().prepareStatement("DELETE from scheduler_queuelogs WHERE trigger_time>? AND  scheduler_id=?");
		stmt.setLong(1, afterThisDateTime);
		stmt.setInt(2, scheduler_id);
		
		stmt.executeUpdate();
		stmt.close();										
	}
	
	/**
	 * Update the Task Status in Queue Logs Table
	 *  
	 * @param id,status
	 * @return void
	 *
	 */	
	public void updateQueueLogStatus(int id,String status) throws Exception{
		// Sets the status of one queue row by its own id and records this computer's name in
		// log_insertedby.
		PreparedStatement stmt=connection().prepareStatement("UPDATE scheduler_queuelogs SET status=?,log_insertedby=? where id=?");
		stmt.setString(1, status);
        stmt.setString(2, P2PService.getComputerName()); //inserted by
		stmt.setInt(3, id);
	
		stmt.executeUpdate();
		stmt.close();										
	}
	
	/**
	 * Update the Task Status in Queue Logs Table
	 *  
	 * @param scheduler_id, triggerTime(Date.getTime()),status
	 * @return void
	 *
	 */	
	public void updateQueueLogStatus(int scheduler_id, long triggerTime,String status) throws Exception{
		// Same as the id-based version, but the row is addressed by task id and trigger time, the
		// key most queue methods here use.
		PreparedStatement stmt=connection().prepareStatement("UPDATE scheduler_queuelogs SET status=?,log_insertedby=? WHERE scheduler_id=? AND trigger_time=?");
		stmt.setString(1, status);
        stmt.setString(2, P2PService.getComputerName());
		stmt.setInt(3, scheduler_id);
		stmt.setLong(4,triggerTime);
	
		stmt.executeUpdate();
		stmt.close();										
	}
	
	/**
	 * Update the Task Status in Queue Logs Table if status is NULL or is empty
	 *  
	 * @param scheduler_id, triggerTime(Date.getTime()),status
	 * @return void
	 *
	 */	
	public void updateQueueNullStatus(int scheduler_id, long triggerTime,String status) throws Exception{
		// Fills in a status only while none is set, so a status already written elsewhere is never
		// overwritten. Unlike updateQueueLogStatus, it leaves log_insertedby alone.
		PreparedStatement stmt=connection().prepareStatement("UPDATE scheduler_queuelogs SET status=? WHERE scheduler_id=? AND trigger_time=? AND  (status is null OR status ='')");
		stmt.setString(1, status);
		stmt.setInt(2, scheduler_id);
		stmt.setLong(3,triggerTime);
	
		stmt.executeUpdate();
		stmt.close();										
	}
	
    /**
     * Update the Response Code in Queue Logs Table
     *  
     * @param scheduler_id, triggerTime(Date.getTime()),repCode
     * @return void
     *
     */ 
    public void updateResponseCode(int scheduler_id, long triggerTime,int repCode) throws Exception{
        // Stores a response code for one run, addressed by task id and trigger time.
        PreparedStatement stmt=connection().prepareStatement("UPDATE scheduler_queuelogs SET response_code=? WHERE scheduler_id=? AND trigger_time=?");
        stmt.setInt(1, repCode);
        stmt.setInt(2, scheduler_id);
        stmt.setLong(3,triggerTime);
    
        stmt.executeUpdate();
        stmt.close();                                       
    }	
	
	/**
	 * Add Starttime and endtime while a task is done in Queue Logs Table
	 *  
	 * @param id,Date,Date
	 * @return void
	 *
	 */	
	public void updateServerStartEnd(int id,long triggerTime,Date start,Date end) throws Exception{
		// timebyserver is set to 1 to mark that the start and end times were written by this call.
		PreparedStatement stmt=connection().prepareStatement("UPDATE scheduler_queuelogs SET start_time=?,end_time=?,timebyserver=? WHERE scheduler_id=? AND trigger_time=?");
		stmt.setTimestamp(1,new Timestamp(start.getTime()));
		stmt.setTimestamp(2,new Timestamp(end.getTime()));
		stmt.setInt(3,1);
		stmt.setInt(4, id);
		stmt.setLong(5, triggerTime);
	
		stmt.executeUpdate();
		stmt.close();										
	}
	
	/**
	 * 
	 * Update the start time and host name
	 *  
	 * @param id,trigger time,date,host name
	 * @return void
	 *
	 */	
	public void updateHostAndStarted(int id,long triggerTime,Date stime,String host_name) throws Exception{
		// Records when and on which host a run started, and leaves end_time as it is.
		PreparedStatement stmt=connection().prepareStatement("UPDATE scheduler_queuelogs SET start_time=?,host=? WHERE scheduler_id=? AND trigger_time=?");
		stmt.setTimestamp(1,new Timestamp(stime.getTime()));
		stmt.setString(2, host_name);
		stmt.setInt(3, id);
		stmt.setLong(4, triggerTime);
	
		stmt.executeUpdate();
		stmt.close();										
	}
	
	public String getHostName() throws Exception{
		// Resolves the local host's name through InetAddress. Other methods here stamp rows with
		// P2PService.getComputerName() instead.
		return InetAddress.getLocalHost().getHostName();
	}
	
	public void updateExecutedCodeQLog(int id,long triggerTime,String code) throws Exception{
		// Stores the code as it was actually run for one queue row, separately from the
		// inject_code that updateQueueLog writes.
		PreparedStatement stmt=connection().prepareStatement("UPDATE scheduler_queuelogs SET executed_code=? WHERE scheduler_id=? and trigger_time=?");
		
		stmt.setString(1, code);
		stmt.setInt(2, id);
		stmt.setLong(3,triggerTime);

		stmt.executeUpdate();
		stmt.close();
	}
	
	
	/**
	 * Inserts or updates the queue logs and their console messages, then adds the audit logs
	 * 
	 * @param list
	 * @param connectionIds
	 * @throws Exception
	 */
	public void updateQueueLog(Collection list,Vector connectionIds) throws Exception{
		
		// Inserts or updates one queue row for each map, keyed by scheduler_id and trigger_time.
		// It then links audit connection ids to the first key it saw.
		StringBuffer fBuff=new StringBuffer();
		
		// Prepared once and rebound on every pass to test whether the row already exists. It is
		// closed only after the loop.
		fBuff.append("SELECT  * from scheduler_queuelogs WHERE scheduler_id=? AND trigger_time=? ");
		PreparedStatement pst=connection().prepareStatement(fBuff.toString());
		
		// insertQ and updateQ list their columns in the same order, with scheduler_id and
		// trigger_time last. One set of parameter bindings therefore fits whichever statement is
		// chosen.
		String insertQ="INSERT INTO scheduler_queuelogs(is_triggered,start_time,end_time,status,log_id,host,log_insertedby,db_insert,db_update,db_delete,inject_code,scheduler_id,trigger_time) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)";
		String updateQ="UPDATE scheduler_queuelogs SET is_triggered=?,start_time=?,end_time=?,status=?,log_id=?,host=?,log_insertedby=?,db_insert=?,db_update=?,db_delete=?,inject_code=? WHERE scheduler_id=? AND trigger_time=?";
		
    	Number sid1=null ,time1=null;
    	
    	for(Iterator iterator=list.iterator();iterator.hasNext();){
    		Map map=(Map)iterator.next();
    		
    		Number sid=(Number)map.get("scheduler_id");
    		Number time=(Number)map.get("trigger_time");
    		
       		//the first scheduler id and trigger time found are kept for auditing
    		if(time1==null && time!=null)time1=time;  
    		// The audit key is taken before the validity check below, so a map that is later
    		// skipped for a zero key can still supply it.
    		if(sid1==null && sid!=null)sid1=sid;    			
    				
       		PreparedStatement pstmt=null;

       		// Maps without a positive scheduler id and a positive trigger time are skipped.
       		if(sid==null || time==null || time.longValue()<=0||sid.intValue()<=0) continue;
       		
       		pst.setInt(1, sid.intValue());
			pst.setLong(2, time.longValue());
			
			// The existence check reads at READ_UNCOMMITTED, so it also sees a row another
			// connection has inserted but not yet committed. The level is then set back to
			// REPEATABLE_READ.
			connection().setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
			ResultSet resultSet= pst.executeQuery();		
				connection().setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);

			String logStatus=(String)map.get("status");
            String code=null;
			
			if(resultSet.next()){
				pstmt=connection().prepareStatement(updateQ);
				
				// When updating, a missing or empty incoming status keeps the stored one, so a
				// partial map cannot erase a status. The stored inject_code is kept the same way
				// for the fallback further down.
				if(resultSet.getString("status")!=null && (logStatus==null||(logStatus!=null&&logStatus.equals(""))))
					logStatus=resultSet.getString("status");
				
                if(resultSet.getString("inject_code")!=null)
                    code=resultSet.getString("inject_code");
			}else{
				pstmt=connection().prepareStatement(insertQ);				
			}		
			
    		resultSet.close();
			
    		// is_triggered defaults to 0 when the map lacks it.
    		Integer is_triggered=map.get("is_triggered")==null?0:((Number)map.get("is_triggered")).intValue();
        	Date stime=(Date)map.get("start_time");
       		Date ftime=(Date)map.get("end_time");
       		// log_id defaults to 0. A value that is not an Integer makes the cast throw, which is
       		// caught and leaves 0, and a null is bound as 0 further down.
       		Integer log_id=0;
       		try{log_id=(Integer)map.get("log_id");}
       		catch(Exception e){}
        			
			pstmt.setInt(1,is_triggered);
			if(stime!=null)
				pstmt.setTimestamp(2,new Timestamp(stime.getTime()));
			else
				pstmt.setTimestamp(2,null);
			
			if(ftime!=null)
				pstmt.setTimestamp(3,new Timestamp(ftime.getTime()));
			else
				pstmt.setTimestamp(3,null);
			
			pstmt.setString(4,logStatus);
			
			if(log_id==null){
				pstmt.setInt(5,0);
			}else{
				pstmt.setInt(5,log_id);
			}
			
			String host=(String)map.get("host");
			if(host!=null){
				pstmt.setString(6, host);
			}else{
				pstmt.setString(6, null);
			}
			
	        String computer=P2PService.getComputerName();
	        
	        if(computer!=null){
	            pstmt.setString(7,computer);
	        }else{
	            pstmt.setString(7, null);
	        }
	        
			// Row counts that are absent are bound as SQL NULL, not as 0.
			Integer db_insert=(Integer)map.get("db_insert");
			
			if(db_insert!=null){
				pstmt.setInt(8, db_insert);
			}else{
				pstmt.setObject(8, null);
			}
			
			Integer db_update=(Integer)map.get("db_update");
			if(db_update!=null){
				pstmt.setInt(9, db_update);
			}else{
				pstmt.setObject(9, null);
			}
			
			Integer db_delete=(Integer)map.get("db_delete");
			if(db_delete!=null){
				pstmt.setInt(10, db_delete);
			}else{
				pstmt.setObject(10, null);
			}
			
			String icode=(String)map.get("inject_code");
			// A missing or empty incoming inject_code falls back to the stored code read above,
			// which is NULL for a new row.
			if(icode!=null&&!icode.equals("")){				
				pstmt.setString(11, icode);
			}else{
				pstmt.setString(11,code);
			}
			
			pstmt.setInt(12, sid.intValue());
			pstmt.setLong(13, time.longValue());
			
			pstmt.executeUpdate();
			pstmt.close();	
			
			String consoleMsg=(String)map.get("console_message");
			// The console output lives in its own table. Any earlier message for this run is
			// deleted and the new one inserted, so each run keeps a single message.
			if(consoleMsg!=null){
				//insert console message
				pstmt=connection().prepareStatement("select scheduler_id from scheduler_queuelogs_cmessage where scheduler_id=? and trigger_time=? ");
	       		pstmt.setInt(1, sid.intValue());
				pstmt.setLong(2, time.longValue());
				
				resultSet=pstmt.executeQuery();
				
				if(resultSet.next()){
					PreparedStatement pstmt1=connection().prepareStatement("DELETE FROM scheduler_queuelogs_cmessage where scheduler_id=? and trigger_time=? ");
					pstmt1.setInt(1, sid.intValue());
					pstmt1.setLong(2, time.longValue());
					pstmt1.executeUpdate();
					pstmt1.close();
				}
				
				resultSet.close();
				pstmt.close();
				
				pstmt=connection().prepareStatement("INSERT INTO scheduler_queuelogs_cmessage(scheduler_id,trigger_time,console_message) VALUES(?,?,?)");
				pstmt.setInt(1, sid.intValue());
				pstmt.setLong(2, time.longValue());
				pstmt.setString(3, consoleMsg);
				pstmt.executeUpdate();
			}
    	}
    	
    	pst.close(); //close only once
    	
		log.debug("scheduelr_id1:"+sid1+" connection_ids:"+connectionIds+" trigger_time1:"+time1);

    	
    	//insert auditing
    	if(sid1!=null &&sid1.intValue()>0 && connectionIds!=null && connectionIds.size()>0 && time1!=null &&time1.longValue()>0){
        	// Runs only when there are connection ids and a positive first key. It writes one
        	// scheduler_auditlog row per connection id, all tied to that first scheduler id and
        	// trigger time, which is how getDataLogHistory later finds the audit rows.
        	PreparedStatement pstmt=connection().prepareStatement("INSERT INTO scheduler_auditlog(scheduler_id,trigger_time,connection_id) VALUES(?,?,?)");
        	for(Iterator it=connectionIds.iterator();it.hasNext();){
            	pstmt.setInt(1, sid1.intValue());
                pstmt.setLong(2, time1.longValue());
                pstmt.setString(3, (String)it.next());
                
                pstmt.executeUpdate();
        	}
        	
    	}
		
	}	
		
	/**
	 * Show database log summary 
	 *@param connectionIds
	 *
	 * @return  Map
	 *
	 */
	public Map getDBLogSummary(String connectionIds)throws Exception{
		// Counts the audit rows of the given connections by action kind. connectionIds is SQL text
		// holding a comma-separated list.
		StringBuffer query=new StringBuffer();
		query.append("select ");
		query.append("  CASE action ");
		query.append("    WHEN 'I' THEN 'db_insert' ");
		query.append("    WHEN 'D' THEN 'db_delete' ");
		query.append("    WHEN 'N' OR 'NU' THEN 'db_update' ");
		query.append("  END   as action_t ");
		query.append(",count(*) as count_t ");
		query.append("from audit_logs.gen_logs ");
		query.append("where connection_id IN("+connectionIds+") ");
		query.append("and action<>'O' ");
		query.append("group by action ");

		log.debug("~~~getDBLogSummary():query:"+query.toString());
		PreparedStatement pstmt=connection().prepareStatement(query.toString());
		
		ResultSet results=pstmt.executeQuery();
		
		HashMap map=new HashMap();
		
		// Keys are db_insert, db_delete or db_update. A row whose action maps to none of them has
		// a NULL key and is skipped.
		while(results.next()){
			String key=results.getString("action_t");
			Integer val=results.getInt("count_t");
			
			if(key!=null && val!=null){
				map.put(key, val);
			}
		}
		results.close();
		pstmt.close();
		return map;
	}
	
	/**
	 * Returns the audit rows of one run, found through the connection ids that updateQueueLog
	 * linked to it in bbsync.scheduler_auditlog.
	 */
	public Vector getDataLogHistory(int schedulerId,long time)throws Exception{
		StringBuffer query=new StringBuffer();
		
		query.append("select ");
		// uid joins database, table and connection id with underscores, so table t in database d
		// on connection 9 gives d_t_9.
		query.append("CONCAT(dbase,'_',tablename,'_',connection_id) as uid, ");
		// cdate and trans_date are stored as text. STR_TO_DATE parses them into cdate1 and
		// trans_date1 using day-month-year formats, so they can be handled as dates.
		query.append("STR_TO_DATE(cdate,'%d-%m-%Y') as cdate1, ");
		query.append("STR_TO_DATE(trans_date,'%d-%m-%Y %H:%i:%s') as trans_date1, ");
		query.append("trans_date,tablename,dbase,cdate,contract,val,sval, ");
		// Action O is reported as N1, and every other code passes through unchanged.
		query.append("case action ");
		query.append("when 'O' then 'N1' ");
		query.append("else action ");
		query.append("end as action_t ");
		
		query.append("from audit_logs.gen_logs ");
		query.append("where connection_id IN (select connection_id from bbsync.scheduler_auditlog where scheduler_id=? and trigger_time=?) ");

		query.append("order by connection_id,dbase,tablename,trans_date,action_t DESC,contract,cdate,val,sval ");
		
		PreparedStatement pstmt=connection().prepareStatement(query.toString());
		pstmt.setInt(1, schedulerId);
		pstmt.setLong(2, time);
		
		Vector items=new Vector();
		ResultSet rs=pstmt.executeQuery();
		
		while(rs.next()){
			items.add(GeneralUtilDB.resultsetToMap(rs));
		}
		
		rs.close();
		pstmt.close();
		return items;
	}
	
	/**
	 * Returns the messages of the Scheduler Log
	 * 
	 * @return String
	 *
	 */
	public String getLogMessages(int id) throws Exception{
		// Returns the messages of one run log, or null. If several rows match, the last one read
		// wins.
		PreparedStatement stmt=connection().prepareStatement("Select messages from scheduler_logs WHERE id=?");
		stmt.setInt(1, id);
		String msg=null;
		
		ResultSet rs=stmt.executeQuery();
		
		while(rs.next()){
			msg=rs.getString("messages");
		}

		rs.close();
		stmt.close();
		
		return msg;
	}
	
	/**
	 * Toggle the Scheduler Active on or Off feature
	 *  
	 * @param id
	 * 
	 * @return active
	 *
	 */
	public int toggleActive(int id) throws Exception{
		// Flips the active flag and then reads the new value back. -1 becomes 0 and any other
		// value becomes -1, so both 0 and 1 switch to -1. Returns 0 when no task has the id.
		PreparedStatement stmt = connection().prepareStatement("update scheduler set active=CASE active WHEN -1 THEN 0 ELSE -1 END where id=?");
		stmt.setInt(1, id);
		
		stmt.executeUpdate();
		stmt.close();
	
		stmt = connection().prepareStatement("Select active from scheduler WHERE id=?");
		stmt.setInt(1, id);
		
		ResultSet rs=stmt.executeQuery();
		int active=0;
	
		if(rs.next()){
			active=rs.getInt("active");
		}
	
		rs.close();
		stmt.close();
	
		return active;									
	}
	
	/**
	 * Saves a task from form values, rewrites its task data, commits its script to SVN and
	 * refreshes the search index. A scheduler_id above 0 updates that row; otherwise a new row is
	 * inserted and its generated id is used.
	 */
	public SVNSchedulerCommitInfo addOrUpdateScheduler(int scheduler_id,Map<String,String> map,String taskuid,String user,String commitMsg) throws Exception{

		Integer schId=null;
		
		boolean isUpdate=false;
		PreparedStatement stmt=null;
		
		if(scheduler_id>0){
			isUpdate=true;
			stmt=connection().prepareStatement("UPDATE scheduler SET name=?,exp_second=?,exp_minute=?,exp_hour=?,exp_day=?,exp_week=?,exp_month=?,timezone=?,taskuid=?,folder_id=?,calling_another_script=?,owner_tag_id=? WHERE id=?");
		}else{
			// The insert has one more column than the update: parameter 13 is alert_type here but
			// the row id in the update.
			stmt=connection().prepareStatement("INSERT INTO scheduler(name,exp_second,exp_minute,exp_hour,exp_day,exp_week,exp_month,timezone,taskuid,folder_id,calling_another_script,owner_tag_id,alert_type) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)",Statement.RETURN_GENERATED_KEYS);
		}
		
		stmt.setString(1,map.get("name"));
		stmt.setString(2,map.get("exp_second"));
		stmt.setString(3,map.get("exp_minute"));
		stmt.setString(4,map.get("exp_hour"));
		stmt.setString(5,map.get("exp_day"));
		stmt.setString(6,map.get("exp_week"));
		stmt.setString(7,map.get("exp_month"));
		stmt.setString(8,map.get("timezone"));
		stmt.setString(9,taskuid);
		
		int folderId=0;
		// A missing or non-numeric folder_id or calling_another_script becomes 0, and owner_tag_id
		// is handled the same way below.
		try{folderId=Integer.parseInt(map.get("folder_id"));}catch(Exception en){}
		stmt.setInt(10,folderId);
		
		int callingAnotherScript=0;
		try{callingAnotherScript=Integer.parseInt(map.get("calling_another_script"));}catch(Exception en){}
		stmt.setInt(11,callingAnotherScript);
		
		if(map.get("owner_tag_id")!=null){
			try{
				stmt.setInt(12, Integer.parseInt(map.get("owner_tag_id")));
			}catch(Exception e){
				stmt.setInt(12,0);
			}
		}else{
			stmt.setInt(12,0);
		}
		
		if(isUpdate){
			stmt.setInt(13, scheduler_id);
			stmt.executeUpdate();
			
			// On update, all task data is deleted here and written again below, so a field missing
			// from the form is dropped.
			PreparedStatement pst = connection().prepareStatement("DELETE FROM scheduler_taskdata WHERE scheduler_id=?");
			pst.setInt(1,scheduler_id);
			pst.executeUpdate();
			pst.close();
				
			schId=scheduler_id;
		}else{
			//alert_type
			stmt.setString(13,"email");
			
			stmt.executeUpdate();
		}

	    if(!isUpdate){
	        // On insert, the new id comes from the generated keys. If none is returned, schId
	        // stays null and no task data is written.
	        ResultSet rs=stmt.getGeneratedKeys();
		    if(rs.next()){
	        	schId=rs.getInt(1);
		    }
	    }
			
		String rscripttxt=null;

		if(schId!=null){ // task data is inserted here..
			
			ScheduledTaskFactory taskFactory=new ScheduledTaskFactory();
			// The task type for this group decides which form fields are stored. Map keys that are
			// not its form fields are ignored, and null or empty values are not stored.
			ScheduledTask task=taskFactory.getTask(taskuid);

			PreparedStatement pst = connection().prepareStatement("INSERT INTO scheduler_taskdata(field_shortname,val,scheduler_id) VALUES(?,?,?)");
			for(ScheduledTaskField field:task.listFormFields()){			
				if(map.get(field.getShortname())!=null && !"".equals(map.get(field.getShortname())) ){
					
					pst.setString(1,field.getShortname());
					pst.setString(2, map.get(field.getShortname()));
					pst.setInt(3, schId);
					pst.executeUpdate();

					//rscript data for svn sync
					if( field.getShortname().equalsIgnoreCase("rscript") ){
						rscripttxt=map.get(field.getShortname());
					}
				}
			}		
		}

		//using rscript as first,then plugin_txt
		String scriptToSync=rscripttxt;
		// An rscript value takes priority. plugin_txt is used only when no rscript value was
		// stored, and it is read straight from the map whether or not it is a form field.
		if(rscripttxt==null && map.get("plugin_txt")!=null){
			scriptToSync=map.get("plugin_txt");
		}		
		
		SVNSchedulerCommitInfo info=new SVNSchedulerCommitInfo();
		// Revision -1 means nothing was committed, either because there was no script or because
		// the sync failed.
		info.setRevision(-1);
		
		//upload script to svn
		try{
			if(scriptToSync!=null){
    			String svnuser=Config.getString("svn_user");
    			String svnpwd=Config.getString("svn_pwd");
    			
    			// The config credentials are the default. A mapping for the wiki user that has
    			// both a name and a password replaces them.
    			Map mapUsr=getSVNUser4WikiUser(user);	
    			
    			if(mapUsr!=null && mapUsr.get("svn_username")!=null && mapUsr.get("svn_password")!=null){
    				svnuser=(String)mapUsr.get("svn_username");
    				svnpwd=(String)mapUsr.get("svn_password");
    			}

    			SVNSync svnSync=new SVNSync(svnuser,svnpwd);
    			long rev=svnSync.syncScript(schId,scriptToSync,commitMsg);
    			info.setRevision(rev);
    			
    			// The committing SVN user is tagged on the task as usr- plus the trimmed,
    			// lower-case name, so ' Dev ' gives usr-dev. updateLast2UsersTag then prunes older
    			// user tags.
    			int tid=addIfTagNotExist("usr-"+svnuser.trim().toLowerCase());
    			updateLast2UsersTag( schId, tid );
			}
		}catch(Exception e){
			// SVN and tagging failures are only logged, so the database save above stands. The
			// caller sees -1, or the revision if the failure came after the commit.
			log.error("Error on SVN sync: ERR:"+e.getMessage());
		}
		
		try{
			TickerIndexRecord idxRec=new TickerIndexRecord();
			idxRec.setTablename(LuceneCrawler.INDEX_SCHEDULER);
		                			
			// Indexing runs only when a token collector exists for the scheduler index. Failures
			// are logged and do not fail the save.
			if(TokenCollectorFactory.getTokenCollector(idxRec)!=null){
				LuceneCrawler luceneCrawler = new LuceneCrawler(LuceneCrawler.INDEX_SCHEDULER);
				luceneCrawler.index(schId+"");
			}
		}catch(Exception e){
			log.error("Error while indexing MSG:"+e.getMessage());
		}
		
		info.setScheduler_id(schId);
		return info;
	}	
	
	/**
	 * Always returns true; a failing update throws instead.
	 */
	public boolean updateAlertType(String alertType,int scheduler_id) throws Exception{
		  PreparedStatement stmt=connection().prepareStatement("UPDATE scheduler SET alert_type=? WHERE id=?");

		  stmt.setString(1,alertType);			
		  stmt.setInt(2, scheduler_id);
		  
		  stmt.executeUpdate();
		  stmt.close();
		  
		  return true;
	}
	
	  /**
	   * Re-indexes every task id, trashed ones included. A failure on one id is logged and the
	   * loop moves on to the next.
	   */
	  public void indexAllSchedulerTasks() throws Exception{
		    PreparedStatement stmt=connection().prepareStatement("Select id from scheduler");
		    ResultSet rs=stmt.executeQuery();
		    
		    while(rs.next()){
		      int id=rs.getInt("id");
              
	                try{
	                    TickerIndexRecord tickerIndexRecord=new TickerIndexRecord();
	                    tickerIndexRecord.setTablename(LuceneCrawler.INDEX_SCHEDULER);
	                
	                    if(TokenCollectorFactory.getTokenCollector(tickerIndexRecord)!=null){
	                        LuceneCrawler lc=new LuceneCrawler(LuceneCrawler.INDEX_SCHEDULER);
	                        lc.index(id+"");
	                    }
	                }catch(Exception e){
	                    log.error("Error while indexing MSG:"+e.getMessage());
	                }          
		    }
		    rs.close();
		    stmt.close();    	
		  }
	
	/**
	 * Returns queue rows of the given tasks that were triggered and ended with success or warning
	 * at or after start. ids is a comma-separated SQL list, and start is formatted in the JVM's
	 * default time zone.
	 */
	public List listDependencyList(String ids ,Date start) throws Exception{
		SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		String sql="select * from scheduler_queuelogs WHERE scheduler_id IN("+ids+") AND end_time>='"+df.format(start)+"' AND is_triggered=1 AND (status='success' OR status='warning') ";
		PreparedStatement stmt=connection().prepareStatement(sql);
		ResultSet results=stmt.executeQuery();
		
	    List resultList= new Vector();
	
		while(results.next()) {
		    resultList.add(GeneralUtilDB.resultsetToMap(results));
		}	 
		results.close();
		stmt.close();
		
	   	return resultList;	
	}
	
    //Peers related
    public Vector getPeersList()throws Exception{
        // Returns the names of all known peers.
        PreparedStatement stmt = connection().prepareStatement("select peername from peerslist");
        ResultSet rSet=stmt.executeQuery();
        
        Vector v=new Vector();
        
        while(rSet.next()){
            v.add(rSet.getString("peername"));
        }
        rSet.close();
        stmt.close();
        
        return v;
    }
	
	/**
	 * Runs the given SQL and returns column 1 of each row as text. The queries built by the
	 * getTop20 methods produce exactly one such column.
	 */
	public List getSingleColData(String query) throws Exception{
        PreparedStatement stmt = connection().prepareStatement(query);
        ResultSet rSet=stmt.executeQuery();
        ArrayList v=new ArrayList();
        
        while(rSet.next()){
            v.add(rSet.getString(1));
        }
        
        rSet.close();
        stmt.close();
        
        return v;		
	}

    //peer data
    public Vector getPeersData() throws Exception{
        
        // Returns full peer rows, most recently online first.
        PreparedStatement stmt = connection().prepareStatement("select * from peerslist ORDER BY last_online DESC");
        ResultSet rSet=stmt.executeQuery();
        Vector v=new Vector();
        
        while(rSet.next()) v.add(GeneralUtilDB.resultsetToMap(rSet));
        
        rSet.close();
        stmt.close();
        
        return v;
    }
   
    
    /**
     * Returns the peer's friendly name, or null when the peer is unknown.
     */
    public String getPeerFriendlyName(String peername) throws Exception{
        PreparedStatement stmt = connection().prepareStatement("select friendlyname from peerslist WHERE peername=?");
        stmt.setString(1,peername);
        ResultSet rSet=stmt.executeQuery();
        String name=null;
       
        if(rSet.next()) name=rSet.getString("friendlyname");
        
        rSet.close();
        stmt.close();
        
        return name;
    }    

    //Update Peers list
    public void updatePeersLastOnline(String computer_name,long time) throws Exception{
        
        // Stores the given number as the peer's last_online, which getPeersData sorts on.
        PreparedStatement stmt = connection().prepareStatement("UPDATE peerslist set last_online=? WHERE peername=?");
        stmt.setLong(1,time);
        stmt.setString(2,computer_name);
        stmt.executeUpdate();
        stmt.close();
    }   
       
    public void updatePeersNotes(String computer_name,String notes,String friendlyname,String contactmail) throws Exception{
        
        PreparedStatement stmt = connection().prepareStatement("UPDATE peerslist set notes=?, friendlyname=?,contact_mail=? WHERE peername=?");
        stmt.setString(1,notes);
        stmt.setString(2,friendlyname);
        stmt.setString(3,contactmail);
        stmt.setString(4,computer_name);
        
        stmt.executeUpdate();
        stmt.close();
    }
    
    //toggle
    public void updatePeersToggle(String computer_name,int toggle,String user) throws Exception{
        
        // Sets the peer's active flag, where -1 is the off state that getAssoAvailablePeers
        // filters out.
        PreparedStatement stmt = connection().prepareStatement("UPDATE peerslist set active=? WHERE peername=?");
        
        stmt.setInt(1,toggle);
        stmt.setString(2,computer_name);
        
        stmt.executeUpdate();
        stmt.close();
        
        // The history records 0 for switching off (-1) and 1 for any other value, with no group,
        // because this is a peer-wide change.
        int action=1; //insert
        if(toggle==-1)  action=0; //remove        
        
        trackPeerAssoHistory(null,computer_name, action,user);
    }    
    
    //update peer list
    public void updatePeersList(String computer_name) throws Exception{
        // Registers a peer name the first time it is seen, and leaves existing names as they are.
        PreparedStatement stmt = connection().prepareStatement("select peername from peerslist where peername=?");
        stmt.setString(1,computer_name);
        
        ResultSet rSet=stmt.executeQuery();
        
        if(!rSet.next()){
            PreparedStatement insertStmt = connection().prepareStatement("Insert into peerslist(peername) values(?)");
            
            insertStmt.setString(1,computer_name);            
            insertStmt.executeUpdate();
            insertStmt.close();
            
            System.out.println("++++++++++++++++++++++++++++++++++++++++++SchedulerDBSQL.updatePeersList() called");
        }
        rSet.close();
        stmt.close();
    }
    
    /**
     * 
     * Get the Association peers
     *  
     * @param taskuid
     * 
     * @return Vector list
     *
     */
    public Vector getAssociatedPeers(String taskuid) throws Exception{
        // Returns the peer names linked to a group, whether they are switched on or not.
        PreparedStatement stmt = connection().prepareStatement("Select peername FROM scheduler_taskpeers where taskuid=?");
        stmt.setString(1,taskuid);
        
        ResultSet rs= stmt.executeQuery();
        Vector vector=new Vector();
        
        while(rs.next()){
            vector.add(rs.getString("peername"));
        }
        
        rs.close();
        stmt.close();
        
        return vector;                      
    }
    
    /**
     * 
     * Get the Association peers
     * active ==-1 is toggle off status
     * 
     *  
     * @param taskuid
     * 
     * @return Vector
     *
     */
    public Vector getAssoAvailablePeers(String taskuid) throws Exception{
        // Like getAssociatedPeers, but leaves out peers switched off with active -1.
        PreparedStatement stmt = connection().prepareStatement(
        "Select peername FROM scheduler_taskpeers where taskuid=? "+
        "AND peername not IN (select peername from peerslist where active=-1) ");
        
        stmt.setString(1,taskuid);
        
        ResultSet rs= stmt.executeQuery();
        Vector vector=new Vector();
        
        while(rs.next()){
            vector.add(rs.getString("peername"));
        }
        
        rs.close();
        stmt.close();
        
        return vector;                      
    }
    /**
     * Replaces the group's peer links with the given list: all old links are deleted, then one row
     * per name is inserted, so a name repeated in the list gives repeated rows. No history row is
     * written here.
     */
    public void setAssociatedPeers(String taskuid, Vector peerslist) throws Exception{
        
        //first remove the peers
        PreparedStatement stmt = connection().prepareStatement("delete FROM scheduler_taskpeers where taskuid=?");
        stmt.setString(1,taskuid);
        
        stmt.executeUpdate();
        
        stmt = connection().prepareStatement("INSERT INTO scheduler_taskpeers(peername,taskuid) VALUES(?,?)");
        
        for(String peername:(Vector<String>)peerslist){
            stmt.setString(1,peername);
            stmt.setString(2,taskuid);
        
            stmt.executeUpdate();
        }
        
        stmt.close();
    }
    
    /**
     * Returns the last 50 link changes of one peer, newest first, with the group name and the
     * peer's friendly name joined in.
     */
    public List getLast50PeerActHistory(String peername) throws Exception{
         StringBuffer sql=new StringBuffer();
         
        sql.append("select a.username,a.taskuid,a.peername,a.action,a.action_datetime ,b.name,c.friendlyname ");
        sql.append("from scheduler_peers_actionhistory as a ");
        sql.append("left join scheduler_group as b on a.taskuid=b.taskuid ");
        sql.append("left join peerslist as c on a.peername = c.peername ");
        sql.append("where a.peername=? ");
        sql.append("order by action_datetime desc limit 50 ");
        
        PreparedStatement stmt=connection().prepareStatement(sql.toString());
        
        stmt.setString(1,peername);
        
        ResultSet results=stmt.executeQuery();
        
        ArrayList arrayList=new ArrayList();
        
        while(results.next()){
            arrayList.add(GeneralUtilDB.resultsetToMap(results));
        }
        
        results.close();
        stmt.close();
        
        return arrayList;
    }

    /**
     * Same as getLast50PeerActHistory, filtered by group instead of peer.
     */
    public List getLast50TaskActHistory(String taskuid) throws Exception{
        StringBuffer sql=new StringBuffer();
        
       sql.append("select a.username,a.taskuid,a.peername,a.action,a.action_datetime ,b.name,c.friendlyname ");
       sql.append("from scheduler_peers_actionhistory as a ");
       sql.append("left join scheduler_group as b on a.taskuid=b.taskuid ");
       sql.append("left join peerslist as c on a.peername = c.peername ");
       sql.append("where a.taskuid=? ");
       sql.append("order by action_datetime desc limit 50 ");
       
       PreparedStatement stmt=connection().prepareStatement(sql.toString());
       
       stmt.setString(1,taskuid);
       
       ResultSet results=stmt.executeQuery();
       
       ArrayList arrayList=new ArrayList();
       
       while(results.next()){
           arrayList.add(GeneralUtilDB.resultsetToMap(results));
       }
       
       results.close();
       stmt.close();
       
       return arrayList;
    }    
    
    
    /**
     * Appends one history row stamped with the current time. Action 1 means added or switched on,
     * 0 means removed or switched off, and taskuid is null for peer-wide toggles.
     */
    private void trackPeerAssoHistory(String taskuid,String peername, int action,String user) throws Exception{
        PreparedStatement stmt = connection().prepareStatement("INSERT INTO scheduler_peers_actionhistory(taskuid,peername,action,action_datetime,username) VALUES(?,?,?,?,?)  ");
        stmt.setString(1,taskuid);
        stmt.setString(2, peername);
        stmt.setInt(3,action);
        stmt.setTimestamp(4,new Timestamp(new Date().getTime()));
        stmt.setString(5,user);
        
        stmt.executeUpdate();
    }
    
    public void addPeerTaskuid(String taskuid,String peername,String user) throws Exception{
        // Inserts the link only when the same group and peer pair is not already present, using a
        // one-row SELECT guarded by NOT EXISTS. The history row is written either way.
        PreparedStatement stmt = connection().prepareStatement(
        "INSERT INTO scheduler_taskpeers(taskuid, peername) SELECT * FROM (SELECT ?,?) AS table_tmp WHERE NOT EXISTS ( "+
        "SELECT taskuid, peername FROM scheduler_taskpeers WHERE taskuid = ? and peername = ? ) LIMIT 1 ");
        
        stmt.setString(1,taskuid);
        stmt.setString(2,peername);
        stmt.setString(3,taskuid);
        stmt.setString(4,peername);
        
        stmt.executeUpdate();
        stmt.close();
        
        trackPeerAssoHistory(taskuid,peername, 1,user);
    }   
    
    /**
     * Removes one group-peer link and records action 0 in the history.
     */
    public void deletePeerTaskuid(String taskuid,String peername,String user) throws Exception{
        PreparedStatement stmt = connection().prepareStatement("DELETE FROM scheduler_taskpeers WHERE taskuid = ? AND peername=? ");
        stmt.setString(1,taskuid);
        stmt.setString(2,peername);
        
        stmt.executeUpdate();
        stmt.close();
        
        trackPeerAssoHistory(taskuid,peername, 0,user);
    }    
    
    public Vector getAllPeerAssociation() throws Exception{
        PreparedStatement stmt = connection().prepareStatement("Select * FROM scheduler_taskpeers ");
        
        ResultSet rs= stmt.executeQuery();
        Vector vector=new Vector();
        
        while(rs.next()){
            vector.add(GeneralUtilDB.resultsetToMap(rs));
        }
        
        rs.close();
        stmt.close();
        
        return vector;                
    }
    
    /**
     * Returns the last successful queue log of the scheduler
     * @param schedulerId
     * @return Map
     * @throws Exception
     */
    public Map getLastSuccessfulQLog(int schedulerId) throws Exception{
        // Finds the task's latest successful run that has both times set. The inner query takes
        // the newest trigger_datetime among those rows, and the join brings back the full row. If
        // several rows share that datetime, the last one read is returned; null when there is
        // none.
        StringBuffer sql=new StringBuffer();
        sql.append("select a.* from ( ");
        sql.append("\tselect scheduler_id,max(trigger_datetime) as trigger_datetime ");
        sql.append("\tfrom scheduler_queuelogs ");
        sql.append("\tWHERE status='success' AND start_time IS NOT NULL AND  end_time IS NOT NULL AND scheduler_id ="+schedulerId);
        sql.append("\tgroup by scheduler_id ");
        sql.append(") as b ");
        sql.append("left outer join scheduler_queuelogs as a on  a.trigger_datetime=b.trigger_datetime and a.scheduler_id=b.scheduler_id; ");
        
        connection().setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
        PreparedStatement stmt=connection().prepareStatement(sql.toString(),ResultSet.CONCUR_READ_ONLY);
        ResultSet rs=stmt.executeQuery();
        connection().setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
        
        Map mp=null;
        while(rs.next()){
            mp=GeneralUtilDB.resultsetToMap(rs);
        }
        
        rs.close();
        stmt.close();
        
        return mp;
    }
    
    /**
     * Returns the last successful queue logs of the given schedulers
     * @param schedulerIds
     * @return Vector
     * @throws Exception
     */
    public Vector getLastSuccessfulQLogs(Vector schedulerIds) throws Exception{
        // Same lookup for many tasks, one map per task. Ids 3 and 8 give 3,8. An empty vector
        // leaves ids null, so the query reads IN (null) and returns nothing.
        String ids=null;
        for(Object id:schedulerIds){
            ids=ids==null?id+"":ids+","+id;
        }
        
        String sql="select a.* from (select  scheduler_id,max(trigger_datetime) as trigger_datetime  from scheduler_queuelogs\tWHERE status='success' AND start_time IS NOT NULL AND  end_time IS NOT NULL AND scheduler_id in ("+ids+") ";
        sql=sql+"group by scheduler_id ) as b left outer join scheduler_queuelogs as a on  a.trigger_datetime=b.trigger_datetime and a.scheduler_id=b.scheduler_id";
        
        Statement stmt=connection().createStatement();
        ResultSet rs=stmt.executeQuery(sql);
        Vector vector=new Vector();
        
        while(rs.next()){
            vector.add(GeneralUtilDB.resultsetToMap(rs));
        }
        
        rs.close();
        stmt.close();
        
        return vector;
    }
    
    public int addRScript(String name,String script,int restart) throws Exception{
        // Stores an R script and returns its generated id, or 0.
        PreparedStatement stmt=connection().prepareStatement("INSERT INTO r_script(name,script,restart) VALUES(?,?,?)",Statement.RETURN_GENERATED_KEYS);
        stmt.setString(1,name);
        stmt.setString(2,script);
        stmt.setInt(3,restart);
        
        stmt.executeUpdate();
        
        ResultSet rs=stmt.getGeneratedKeys();
        int id=0;
        if(rs.next()){
            id=rs.getInt(1);
        }
        
        rs.close();
        stmt.close();
        
        return id;
    }
    
    public Map getRScript(int id) throws Exception{
        // Returns one R script's name, text and restart flag, or null.
        PreparedStatement stmt=connection().prepareStatement("Select name,script,restart FROM r_script where id=?");
        stmt.setInt(1,id);
        
        ResultSet rs=stmt.executeQuery();
        Map mp=null;
        if(rs.next()){
            mp=GeneralUtilDB.resultsetToMap(rs);
        }
        
        rs.close();
        stmt.close();
        
        return mp;
    }
    
    public void addRScriptLog(int scriptId,String peer,String status,Date start,Date end,String message) throws Exception{
        // Logs one run of an R script on a peer. start and end must not be null.
        PreparedStatement stmt=connection().prepareStatement("INSERT INTO r_script_logs(script_id,peer,status,start_time,end_time,message) VALUES(?,?,?,?,?,?)");
        stmt.setInt(1,scriptId);
        stmt.setString(2,peer);
        stmt.setString(3,status);
        stmt.setTimestamp(4,new Timestamp(start.getTime()));
        stmt.setTimestamp(5,new Timestamp(end.getTime()));
        stmt.setString(6,message);
        
        stmt.executeUpdate();
        stmt.close();
    }
    
    /**
     * Returns the logs of the last 5 R scripts
     * @return Vector
     * @throws Exception
     */
    public Vector rScriptLast5Logs() throws Exception{
        // Returns all logs of the five newest scripts by id, highest script id first. The derived
        // table works around MariaDB not accepting LIMIT inside IN.
        StringBuffer sql=new StringBuffer();
        sql.append("select a.*,b.name from r_script_logs as a left join r_script as b on a.script_id=b.id ");
        sql.append("where a.script_id in (select id from (select id from r_script order by id desc limit 5) temp_table) order by a.script_id desc ");
        
        PreparedStatement stmt=connection().prepareStatement(sql.toString());
        ResultSet rs=stmt.executeQuery();
        Vector vector=new Vector();
        
        while(rs.next()){
            vector.add(GeneralUtilDB.resultsetToMap(rs));
        }
        
        rs.close();
        stmt.close();
        
        return vector;
    }
    
    //display order follows the order of the given taskuids
    public void setGroupOrder(Vector taskuids) throws Exception{
        // Each group's position in the vector becomes its disp_order, counting from 0. A taskuid
        // with no group row changes nothing.
        PreparedStatement stmt=connection().prepareStatement("UPDATE scheduler_group SET disp_order=? WHERE taskuid=?");
        
        int order=0;
        for(Iterator it=taskuids.iterator();it.hasNext();){
            stmt.setInt(1,order++);
            stmt.setString(2,(String)it.next());
            
            stmt.executeUpdate();
        }
    }
    
    public Vector getGroupOrder() throws Exception{
        // Returns group ids in display order, as set by setGroupOrder.
        PreparedStatement stmt=connection().prepareStatement("select taskuid FROM scheduler_group ORDER by disp_order");
        ResultSet rs=stmt.executeQuery();
        Vector vector=new Vector();
        
        while(rs.next()){
            vector.add(rs.getString("taskuid"));
        }
        
        rs.close();
        stmt.close();
        
        return vector;
    }
    
    public Vector getAllGroups() throws Exception{
        PreparedStatement stmt=connection().prepareStatement("select * FROM scheduler_group ORDER by disp_order");
        ResultSet rs=stmt.executeQuery();
        Vector vector=new Vector();
        
        while(rs.next()){
            vector.add(GeneralUtilDB.resultsetToMap(rs));
        }
        
        rs.close();
        stmt.close();
        
        return vector;
    }
    
    public Vector getActiveGroups() throws Exception{
        // Returns the groups that are not switched off, where -1 means off, in display order.
        PreparedStatement stmt=connection().prepareStatement("select * FROM scheduler_group WHERE active<>-1 ORDER by disp_order ");
        ResultSet rs=stmt.executeQuery();
        Vector vector=new Vector();
        
        while(rs.next()){
            vector.add(GeneralUtilDB.resultsetToMap(rs));
        }
        
        rs.close();
        stmt.close();
        
        return vector;
    }
    
    public Vector getGroups(String enginetype) throws Exception{
        // Returns the groups of one engine type in display order.
        PreparedStatement stmt=connection().prepareStatement("select * FROM scheduler_group WHERE enginetype=? ORDER by disp_order ");
        stmt.setString(1,enginetype);
        
        ResultSet rs=stmt.executeQuery();
        Vector vector=new Vector();
        
        while(rs.next()){
            vector.add(GeneralUtilDB.resultsetToMap(rs));
        }
        
        rs.close();
        stmt.close();
        
        return vector;
    }
    
    public void addSchedulerExeLogs(int scheduler_id,long trigger_time,Date trans_datetime,String message,int repcode) throws Exception{
        // Adds one execution-plan step for a run, stamped with this computer's name.
        PreparedStatement stmt=connection().prepareStatement("INSERT INTO scheduler_exeplanlogs(scheduler_id,trigger_time,trans_datetime,machine,message,repcode) VALUES(?,?,?,?,?,?)");
        stmt.setInt(1,scheduler_id);
        stmt.setLong(2,trigger_time);
        stmt.setTimestamp(3,new Timestamp(trans_datetime.getTime()));
        stmt.setString(4,P2PService.getComputerName());
        stmt.setString(5,message);
        stmt.setInt(6,repcode);
        
        stmt.executeUpdate();
        stmt.close();
    }
    
    /**
     * True when the run already has a step with this response code.
     */
    public boolean execLogsRepcodeExist(int scheduler_id,long trigger_time,int repcode) throws Exception{
        boolean exist=false;
        
        PreparedStatement stmt=connection().prepareStatement("select * FROM scheduler_exeplanlogs WHERE scheduler_id=? AND trigger_time=? and repcode=?");
        stmt.setInt(1,scheduler_id);
        stmt.setLong(2,trigger_time);
        stmt.setInt(3,repcode);
        
        ResultSet rs=stmt.executeQuery();
        while(rs.next()){
            exist=true;
        }
        
        rs.close();
        stmt.close();
        
        return exist;
    }
    
    public Vector getSchedulerExeLogs(int scheduler_id,long trigger_time) throws Exception{
        PreparedStatement stmt=connection().prepareStatement("select trans_datetime, machine, message, repcode FROM scheduler_exeplanlogs WHERE scheduler_id=? AND trigger_time=? ORDER by id");
        stmt.setInt(1,scheduler_id);
        stmt.setLong(2,trigger_time);
        
        ResultSet rs=stmt.executeQuery();
        Vector vector=new Vector();
        
        while(rs.next()){
            Map mp=GeneralUtilDB.resultsetToMap(rs);
            Timestamp transDatetime=(Timestamp)mp.get("trans_datetime");
            // trans_datetime1 is the step time formatted as dd-MMM HH:mm:ss in the default locale
            // and zone. trans_datetime must not be null here.
            mp.put("trans_datetime1",new SimpleDateFormat("dd-MMM HH:mm:ss").format(transDatetime));
            vector.add(mp);
        }
        
        rs.close();
        stmt.close();
        
        return vector;
    }
    
    public Vector getTriggerData(int scheduler_id) throws Exception{
        // Returns all trigger rows of one task.
        PreparedStatement stmt=connection().prepareStatement("select * FROM scheduler_trigger where scheduler_id=?");
        stmt.setInt(1,scheduler_id);
        
        ResultSet rs=stmt.executeQuery();
        Vector vector=new Vector();
        
        while(rs.next()){
            vector.add(GeneralUtilDB.resultsetToMap(rs));
        }
        
        rs.close();
        stmt.close();
        
        return vector;
    }
    
    public Map getOneRowTriggerData(long id) throws Exception{
        PreparedStatement stmt=connection().prepareStatement("select * FROM scheduler_trigger where id=?");
        stmt.setLong(1,id);
        
        ResultSet rs=stmt.executeQuery();
        // Starts as an empty map, so an unknown id returns empty rather than null.
        Map mp=new HashMap();
        if(rs.next()){
            mp=GeneralUtilDB.resultsetToMap(rs);
        }
        
        rs.close();
        stmt.close();
        
        return mp;
    }
    
    public void setTriggerData(int scheduler_id,SchedulerTrigger[] triggers) throws Exception{
        // Replaces all triggers of a task: old rows are deleted, then each array element is
        // inserted in order. An empty array leaves the task with no triggers.
        PreparedStatement stmt=connection().prepareStatement("DELETE FROM scheduler_trigger where scheduler_id=?");
        stmt.setInt(1,scheduler_id);
        stmt.executeUpdate();
        stmt.close();
        
        stmt=connection().prepareStatement("INSERT INTO scheduler_trigger(scheduler_id, exp_second,exp_minute,exp_hour,exp_week,exp_day,exp_month,inject_code) VALUES(?,?,?,?,?,?,?,?)");
        for(int i=0;i<triggers.length;i++){
            stmt.setInt(1,scheduler_id);
            stmt.setString(2,triggers[i].getExp_second());
            stmt.setString(3,triggers[i].getExp_minute());
            stmt.setString(4,triggers[i].getExp_hour());
            stmt.setString(5,triggers[i].getExp_week());
            stmt.setString(6,triggers[i].getExp_day());
            stmt.setString(7,triggers[i].getExp_month());
            stmt.setString(8,triggers[i].getInject_code());
            
            stmt.executeUpdate();
        }
        stmt.close();
    }
    
    public void addPeerThreadStatus(String peername,String queuename,String taskuid,int allowed_threads,int scheduler_id) throws Exception{
        // Each row stands for one thread a peer uses in a queue for a group. getAvailablePeers
        // counts these rows against allowed_threads.
        PreparedStatement stmt=connection().prepareStatement("INSERT into  peer_queuethreads(peername,queuename,taskuid,allowed_threads,scheduler_id) values(?,?,?,?,?)");
        stmt.setString(1,peername);
        stmt.setString(2,queuename);
        stmt.setString(3,taskuid);
        stmt.setInt(4,allowed_threads);
        stmt.setInt(5,scheduler_id);
        
        stmt.executeUpdate();
        stmt.close();
    }
    
    public void removePeerThreadStatus(String peername,int scheduler_id) throws Exception{
        // Removes one peer's thread rows for a single task; removeAllPeerThreadStatus clears every
        // row of the peer.
        PreparedStatement stmt=connection().prepareStatement("DELETE FROM peer_queuethreads WHERE peername=? AND scheduler_id=?");
        stmt.setString(1,peername);
        stmt.setInt(2,scheduler_id);
        
        stmt.executeUpdate();
        stmt.close();
    }
    
    public void removeAllPeerThreadStatus(String peername) throws Exception{
        PreparedStatement stmt=connection().prepareStatement("DELETE FROM peer_queuethreads WHERE peername=?");
        stmt.setString(1,peername);
        
        stmt.executeUpdate();
        stmt.close();
    }
    
    /**
     * Returns the given peers which have not used up the allowed threads of the queues of the task group
     * @param peers comma separated peer names
     * @param taskuid
     * @return Vector
     * @throws Exception
     */
    public Vector getAvailablePeers(String peers,String taskuid) throws Exception{
        // A listed peer is excluded when, across the queues this group uses, its row count is at
        // least the allowed_threads of one of its rows. Allowed 2 with 2 rows excludes it, while 1
        // row keeps it. A peer with no rows in those queues stays available. peers is a quoted
        // comma-separated list, and taskuid is inserted as SQL text.
        StringBuilder sql=new StringBuilder();
        sql.append("");
        sql.append("select peername from peerslist ");
        sql.append("WHERE peername IN ("+peers+") ");
        sql.append("AND peername NOT IN ( ");
        sql.append("  select distinct(peername)  from peer_queuethreads as a ");
        sql.append("  where queuename IN (select distinct queuename from  peer_queuethreads WHERE taskuid="+taskuid+") AND peername IN ("+peers+") AND ");
        sql.append("  a.allowed_threads <= (select count(*) from peer_queuethreads as b where queuename IN (select distinct queuename from  peer_queuethreads WHERE taskuid="+taskuid+") AND b.peername=a.peername) ");
        sql.append(") ");
        
        PreparedStatement stmt=connection().prepareStatement(sql.toString());
        ResultSet rs=stmt.executeQuery();
        Vector vector=new Vector();
        
        while(rs.next()){
            vector.add(rs.getString("peername"));
        }
        
        rs.close();
        stmt.close();
        
        return vector;
    }
    
    /**
     * will find the max duration between start_time and end_time of the last 50 successful executions and return milliseconds or 0
     * @param int schedulerid
     * @return long
     */
    public long getTimeoutCriteriaInMs(int schedulerid) throws Exception{
        // Longest run time in milliseconds among the task's 50 most recent successful runs by
        // start time. A run from 10:00:00 to 10:00:30 counts as 30000. Returns 0 when there are
        // none, since getLong reads SQL NULL as 0.
        PreparedStatement stmt = connection().prepareStatement(
        "select max(cast((UNIX_TIMESTAMP(end_time)*1000 - UNIX_TIMESTAMP(start_time)*1000) as int)) as maxlast_50 "+
        "from scheduler_queuelogs "+
        "where id in (select * from (select id from  scheduler_queuelogs where scheduler_id=? and status='success' order by start_time desc limit 50) temp_table)" );
        
        stmt.setInt(1,schedulerid);
        
        ResultSet rs=stmt.executeQuery();
        long maxlast_50=0;
        
        if(rs.next()){
            maxlast_50=rs.getLong(1);
        }
            
        return maxlast_50;
    }
    
    /**
     * getMaxDurationInLast50Exec(int schedulerid)
     * @param int
     * @return
     * @throws Exception
     */
    public long getMaxDurationInLast50Exec(int schedulerid) throws Exception{
        // Same measure as getTimeoutCriteriaInMs but doubled, and retried when the server reports
        // a deadlock.
        boolean retry=true;

        long maxlast_50 = 0;
        PreparedStatement pstmt;
        int errCount=0;
        // Makes at most five attempts, waiting 50 ms after each deadlock. Other SQL errors are
        // rethrown at once. If the fifth attempt also deadlocks, the loop ends and 0 is returned.
        while(retry && errCount<5){
            try{
                errCount++;
                retry=false;

                StringBuffer query=new StringBuffer();
                // The maximum is doubled, so a longest run of 30000 ms yields 60000.
                query.append("select max(cast((UNIX_TIMESTAMP(end_time)*1000 - UNIX_TIMESTAMP(start_time)*1000) as int))*2 as maxlast_50 ");
                query.append("from scheduler_queuelogs ");
                query.append("where id in( ");
                query.append("\tselect id from ( ");       
                query.append("\tselect id from  scheduler_queuelogs ");
                query.append("\twhere scheduler_id=? and status='success' order by start_time desc limit 50 ");
                query.append("\t) temp_table ");
                query.append("); ");

                connection().setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
                pstmt=connection().prepareStatement(query.toString());
                pstmt.setInt(1,schedulerid);
                
                ResultSet rs=pstmt.executeQuery();
                connection().setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
                if(rs.next()){
                     maxlast_50=rs.getLong("maxlast_50");
                }                                           
                
            }catch(SQLException e){
                log.error("getMaxDurationInLast50Exec(), Error message e:"+e.getMessage());
                // A deadlock is recognised only by this text in the driver's message.
                if((e.getMessage()).contains("was deadlocked on lock resources with another process")){
                    log.error("getMaxDurationInLast50Exec(), try "+errCount);
                    retry=true;
                    Thread.sleep(50);
                }else{
                    throw e;    
                }
            }
        }  

        return maxlast_50;
    }	
    
    /**
     * 
     * Returns the owner theme of the scheduler
     * 
     * @param schedulerId
     * @return
     * @throws Exception
     */
    public String getOwnerTheme(int schedulerId) throws Exception{
        
        // Returns the owner tag name with thm- removed, so thm-fx gives fx. Returns null when the
        // task or its owner tag is missing.
        PreparedStatement pstmt=connection().prepareStatement(" select b.tagname from scheduler as a " +
                "left outer join tags as b on b.id=a.owner_tag_id where a.id=?");
        
        pstmt.setInt(1, schedulerId);
        ResultSet rs=pstmt.executeQuery();
        
        String th=null; 
        if(rs.next() && rs.getString("tagname")!=null){
            th=rs.getString("tagname").replaceAll("thm-", "");
        }
        rs.close();
        pstmt.close();
        
        return th;
    }
    
    /**
     * Updates the wiki done flag of the scheduler
     * @param scheduler_id
     * @param is_done
     * @throws Exception
     */
    public void updateWikiDone(int scheduler_id, int is_done) throws Exception{
        // Sets the is_wiki_done flag of one task.
        PreparedStatement pstmt=connection().prepareStatement("UPDATE scheduler set is_wiki_done=? where  id=?");
        pstmt.setInt(1, is_done);
        pstmt.setInt(2,scheduler_id);
 
        pstmt.executeUpdate();
        pstmt.close();
    }
    
    /**
     * 
     * Replaces the user tags of the scheduler with the given tag
     * 
     * @param scheduler_id
     * @param tag_id
     * @throws Exception
     */
    private void updateLast2UsersTag(int scheduler_id, int tag_id) throws Exception{

        // Trims the task's usr- tags: all but the two with the highest scheduler_tags ids are
        // deleted, then the current user's link is removed and added again so it gets the newest
        // id. With A, B, C in id order and current user A, A is dropped and re-added, leaving B,
        // C, A. With current user C the result is B, C.
        StringBuilder sb=new StringBuilder();
        
        // Both nested selects read scheduler_tags through derived tables, because MariaDB rejects
        // reading the table being deleted from, and LIMIT inside IN, when written directly.
        sb.append("DELETE FROM scheduler_tags WHERE id IN ( select id from ( SELECT st.id FROM scheduler_tags as st ");
        sb.append(" LEFT OUTER JOIN tags  on tags.id=st.tag_id ");
        sb.append(" WHERE st.id NOT IN( ");
        sb.append("   select id from (select st1.id from scheduler_tags as st1 ");
        sb.append("   left outer join tags as t1 on t1.id=st1.tag_id ");
        sb.append("   WHERE LEFT(t1.tagname,4)='usr-' AND st1.scheduler_id=? ");
        sb.append("   order by st1.id desc limit 2) last_two ");
        sb.append(" ) ");
        sb.append(" AND LEFT(tags.tagname,4)='usr-' AND st.scheduler_id=? ) temp_table) ");
        
        PreparedStatement pstmt=connection().prepareStatement(sb.toString());
        
        pstmt.setInt(1, scheduler_id);
        pstmt.setInt(2, scheduler_id);
        pstmt.executeUpdate();
        pstmt.close();
        
        //removing the current tag id
        pstmt=connection().prepareStatement("DELETE FROM scheduler_tags WHERE scheduler_id=? AND tag_id=?");
        pstmt.setInt(1, scheduler_id);
        pstmt.setInt(2,tag_id);
        pstmt.executeUpdate();
        pstmt.close();
        
        pstmt=connection().prepareStatement("INSERT INTO scheduler_tags(scheduler_id,tag_id) VALUES(?,?)");
        pstmt.setInt(1, scheduler_id);
        pstmt.setInt(2, tag_id);
        
        pstmt.executeUpdate();
        pstmt.close();     
    }    	
    
    /**
     * Returns the id of the tag with exactly this name, creating the tag when it is missing.
     * Returns 0 if the insert gives back no key.
     */
    public int addIfTagNotExist(String tagname) throws Exception{
        PreparedStatement pstmt=connection().prepareStatement("select * FROM tags WHERE tagname=?");
        pstmt.setString(1, tagname);
        ResultSet rs=pstmt.executeQuery();
        
        int tag_id=0;
        if(rs.next()){
            tag_id=rs.getInt("id");
        }else{
            PreparedStatement stmt = connection().prepareStatement("insert into tags(tagname) values(?)",Statement.RETURN_GENERATED_KEYS);
            stmt.setString(1,tagname);            
            stmt.executeUpdate();
            
            ResultSet rSet=stmt.getGeneratedKeys();
            if(rSet.next()){
                tag_id=rSet.getInt(1);
            }
        }
        
        return tag_id;
    }    

    public void addTagIds4Task(int id,int tag_id) throws Exception{
        // Deleting first means the task ends up with a single link to the tag even if it already
        // had one.
        PreparedStatement pstmt=connection().prepareStatement("DELETE FROM scheduler_tags WHERE scheduler_id=? and tag_id=?");
        pstmt.setInt(1, id);
        pstmt.setInt(2, tag_id);
        
        pstmt.executeUpdate();
        pstmt.close();
        
        pstmt=connection().prepareStatement("INSERT INTO scheduler_tags(scheduler_id,tag_id) VALUES(?,?)");
        pstmt.setInt(1, id);
        pstmt.setInt(2, tag_id);
        
        pstmt.executeUpdate();
        pstmt.close();
    }
    
    /**
     * Maps the task's task-data fields whose names start with on to their values, and adds the key
     * status holding that run's queue status. The status key is absent when no queue row exists.
     */
    public Map getTaskEventActions(int scheduler_id,long trigger_time) throws Exception{
        
        StringBuilder sb=new StringBuilder();
        sb.append("select  field_shortname,val from scheduler_taskdata ");
        sb.append(" where field_shortname like 'on%' ");
        sb.append(" and scheduler_id=? ");
        sb.append(" union all ");
        sb.append(" select 'status' as field_shortname,status as val from scheduler_queuelogs ");
        sb.append(" where scheduler_id=? and trigger_time =? ");
        
        PreparedStatement stmt=connection().prepareStatement(sb.toString());
        stmt.setInt(1,scheduler_id);
        stmt.setInt(2,scheduler_id);
        stmt.setLong(3,trigger_time);
        
        ResultSet rs=stmt.executeQuery();
        HashMap map=new HashMap();
        while(rs.next()){
            map.put(rs.getString(1), rs.getString(2));
        }
        
        return map;
    }   
    
    /**
     * Returns the run-log messages of a failed run. Returns null when the run did not fail, has no
     * linked log, or its log has no messages.
     */
    public String getErrorMessageEvenNull(int scheduler_id,long trigger_time) throws Exception{
        StringBuilder qb=new StringBuilder();
        qb.append("select b.messages from scheduler_queuelogs as a ");
        
        qb.append("left outer join scheduler_logs as b on a.log_id=b.id ");
        qb.append("where a.status='fail' ");
        qb.append("and a.scheduler_id=? and a.trigger_time=? ");
        
        PreparedStatement pstmt=connection().prepareStatement(qb.toString());
        pstmt.setInt(1, scheduler_id);
        pstmt.setLong(2,trigger_time);
        
        ResultSet rs=pstmt.executeQuery();
        String msg=null;
        if(rs.next()){
            msg=rs.getString("messages");
        }

        return msg;
    }
        
    public void pushAlarmMessage(String key,String msg) throws Exception{
        // key names the database whose stackAlarms table receives the message, stamped with NOW()
        // and status 0.
        String sql="INSERT INTO "+key+".stackAlarms(Date,Message,status) VALUES(NOW(),?,0)";
        PreparedStatement pstmt=connection().prepareStatement(sql);
        pstmt.setString(1,msg);
        
        pstmt.executeUpdate();
        pstmt.close();
    }
    
    public List getDependsThis(int schId) throws Exception{
        // Finds tasks whose dependentids list contains schId as a whole element. For 5 the four
        // patterns match 5, 5,7, 3,5,7 and 3,5, but not 15 or 50. An element written with a space
        // after the comma does not match.
        String q="select scheduler_id from scheduler_taskdata where field_shortname='dependentids' AND " +
        "(val LIKE '"+schId+"' OR val LIKE '"+schId+",%' OR val LIKE '%,"+schId+",%' OR val LIKE '%,"+schId+"' )";
        
        log.debug("query:"+q);
        PreparedStatement pst=connection().prepareStatement(q);
        ResultSet rs=pst.executeQuery();
        
        ArrayList list=new ArrayList();
        
        while(rs.next()){
            list.add(rs.getInt("scheduler_id"));
        }
        
        return list;
    }
    
    public void addEditLogs(int scheduler_id,String username,String message) throws Exception{
        // Stamps each edit log with the current time, and getAutoCompleteXHR orders tasks by the
        // newest of these.
        PreparedStatement stmt = connection().prepareStatement("INSERT INTO scheduler_editlogs(scheduler_id,username,message,edited_datetime) VALUES(?,?,?,?)");
        stmt.setInt(1, scheduler_id);
        stmt.setString(2,username);
        stmt.setString(3,message);
        stmt.setTimestamp(4,new Timestamp((new Date()).getTime()));
        
        stmt.executeUpdate();
        stmt.close();
    }
    
    /**
     * returns the edit logs
     * @param schId
     * @return
     * @throws Exception
     */
    public List getEditLogs(int schId) throws Exception{
        // Returns every edit log of the task, in no particular order.
        List list=new ArrayList();
        
        PreparedStatement stmt = connection().prepareStatement("select * from scheduler_editlogs where scheduler_id=?");
        stmt.setInt(1, schId);
        ResultSet rs = stmt.executeQuery();

        while(rs.next()) list.add(GeneralUtilDB.resultsetToMap(rs));
        
        rs.close();
        stmt.close();
        
        return list;
    }
    
    public String getInjectCode4QLog(String schId_trigtime) throws Exception{
        // The key is scheduler id, underscore, trigger time, such as 12_5000, the same form
        // listOfQueueLogs accepts.
        PreparedStatement stmt=connection().prepareStatement("select inject_code from scheduler_queuelogs where concat(scheduler_id, concat('_',trigger_time) )=?");
        stmt.setString(1, schId_trigtime);
        
        ResultSet rs=stmt.executeQuery();
        
        String code=null;
        if(rs.next()){
            code=rs.getString("inject_code");
        }
      
        return code;
    }
    
    /**
     * updateTimeoutSettings()
     * @param map
     * @throws Exception
     */
    public void updateTimeoutSettings(Map map) throws Exception{
        // Each key's old row is deleted and a new one inserted, so keys in the map are replaced
        // and keys not in it stay as they are.
        PreparedStatement pstmt=connection().prepareStatement("DELETE FROM scheduler_timeout_settings where ky=?");
        PreparedStatement pst=connection().prepareStatement("INSERT INTO scheduler_timeout_settings(ky,val) VALUES(?,?)");
        
        for(Object obKey:map.keySet()){
            String key=(String)obKey;
            String value=(String)map.get(obKey);
            
            pstmt.setString(1,key);
            pstmt.executeUpdate();

            pst.setString(1,key);
            pst.setString(2,value);
            
            pst.executeUpdate();
        }
    }
    
    /**
     * Returns the timeout settings
     * @return
     * @throws Exception
     */
    public Map getTimeoutSettings() throws Exception{
        // Returns all timeout settings as a map from ky to val.
        HashMap map=new HashMap();
        
        PreparedStatement stmt=connection().prepareStatement("SELECT * FROM scheduler_timeout_settings");
        ResultSet rs=stmt.executeQuery();
        
        while(rs.next()){
            map.put(rs.getString("ky"),rs.getString("val"));
        }
        
        return map;
    }    
    
    /**
     * Returns the execution plan logs of 10 to 20 minutes ago whose queue log has no status
     * 
     * @return
     * @throws Exception
     */
    public ArrayList getLast10minuteSuspectedFailure() throws Exception{
        
        // Finds runs with an execution-plan step logged between 20 and 10 minutes ago whose queue
        // row has no status or does not exist, in which case the outer join yields NULL. A run
        // with several steps in that window appears once per step.
        ArrayList al=new ArrayList();
        
        StringBuffer sql=new StringBuffer();
        sql.append("select a.trigger_time,a.scheduler_id from scheduler_exeplanlogs as a ");
        sql.append("left outer join scheduler_queuelogs as b on ( a.scheduler_id = b.scheduler_id and a.trigger_time = b.trigger_time) ");
        sql.append("where a.trans_datetime between DATE_ADD(NOW(), interval -20 minute) and DATE_ADD(NOW(), interval -10 minute) ");
        sql.append(" and (b.status is null) ");
        sql.append(" order by trans_datetime desc ");
        
        PreparedStatement pstmt=connection().prepareStatement(sql.toString());
        
        ResultSet rs=pstmt.executeQuery();
        while(rs.next()){
            al.add(GeneralUtilDB.resultsetToMap(rs));
        }
        
        rs.close();
        pstmt.close();
        
        return al;
    }
    
    /**
     * check if any logs are available in last 3 mins
     */
    public boolean isAnyExecLogsInLast3Mins(int schId,long triggerTime) throws Exception{
        // True when the run has any execution-plan step in the last three minutes by server time.
        boolean exist=false;
        
        StringBuffer query=new StringBuffer();
        query.append("select count(*) ct from scheduler_exeplanlogs ");
        query.append("WHERE trans_datetime > DATE_ADD(NOW(), interval -3 minute) AND scheduler_id=? AND trigger_time=? ");
        
        PreparedStatement pstmt=connection().prepareStatement(query.toString());
        
        pstmt.setInt(1, schId);
        pstmt.setLong(2, triggerTime);
        
        ResultSet rs=pstmt.executeQuery();

        while(rs.next()){
            exist = rs.getInt("ct")>0?true:false;
        }
        
        return exist;
    }
    
    /**
     * Get Peerslist for Engine
     * @param engineList
     * @return
     * @throws Exception
     */
    public ArrayList getPeersList4Engine(List<String> engineList)throws Exception{
        // Returns the peers linked to any group of the given engine types. Each type is escaped
        // and quoted into the IN list.
        String engType="";
        
        for(String engine:engineList){
            engType=engType.equals("")?("'"+escapeLiteral(engine)+"'"):(engType+",'"+escapeLiteral(engine)+"'");
        }

        StringBuilder query=new StringBuilder();
        query.append("select * from peerslist ");
        query.append(" where peername in( ");
        query.append(" select distinct peername from scheduler_taskpeers ");
        query.append(" where taskuid in(select taskuid from scheduler_group where enginetype IN ("+engType+")) ");
        query.append(" ) ");
        
        PreparedStatement pstmt=connection().prepareStatement(query.toString());
        ResultSet rs=pstmt.executeQuery();
        ArrayList list=new ArrayList();
        
        while(rs.next()){
            list.add(GeneralUtilDB.resultsetToMap(rs));
        }
        
        return list;
    }

    /**
     * Save or Update User Perferences
     * @param user
     * @param ky
     * @param val
     * @throws Exception
     */
    public void userPrefSaveOrUpdate(String user, String ky, String val)throws Exception{
        // Deleting first makes this an insert-or-replace, and a null val simply removes the
        // preference.
        PreparedStatement pstmt=connection().prepareStatement("DELETE FROM user_preference WHERE login=? AND ky=?");
        pstmt.setString(1, user);
        pstmt.setString(2,ky);
    
        pstmt.executeUpdate();
        
        log.debug("after deleting..");
        if(val!=null){
            pstmt=connection().prepareStatement("INSERT INTO user_preference(login,ky,val) VALUES(?,?,?)");
         
            pstmt.setString(1, user);
            pstmt.setString(2,ky);
            pstmt.setString(3,val);
        
            pstmt.executeUpdate();
            
            log.debug("after inserting..");
        }
    }
    
    /**
     * Get All User Perferences
     * @param login
     * @return
     * @throws Exception
     */
    public Map userPrefGetAll(String login) throws Exception{
        // Preferences come back sorted by key because they are collected in a TreeMap.
        PreparedStatement pstmt=connection().prepareStatement("SELECT ky,val FROM user_preference where login=?");
        pstmt.setString(1, login);
    
        ResultSet rs=pstmt.executeQuery();
        
        TreeMap map=new TreeMap();
        while(rs.next()){
            map.put(rs.getString("ky"), rs.getString("val").toString());
        }

        rs.close();
        pstmt.close();
        
        return map;
    }
    
    
    /**
     * 
     * Get Scheduler Items which are not trashed and whose group is active
     *  
     * @param key
     *  
     * Format: theme:search text
     * 
     * @return List
     *
     */
    public List getAutoCompleteXHR(String key) throws Exception{
        // Lists live tasks of groups with active 0 or above that match a name or id fragment and,
        // optionally, a theme, most recently edited first.
        String tag=null;

        // Splits theme:text. fx:abc gives theme fx and text abc. fx: splits into one part because
        // trailing empty parts are dropped, so the second test gives theme fx and no text. abc has
        // no colon and stays text only, and in a:b:c only a and b are used.
        if(key.contains(":") && key.split(":").length>1){
        	tag=key.split(":")[0];
            key=key.split(":")[1];    
        }
                
        if(key.contains(":") && key.split(":").length==1){
            tag=key.split(":")[0];
            key=null;
        }

        StringBuffer sql=new StringBuffer();
        
        sql.append("select a.name,a.id,b.folder_name,c.name as group_name,d.edited_datetime,d.username, c.icon, ");
        sql.append("(select CONCAT(GROUP_CONCAT(cast(tags.tagname as CHAR(8000)) order by tags.tagname SEPARATOR ', '), ', ') from scheduler_tags as st ");
        sql.append("left outer join tags on tags.id=st.tag_id ");
        sql.append("WHERE st.scheduler_id=a.id ");
        sql.append(") as stags ");
        sql.append("from scheduler as a ");
        sql.append("left outer join scheduler_folder as b on a.folder_id=b.id ");
        sql.append("left outer join scheduler_group as c on a.taskuid=c.taskuid ");
        // Joins only the newest edit log of each task, picked by the correlated subquery, so each
        // task appears once with its last editor and edit time.
        sql.append("left outer join scheduler_editlogs as d on d.scheduler_id=a.id AND d.id = ");
        sql.append("(select dd.id from scheduler_editlogs as dd where dd.scheduler_id= a.id order by dd.edited_datetime DESC limit 1) ");
        // A task without a group row has a NULL active and is left out by c.active>=0.
        sql.append("where ( (a.deleted is null OR a.deleted<>1) and c.active>=0 ) ");   
        
        if(key!=null){
            sql.append("and(a.name like ? OR cast(a.id as char(10)) like ? ) ");
        }
        
        if(tag!=null){
            sql.append("AND a.id in (select scheduler_id from scheduler_tags left outer join tags on scheduler_tags.tag_id = tags.id where tags.tagname=? )");
        }

        sql.append("ORDER BY d.edited_datetime DESC ");
        
        PreparedStatement pstmt=connection().prepareStatement(sql.toString());
        // Placeholders are numbered in the order the optional clauses were appended: the two text
        // parameters first, then the theme.
        int paramIndex=1;
        if(key!=null){
            pstmt.setString(paramIndex++,"%"+key+"%");
            pstmt.setString(paramIndex++,"%"+key+"%");
        }
        if(tag!=null){
            // The theme is matched as the tag thm- plus its trimmed name, so fx gives thm-fx.
            pstmt.setString(paramIndex++,"thm-"+tag.trim());
        }
        ResultSet rs=pstmt.executeQuery();
        
        ArrayList al=new ArrayList();
        
        while(rs.next()){
            al.add(GeneralUtilDB.resultsetToMap(rs));
        }

        return al;
    }

    
    /**
     * Failed or Not Executed theme last 2 days
     * @param themes
     * @return
     * @throws Exception
     */
    public List getFailedLast2Days(List<String> themes)throws Exception{
        // For tasks tagged with any of the given names, counts the failed runs of the last two
        // days per task and status. Unlike listScheduler(themes), the names are used as given,
        // without adding thm-.
        StringBuffer sb=new StringBuffer();
        for(String theme:themes){
            sb.append(sb.length()>0?',':"");
            sb.append("'").append(escapeLiteral(theme)).append("'");
        }
        String dataToFilter=sb.toString();
        
        StringBuffer stringBuffer=new StringBuffer();
        stringBuffer.append("select count(*) as num_failed,scheduler_id,b.name as name,status,max(trigger_time) as last_trigger from  scheduler_queuelogs as a ");
        stringBuffer.append("LEFT JOIN scheduler as b on a.scheduler_id=b.id WHERE scheduler_id IN ");
        stringBuffer.append("( select scheduler_id FROM scheduler_tags WHERE tag_id IN ");
        stringBuffer.append("  (select id from tags WHERE tagname in ("+dataToFilter+")) ");
        stringBuffer.append(") AND trigger_datetime>=DATE_ADD(NOW(), INTERVAL -2 DAY) ");
        // Statuses success, overlapped, warning and re-executed are not counted, and neither are
        // rows whose status is NULL.
        stringBuffer.append("AND a.status IS NOT NULL AND a.status NOT IN ('success','overlapped','warning','re-executed') ");
        stringBuffer.append("GROUP BY scheduler_id,b.name,status ");
        stringBuffer.append("ORDER BY max(trigger_time) desc ");
        
        PreparedStatement pstmt=connection().prepareStatement(stringBuffer.toString());
        ResultSet rs=pstmt.executeQuery();
        
        ArrayList al=new ArrayList();
        
        while(rs.next()){
            al.add(GeneralUtilDB.resultsetToMap(rs));
        }
        
        return al;
    }
    
    public String getTop20IdNameByNameQuery(String name) throws Exception{
        // Returns SQL text rather than rows. Each result row is id|name, such as 7|nightly, for up
        // to 20 tasks whose name contains the escaped text, and getSingleColData can run it.
        return ("SELECT concat(concat(cast(id as char(10)),'|'),name) from scheduler where name like '%"+escapeLiteral(name)+"%' limit 20" );
    }

    public String getTop20IdNameByIdQuery(String id) throws Exception{
        // Same, but matches the id's digits as text, so 1 matches ids 1, 10 and 21.
        return ("SELECT concat(concat(cast(id as char(10)),'|'),name) from scheduler where cast(id as char(10)) like '%"+escapeLiteral(id)+"%' limit 20" );
    } 
    
    public String getHistoryQueueLogsDateQuery(long schedulerId,String status){
        // Builds an extra fragment for listOfHistoryQueueLogs: runs of one task in the last two
        // days with the given status, written against that method's alias a.
        return " a.trigger_datetime>=DATE_ADD(NOW(), interval -2 day) AND a.scheduler_id="+schedulerId+" AND a.status='"+escapeLiteral(status)+"'";
    }    
    
    private static String escapeLiteral(String value){
        // Prepares a value for a single-quoted SQL literal by doubling backslashes and single
        // quotes, so it's becomes it''s. A null value becomes the text null.
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
    }
}
