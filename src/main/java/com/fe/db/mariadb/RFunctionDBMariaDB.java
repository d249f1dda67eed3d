/*
 * Reads and writes the MariaDB tables behind a catalogue of R functions: function rows in
 * r_function, their folders and function groups, tag links, peer package versions and folder
 * dependencies. Each method takes the inherited connection(), binds values into a
 * PreparedStatement, and for row queries turns each row into a Map with commons-dbutils
 * BasicRowProcessor, so callers read columns by name. Display order lives in disp_order columns,
 * and the main listings sort by group, then folder, then function order. Most methods run on the
 * connection as it stands, while updatePeerPackage and the three *4Package methods turn
 * auto-commit off, commit or roll back, and turn it back on in a finally block. Tag kinds are
 * carried in a name prefix, 'thm-' for themes and 'usr-' for user tags.
 */
package com.fe.db.mariadb;

import com.fe.data.PeerPackage;
import com.fe.db.RFunctionDB;
import com.fe.db.SchedulerDB;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.dbutils.BasicRowProcessor;
import org.apache.log4j.Logger;

public class RFunctionDBMariaDB extends RFunctionDB {

	/**
	 * Used only for the debug messages in addTag4Package and removeTag4Package.
	 */
	private Logger log = Logger.getLogger(RFunctionDBMariaDB.class.getName());
	
	public RFunctionDBMariaDB(){
	}
	/**
	 * Loops over every matching row, so if several rows shared the id the last one read would win;
	 * returns null when no folder has that id.
	 */
	public String getFolderName(int folderId) throws Exception{
		PreparedStatement prep = connection().prepareStatement("Select folder_name  FROM  folder  WHERE id=?");

		prep.setInt(1, folderId);         

		ResultSet rs = prep.executeQuery();
		String folderName = null;
		while (rs.next()) {
			folderName = rs.getString(1);
		}
		return folderName;			
	}	


	/**
	 * Writes the given flag value as it is; an id with no row updates nothing and raises no error.
	 */
	public void updateWikiDone(int functionId, int isWikiDone)throws Exception{
		PreparedStatement prep = connection().prepareStatement("UPDATE r_function set is_wiki_done=? where  id=?");
		prep.setInt(1, isWikiDone);
		prep.setInt(2, functionId);         
		prep.executeUpdate();
		prep.close();
	}



	/**
	 * The position in the array becomes the 1-based disp_order, e.g. {42, 7, 13} gives function 42
	 * order 1, 7 order 2 and 13 order 3. Functions not in the array keep their old order, and an
	 * empty array changes nothing.
	 */
	public void updateFunctionOrder(int[] functionIds)throws Exception {
		PreparedStatement prep = connection().prepareStatement("UPDATE r_function set disp_order=? where  id=?");
		for (int i = 0; i < functionIds.length; i++) {
			prep.setInt(1, i+1);
			prep.setInt(2, functionIds[i]);         
			prep.executeUpdate();
		}
	}

	/**
	 * Soft delete: the row stays and only deletedon is stamped with the current time, which the
	 * listing queries turn into deleteddays.
	 */
	public void updateFunctionDeleted(int functionId)throws Exception{
		PreparedStatement prep = connection().prepareStatement("UPDATE r_function set deletedon=? where  id=?");
		prep.setTimestamp(1,new Timestamp(new Date().getTime()));
		prep.setInt(2, functionId);         
		prep.executeUpdate();
	}
	/**
	 * Same 1-based numbering as updateFunctionOrder, applied to folders.
	 */
	public void updateFolderOrder(int[] folderIds)throws Exception{
		PreparedStatement prep = connection().prepareStatement("UPDATE folder set disp_order=? where  id=?");
		for (int i = 0; i < folderIds.length; i++) {
			prep.setInt(1, i+1);
			prep.setInt(2, folderIds[i]);         
			prep.executeUpdate();
		}
	}	

	/**
	 * Returns every function, soft-deleted ones included, with its folder name, owner tag name and
	 * joined tag list; the left joins keep functions whose folder, group or owner tag is missing.
	 */
	public List listRFunctions() throws Exception {

		StringBuffer sql = new StringBuffer();

		// deleteddays is the day count since deletedon, e.g. 3 for a function deleted three days
		// ago; a NULL deletedon makes TIMESTAMPDIFF NULL, so IFNULL gives 7. stags joins the
		// sorted tag names and adds a trailing separator, e.g. tags b and a give "a, b, "; with no
		// tags GROUP_CONCAT is NULL, so CONCAT and stags are NULL.
		sql.append("SELECT a.*,IFNULL(TIMESTAMPDIFF(day,date(a.deletedon),now()),7) as deleteddays,b.folder_name,d.tagname as owner_tag,(select CONCAT(GROUP_CONCAT(cast(tags.tagname as CHAR(8000)) order by tags.tagname SEPARATOR ', '), ', ') from function_tags as st  left outer join tags on tags.id=st.tag_id WHERE st.function_id=a.id ) as stags ");
		sql.append(" FROM  r_function as a ");
		sql.append(" left outer join folder as b on a.folder_id=b.id ");
		sql.append(" left outer join function_group as c on c.group_uid=b.group_uid ");
		sql.append(" left outer join tags as d on d.id=a.owner_tag_id ");
		sql.append(" order by c.disp_order,b.disp_order,a.disp_order,a.function_name ");
		
		PreparedStatement prep = connection().prepareStatement(sql.toString());
		ResultSet rs = prep.executeQuery();
		Vector list = new Vector();
		while(rs.next()) {
			// A fresh row processor per row; toMap keys the map by column label, ignoring case.
			list.add(new BasicRowProcessor().toMap(rs));
		}
		return list;			
	}
	/**
	 * Includes soft-deleted functions; with no ORDER BY the row order is left to the database.
	 */
	public List listAllRFunctionNames() throws Exception {
		PreparedStatement prep = connection().prepareStatement("Select function_name  FROM  r_function ");
		ResultSet rs = prep.executeQuery();
		Vector list = new Vector();
		while(rs.next()) {
			list.add(rs.getString(1));
		}
		return list;			
	}


	/**
	 * Script file names of one folder, in that folder's display order.
	 */
	public List listAllRScriptNames(int folderId) throws Exception {
		PreparedStatement prep = connection().prepareStatement("Select script_file FROM  r_function where folder_id=? order by disp_order");
		prep.setInt(1, folderId);
		ResultSet rs = prep.executeQuery();
		Vector list = new Vector();
		while(rs.next()) {
			list.add(rs.getString(1));
		}
		return list;			
	}


	public List autoCompleteFunctions(String search) throws Exception {
		// "theme:name" restricts the search to functions tagged with that theme
		String theme = null;
		// Splits "theme:name" into its parts, e.g. "stats:reg" gives theme "stats" and search
		// "reg"; "a:b:c" keeps only "a" and "b". A trailing colon gives a one-element split, so
		// this branch is skipped and the next one handles it.
		if(search.contains(":")){
			if(search.split(":").length>1){
				theme = search.split(":")[0];
				search = search.split(":")[1];
			}
		}
		// Handles "stats:", where split drops the trailing empty part: theme becomes "stats" and
		// search null, so every function with that theme matches.
		if(search.contains(":")){
			if(search.split(":").length==1){
				theme = search.split(":")[0];
				search=null;
			}
		}

		StringBuffer sql = new StringBuffer();
		sql.append("select a.id,a.function_name,c.group_name,b.folder_name,a.last_modified, ");
		sql.append(" (select CONCAT(GROUP_CONCAT(cast(tags.tagname as CHAR(8000)) order by tags.tagname SEPARATOR ', '), ', ') from function_tags as st  left outer join tags on tags.id=st.tag_id WHERE st.function_id=a.id ) as stags ");
		sql.append(" from r_function as a ");
		sql.append(" left outer join folder as b on a.folder_id=b.id ");
		sql.append(" left outer join function_group as c on b.group_uid = c.group_uid ");
		// Drops functions in the 'trash' group; since the comparison is on the joined group, a
		// function with no folder or group gives NULL here and is dropped too.
		sql.append(" where c.group_uid <> 'trash' ");
		if(search!=null)
			sql.append(" AND a.function_name like ? ");
		// Clauses are appended in the same order as the bind calls below, search first and theme
		// second, so the placeholder indexes line up.
		if(theme!=null){
			sql.append("\t AND a.id in (select function_id from function_tags left outer join tags on function_tags.tag_id = tags.id where tags.tagname=? ) ");
		}
		sql.append(" order by c.disp_order, b.disp_order,a.disp_order ");

		PreparedStatement prep = connection().prepareStatement(sql.toString());
		// index only advances for clauses actually present, e.g. a theme-only search binds the
		// theme at index 1.
		int index = 1;
		if(search!=null)
			prep.setString(index++, "%" + search + "%");
		if(theme!=null)
			prep.setString(index++, "thm-" + theme.trim());
		ResultSet rs = prep.executeQuery();
		ArrayList list = new ArrayList();
		while(rs.next()) {
			list.add(new BasicRowProcessor().toMap(rs));
		}
		return list;			
	}

	/**
	 * Plain function rows of one folder in display order, with no tag list or derived columns.
	 */
	public List<Map> listOfFunctions(int folderId)throws Exception{
		PreparedStatement prep = connection().prepareStatement("Select * FROM  r_function where folder_id=? order by disp_order");
		prep.setInt(1,folderId);
		ResultSet rs = prep.executeQuery();
		ArrayList list = new ArrayList();
		while(rs.next()){
			list.add(new BasicRowProcessor().toMap(rs));
		}
		return list;
	}

	/**
	 * Same derived columns as listRFunctions for a single id; returns the first row, or null when
	 * no function has the id.
	 */
	public Map getRFunction(int functionId)throws Exception{
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT a.*,b.folder_name,IFNULL(TIMESTAMPDIFF(day,date(a.deletedon),now()),7) as deleteddays,b.folder_name,c.tagname as owner_tag,(select CONCAT(GROUP_CONCAT(cast(tags.tagname as CHAR(8000)) order by tags.tagname SEPARATOR ', '), ', ') from function_tags as st  left outer join tags on tags.id=st.tag_id WHERE st.function_id=a.id ) as stags FROM  r_function as a ");
		sql.append(" left outer join tags as c on c.id=a.owner_tag_id ");
		sql.append(" left outer join folder as b on a.folder_id=b.id ");
		sql.append(" WHERE  a.id=? ORDER BY a.function_name ");
		PreparedStatement prep = connection().prepareStatement(sql.toString());
		prep.setInt(1,functionId);         
		ResultSet rs = prep.executeQuery();
		Map map = null;
		if(rs.next()){
			map = new BasicRowProcessor().toMap(rs);
		}
		return map;
	}

	/**
	 * Looks a function up by script file; if several share the file, ORDER BY makes the
	 * alphabetically first name win. Returns null when none matches, and carries no deleteddays
	 * column.
	 */
	public Map getRFunctionForScriptFile(String scriptFile)throws Exception{

		StringBuffer sql = new StringBuffer();
		sql.append("Select a.*,b.folder_name, ");
		sql.append("(select CONCAT(GROUP_CONCAT(cast(tags.tagname as CHAR(8000)) order by tags.tagname SEPARATOR ', '), ', ') from function_tags as st  left outer join tags on tags.id=st.tag_id WHERE st.function_id=a.id ) as stags ");
		sql.append("FROM  r_function as a ");
		sql.append("left outer join folder as b on a.folder_id=b.id ");
		sql.append("WHERE  a.script_file=? ");
		sql.append("ORDER BY a.function_name ");

		PreparedStatement prep = connection().prepareStatement(sql.toString());

		prep.setString(1,scriptFile);         
		ResultSet rs = prep.executeQuery();
		Map map = null;
		if(rs.next()){
			map = new BasicRowProcessor().toMap(rs);
		}

		return map;
	}
	/**
	 * Builds an IN list that starts with the literal '' so an empty vector still gives valid SQL,
	 * e.g. two names give "'',?,?".
	 */
	public Vector getRFunctions(Vector functionNames)throws Exception{

		String fnList="''";
		for(Iterator it=functionNames.iterator();it.hasNext();){
			// The value is only skipped here to count placeholders; the second loop binds it.
			it.next();
			fnList+=",?";
		}
		StringBuffer sql = new StringBuffer();
		sql.append("Select a.*, ");
		sql.append("IFNULL(TIMESTAMPDIFF(day,date(a.deletedon),now()),7) as deleteddays, ");
		sql.append("b.folder_name, ");
		sql.append("(select CONCAT(GROUP_CONCAT(cast(tags.tagname as CHAR(8000)) order by tags.tagname SEPARATOR ', '), ', ') from function_tags as st  left outer join tags on tags.id=st.tag_id WHERE st.function_id=a.id ) as stags ");
		sql.append("FROM  r_function as a left outer join folder as b on a.folder_id=b.id WHERE  a.function_name IN ("+fnList+") ORDER BY a.function_name ");
		PreparedStatement prep = connection().prepareStatement(sql.toString());
		int index = 1;
		// Binding starts at 1 because the leading '' is a literal, not a placeholder;
		// String.valueOf turns each element into text, so non-string names are matched by their
		// toString.
		for(Iterator it=functionNames.iterator();it.hasNext();){
			prep.setString(index++, String.valueOf(it.next()));
		}
		ResultSet rs = prep.executeQuery();
		Vector list = new Vector();
		while(rs.next()){
			list.add(new BasicRowProcessor().toMap(rs));
		}
		return list;


	}

	/**
	 * All function groups in display order.
	 */
	public List listFunctionGroups() throws Exception {
		PreparedStatement prep = connection().prepareStatement("Select * from function_group ORDER BY disp_order");
		ResultSet rs = prep.executeQuery();
		Vector list = new Vector();
		while(rs.next()) {
			list.add(new BasicRowProcessor().toMap(rs));
		}
		return list;			
	}

	/**
	 * Lookup by name returning plain columns only, without stags or deleteddays; returns the first
	 * match or null.
	 */
	public Map getRFunction(String functionName)throws Exception{
		PreparedStatement prep = connection().prepareStatement("Select *  FROM  r_function WHERE  function_name=?");
		prep.setString(1,functionName);         
		ResultSet rs = prep.executeQuery();
		Map map = null;
		if(rs.next()){
			map = new BasicRowProcessor().toMap(rs);
		}
		return map;
	}

	/**
	 * Stamps last_modified with the current time and leaves disp_order to the column default;
	 * returns the generated key, or 0 if the driver returns none.
	 */
	public int createFunction(int folderId,String functionName,String scriptFile,int isClass)throws Exception{
		PreparedStatement prep = connection().prepareStatement("INSERT INTO r_function(folder_id,function_name,script_file,last_modified,is_class) VALUES(?,?,?,?,?)",Statement.RETURN_GENERATED_KEYS);
		prep.setInt(1,folderId);         
		prep.setString(2,functionName);         
		prep.setString(3,scriptFile);         
		prep.setTimestamp(4, new Timestamp(new Date().getTime()));         
		prep.setInt(5,isClass);         
		prep.executeUpdate();
		int id = 0;
		ResultSet genKeys = prep.getGeneratedKeys();
		if(genKeys.next()){
			id = genKeys.getInt(1);
		}
		prep.close();
		return id;
	}	

	/**
	 * Name, script file and last_modified change together in one statement.
	 */
	public void renameFunction(int functionId,String functionName,String scriptFile)throws Exception{
		PreparedStatement prep = connection().prepareStatement("UPDATE r_function SET function_name=?,script_file=?,last_modified=? WHERE id=?");
		prep.setString(1,functionName);         
		prep.setString(2,scriptFile);         
		prep.setTimestamp(3, new Timestamp(new Date().getTime()));         
		prep.setInt(4,functionId);         
		prep.executeUpdate();
	}

	
	/**
	 * Sets the owner tag and touches last_modified in one statement.
	 */
	public void updatedOwnerIDNow(int ownerTagId,int functionId)throws Exception{
		PreparedStatement prep = connection().prepareStatement("UPDATE r_function SET last_modified=?,owner_tag_id=? WHERE id=?");
		prep.setTimestamp(1, new Timestamp(new Date().getTime()));         
		prep.setInt(2,ownerTagId);         
		prep.setInt(3,functionId);         
		prep.executeUpdate();
	}	
	/**
	 * Removes the function row first, then its rows in function_tags.
	 */
	public void deleteFunction(int functionId)throws Exception{
		PreparedStatement prep = connection().prepareStatement("DELETE FROM r_function  WHERE id=?");
		prep.setInt(1,functionId);         
		prep.executeUpdate();

		// delete the function's tags too
		PreparedStatement prep2 = connection().prepareStatement("DELETE FROM function_tags  WHERE function_id=?");
		prep2.setInt(1,functionId);         
		prep2.executeUpdate();
	}

	/**
	 * Moves the function first, so the MAX below already counts the moved row. For example, a
	 * target folder with orders 1, 2, 3 gives the moved function 4 unless its own old order was
	 * higher.
	 */
	public void updateFunctionFolder(int functionId,int folderId)throws Exception{
		PreparedStatement prep = connection().prepareStatement("UPDATE r_function SET folder_id=? WHERE id=?");
		prep.setInt(1,folderId);         
		prep.setInt(2,functionId);         
		prep.executeUpdate();
		prep.close();

		StringBuffer sql = new StringBuffer();
		// The extra derived table temp_table is needed because MariaDB rejects an UPDATE whose
		// subquery reads the same table directly; wrapping it makes the maximum a materialised
		// value. If every disp_order in the folder is NULL, the new order is NULL too.
		sql.append("update r_function set disp_order = ( ");
		sql.append("select max_disp_order from ( ");
		sql.append("select max(disp_order)+1 as max_disp_order from r_function where folder_id = ? ");
		sql.append(") as temp_table ");
		sql.append(") where id = ? ");

		PreparedStatement prep2 = connection().prepareStatement(sql.toString());
		prep2.setInt(1, folderId);         
		prep2.setInt(2, functionId);         
		prep2.executeUpdate();
		prep2.close();

	}
	
	
	/**
	 * Stores the given lock id in lockedby.
	 */
	public void updateLock(int functionId,String lockID)throws Exception{
		PreparedStatement prep = connection().prepareStatement("UPDATE r_function SET lockedby=? WHERE id=?");
		prep.setString(1,lockID);         
		prep.setInt(2,functionId);         
		prep.executeUpdate();
		prep.close();
	}
	

	// folder
	public List listOfFolders()throws Exception{
		// All folders with their joined folder tag list, in group order and then folder order; the
		// trailing ", " and NULL rules are as in listRFunctions.
		StringBuffer sql = new StringBuffer();
		sql.append("Select a.*, ");
		sql.append("(select CONCAT(GROUP_CONCAT(cast(tags.tagname as CHAR(8000)) order by tags.tagname SEPARATOR ', '), ', ') from folder_tags as st  left outer join tags on tags.id=st.tag_id WHERE st.folder_id=a.id ) as stags ");
		sql.append("FROM folder as a left outer join function_group as b on b.group_uid = a.group_uid ORDER BY b.disp_order,a.disp_order ");
		PreparedStatement prep = connection().prepareStatement(sql.toString());
		ResultSet rs = prep.executeQuery();
		Vector list = new Vector();
		while(rs.next()){
			list.add(new BasicRowProcessor().toMap(rs));
		}
		return list;
	}
	/**
	 * Folders of one group by group_uid in display order, with the same stags column.
	 */
	public List listOfFolders(String groupUid)throws Exception{
		StringBuffer sql = new StringBuffer();
		sql.append("Select *, ");
		sql.append("(select CONCAT(GROUP_CONCAT(cast(tags.tagname as CHAR(8000)) order by tags.tagname SEPARATOR ', '), ', ') from folder_tags as st  left outer join tags on tags.id=st.tag_id WHERE st.folder_id=a.id ) as stags ");
		sql.append("FROM folder as a WHERE group_uid=?  ORDER BY disp_order ");
		PreparedStatement prep = connection().prepareStatement(sql.toString());
		prep.setString(1,groupUid);         
		ResultSet rs = prep.executeQuery();
		Vector list = new Vector();
		while(rs.next()){
			list.add(new BasicRowProcessor().toMap(rs));
		}		
		return list;
	}	
	/**
	 * Changes only the group; the folder keeps its disp_order.
	 */
	public void moveFolder(int folderId,String groupUid)throws Exception{
		PreparedStatement prep = connection().prepareStatement("UPDATE folder SET group_uid = ? WHERE  id=?");
		prep.setString(1,groupUid);         
		prep.setInt(2,folderId);         
		prep.executeUpdate();
		prep.close();
	}		

	/**
	 * Returns 0 when no folder has the name, or the id of the first row read if several do.
	 */
	public int getFolderID(String folderName)throws Exception{
		PreparedStatement prep = null;
		prep = connection().prepareStatement("Select * FROM folder WHERE folder_name=?");
		prep.setString(1, folderName);
		ResultSet rs = prep.executeQuery();
		int folderId = 0;
		if(rs.next())
			folderId = rs.getInt("id");
		return folderId;

	}	

	/**
	 * Returns the generated folder id, or 0 if the driver returns none.
	 */
	public int createFolder(String folderName,String groupUid)throws Exception{
		PreparedStatement prep = connection().prepareStatement("INSERT INTO folder(folder_name,group_uid) VALUES(?,?)",Statement.RETURN_GENERATED_KEYS);
		prep.setString(1,folderName);   
		prep.setString(2,groupUid);         
		prep.executeUpdate();
		ResultSet genKeys = prep.getGeneratedKeys();
		int id = 0;
		if(genKeys.next()){
			id = genKeys.getInt(1);
		}
		prep.close();
		return id;
	}

	public void renameFolder(int folderId,String folderName)throws Exception{
		PreparedStatement prep = connection().prepareStatement("UPDATE folder SET folder_name = ? WHERE  id=?");
		prep.setString(1,folderName);         
		prep.setInt(2,folderId);         
		prep.executeUpdate();
		prep.close();
	}		

	/**
	 * A single DELETE on the folder table by id.
	 */
	public void removeFolder(int folderId)throws Exception{
		PreparedStatement prep = connection().prepareStatement("DELETE FROM folder WHERE  id=?");
		prep.setInt(1,folderId);         
		prep.executeUpdate();
		prep.close();
	}


	/**
	 * Every tag row as a map, sorted by tag name.
	 */
	public Vector getTags()throws Exception{
		Vector tagList = new Vector();
		PreparedStatement prep = connection().prepareStatement("select * FROM tags ORDER BY tagname");
		ResultSet rs = prep.executeQuery();
		while(rs.next()){
			tagList.add(new BasicRowProcessor().toMap(rs));
		}
		return tagList;
	}	

	/**
	 * Tag ids are autoboxed to Integer; with no ORDER BY their order is left to the database.
	 */
	public Vector getTagIds4Function(int functionId)throws Exception{
		PreparedStatement prep = connection().prepareStatement("select tag_id FROM function_tags WHERE function_id=?");
		prep.setInt(1,functionId);
		ResultSet rs = prep.executeQuery();
		Vector tagIds = new Vector();
		while(rs.next()){
			tagIds.add(rs.getInt("tag_id"));
		}		
		return tagIds;	
	}	



	/**
	 * folderTable is placed into the SQL as a table name, so it must name a link table with
	 * folder_id and tag_id columns.
	 */
	public ArrayList getTagIds4Folder(int folderId, String folderTable)throws Exception{
		PreparedStatement prep = connection().prepareStatement("select tag_id FROM " + folderTable + " WHERE folder_id=?");
		prep.setInt(1,folderId);
		ResultSet rs = prep.executeQuery();
		ArrayList tagIds = new ArrayList();
		while(rs.next()){
			tagIds.add(rs.getInt("tag_id"));
		}		
		return tagIds;	
	}	

	/**
	 * getTagTable() supplies the tag table name. Keeps only tags whose name starts with 'thm-' and
	 * strips that text, e.g. "thm-stats" becomes "stats". The condition on b.tagname in WHERE
	 * drops rows where the left join found no tag.
	 */
	public List getThemeTags4Folder(int folderId) throws Exception{
		StringBuilder sql = new StringBuilder();
		sql.append("select replace(b.tagname,'thm-','') as theme FROM folder_tags as a ");
		sql.append("left outer join " + getTagTable() + " as b on a.tag_id=b.id ");
		sql.append("where a.folder_id=? ");
		sql.append("and left(b.tagname,4)='thm-' ");

		PreparedStatement prep = connection().prepareStatement(sql.toString());
		prep.setInt(1,folderId);
		ResultSet rs = prep.executeQuery();
		ArrayList list = new ArrayList();
		while(rs.next()){
			list.add(rs.getString("theme"));		
		}	
		return list;
	}
	/**
	 * When insMode equals SchedulerDB.REMOVE_BEFORE_UPDATE the folder's current links are deleted
	 * first, making the list a full replacement; any other mode appends to the existing links.
	 */
	public void updateTagIds4Folder(int folderId,List tagIds,int insMode, String folderTable)throws Exception{

		if(SchedulerDB.REMOVE_BEFORE_UPDATE == insMode){
			PreparedStatement prep = connection().prepareStatement("DELETE FROM " + folderTable + " WHERE folder_id=?");
			prep.setInt(1,folderId);         
			prep.executeUpdate();
			prep.close();
		}
		PreparedStatement prep = connection().prepareStatement("INSERT INTO " + folderTable + "(folder_id,tag_id) VALUES(?,?)");
		for(Iterator it=tagIds.iterator();it.hasNext();){
			prep.setInt(1,folderId);
			// Elements must be Strings holding integers, e.g. "12"; another type fails the cast
			// and non-numeric text fails parseInt. Rows inserted before the failing element are
			// not undone in this method.
			prep.setInt(2,Integer.parseInt((String)it.next()));
			prep.executeUpdate();
		}
		prep.close();
	}
	
	/**
	 * Keeps a function's recent 'usr-' tag links and moves tagId to the newest position. First it
	 * deletes every 'usr-' link except the two with the highest function_tags.id, then deletes any
	 * existing link for tagId, then inserts it anew. Example: usr links with ids 10(A), 11(B),
	 * 12(C) and tagId D leave 11, 12 and a new D link, three in all; with tagId C they leave 11
	 * and a new C link.
	 */
	public void updateLast2UsersTag(int functionId,int tagId)throws Exception{

		StringBuffer sql = new StringBuffer();
		sql.append("DELETE FROM function_tags WHERE id IN ( ");
		sql.append("select id from ( ");
		sql.append("SELECT st.id FROM function_tags as st "); 
		sql.append(" LEFT OUTER JOIN tags  on tags.id=st.tag_id ");
		sql.append(" WHERE st.id NOT IN( ");
		sql.append("   select id from (select st1.id from function_tags as st1 "); 
		sql.append("   left outer join tags as t1 on t1.id=st1.tag_id ");
		sql.append("   WHERE LEFT(t1.tagname,4)='usr-' AND st1.function_id=? "); 
		// The LIMIT sits in its own derived table last_two because MariaDB does not accept LIMIT
		// directly inside an IN subquery, and temp_table lets the DELETE read function_tags while
		// deleting from it.
		sql.append("   order by st1.id desc limit 2) last_two ");  
		sql.append(" ) ");
		sql.append(" AND LEFT(tags.tagname,4)='usr-' AND st.function_id=? ");
		sql.append(" ) temp_table");
		sql.append(")");

		PreparedStatement prep1 = connection().prepareStatement(sql.toString());
		// The first placeholder is the inner one picking the two links to keep, the second is the
		// outer one; both take the same function id.
		prep1.setInt(1, functionId);
		prep1.setInt(2, functionId);
		prep1.executeUpdate();
		prep1.close();

		PreparedStatement del = connection().prepareStatement("DELETE FROM function_tags WHERE function_id=? AND tag_id=?");
		del.setInt(1,functionId);         
		del.setInt(2,tagId);         
		del.executeUpdate();
		del.close();

		PreparedStatement prep2 = connection().prepareStatement("INSERT INTO function_tags(function_id,tag_id) VALUES(?,?)");
		prep2.setInt(1,functionId);         
		prep2.setInt(2,tagId);         
		prep2.executeUpdate();
		prep2.close();
	}
	
	/**
	 * Returns the id of the existing tag with this exact name, otherwise inserts it and returns
	 * the generated id; 0 if neither yields an id.
	 */
	public int addIfTagNotExist(String tagName)throws Exception{
		PreparedStatement prep = connection().prepareStatement("select * FROM tags WHERE tagname=?");
		prep.setString(1,tagName);
		ResultSet rs = prep.executeQuery();
		int tagId =0;
		if(rs.next()){
			tagId = rs.getInt("id");
		}else{
			PreparedStatement preps = connection().prepareStatement("insert into tags(tagname) values(?)",Statement.RETURN_GENERATED_KEYS);
			preps.setString(1, tagName);
			preps.executeUpdate();
			ResultSet genKeys = preps.getGeneratedKeys();
			if(genKeys.next()){
				tagId = genKeys.getInt(1);
			}
		}

		return tagId;
	}	

	/**
	 * Delete-then-insert leaves one link for the pair even when the call is repeated, and gives
	 * the link a new row, which moves it to the latest position for id-based ordering such as
	 * removeTag4Package's owner choice.
	 */
	public void addTagIds4Function(int functionId,int tagId)throws Exception{
		PreparedStatement del = connection().prepareStatement("DELETE FROM function_tags WHERE function_id=? and tag_id=?");
		del.setInt(1,functionId);         
		del.setInt(2,tagId);         
		del.executeUpdate();
		del.close();
		PreparedStatement prep = connection().prepareStatement("INSERT INTO function_tags(function_id,tag_id) VALUES(?,?)");
		prep.setInt(1,functionId);         
		prep.setInt(2,tagId);         
		prep.executeUpdate();
		prep.close();
	}	

	/**
	 * Removes the one function/tag link; a pair with no link changes nothing.
	 */
	public void removeTagIds4Function(int functionId,int tagId)throws Exception{
		PreparedStatement prep = connection().prepareStatement("DELETE FROM function_tags WHERE function_id=? and tag_id=?");
		prep.setInt(1,functionId);         
		prep.setInt(2,tagId);         
		prep.executeUpdate();
		prep.close();
	}	

	/**
	 * Numbers groups from 0, unlike the 1-based folder and function orders, e.g. ["g1","g2"] gives
	 * g1 order 0 and g2 order 1; elements are cast to String.
	 */
	public void setGroupOrder(Vector groupUids)throws Exception{
		PreparedStatement prep = connection().prepareStatement("UPDATE function_group SET disp_order=? WHERE group_uid=?");
		int order=0;
		for(Iterator it=groupUids.iterator();it.hasNext();){			
			prep.setInt(1,order++);         
			prep.setString(2,(String)it.next());
			prep.executeUpdate();			
		}
	}	

	/**
	 * where is appended as raw SQL after WHERE, so it must be a complete condition; null or ""
	 * selects every function. The HashMap maps the Integer id to its name in no set order.
	 */
	public Map getAllFunctionNamesID(String where) throws Exception{
		String query = "select id,function_name from r_function ";
		if(where!=null && !where.equals(""))
			query += " WHERE " + where;
		PreparedStatement prep = connection().prepareStatement(query);
		ResultSet rs = prep.executeQuery();
		Map map = new HashMap();
		while(rs.next()){
			int id = rs.getInt("id");
			String functionName = rs.getString("function_name");
			map.put(id,functionName);
		}
		return map;
	}
	/**
	 * Replaces a peer's whole package list in one transaction: delete its rows, insert one row per
	 * package, commit. Any exception rolls back, so the old list stays, and is rethrown; an empty
	 * list leaves the peer with no rows. Returns true when it completes, since failures throw.
	 */
	public boolean updatePeerPackage(String peerName,ArrayList<PeerPackage> pps)throws Exception{
		try {
			// start transaction
			connection().setAutoCommit(false);
			PreparedStatement prep = connection().prepareStatement("DELETE FROM peer_packages WHERE peername=?");
			prep.setString(1, peerName);
			prep.executeUpdate();
			prep.close();

			PreparedStatement ins = connection().prepareStatement("INSERT INTO peer_packages(peername,packagename,version,lastchecked) VALUES(?,?,?,?)");

			for(PeerPackage pp : pps){
				// ### column 1
				ins.setString(1, peerName);
				// ### column 2
				ins.setString(2, pp.getPackagename());
				// ### column 3
				ins.setString(3, pp.getVersion());
				// ### column 4
				ins.setTimestamp(4, new java.sql.Timestamp(pp.getLastchecked().getTime()));

				ins.executeUpdate();
			}
			ins.close();

			// commit transaction
			connection().commit();
		} catch (Exception e) {
			connection().rollback();
			throw(e);
		} finally {
			// set default auto-commit
			connection().setAutoCommit(true);
		}
		return true;
	}
	
	/**
	 * For one package, maps each distinct version to the comma-separated peers that have it. The
	 * same name is bound twice, once for the correlated subquery and once for the outer WHERE. The
	 * LinkedHashMap keeps the row order of the grouped result.
	 */
	@SuppressWarnings("unchecked")
	public Map getPackageInfo(String packagename) throws Exception{
		StringBuffer sql = new StringBuffer();
		sql.append("select a.version, ");
		sql.append("(select CONCAT(GROUP_CONCAT(cast(b.peername as CHAR(8000)) SEPARATOR ', '), ', ') from peer_packages as b where b.packagename=? and b.version=a.version ) as peers ");
		sql.append("from peer_packages as a ");
		sql.append("where a.packagename=? ");
		sql.append("group by a.version ");
		
		PreparedStatement prep = connection().prepareStatement(sql.toString());
		prep.setString(1, packagename);
		prep.setString(2, packagename+"");
		ResultSet rs = prep.executeQuery();
		LinkedHashMap map = new LinkedHashMap();
		while(rs.next()){
			String version = rs.getString("version");
			String peers = rs.getString("peers");
			// peers ends in ", ", and cutting at the last comma removes it, e.g. "p1, p2, "
			// becomes "p1, p2".
			map.put(version,peers.substring(0,peers.lastIndexOf(",")));
		}
		rs.close();
		prep.close();
		return map;
	}
	
	/**
	 * Returns the ids of the folders that come before the named folder in group-then-folder
	 * display order, e.g. folders A(1), B(2), C(3) and name "C" give [1, 2], and "A" gives [].
	 * Stops at the first folder with that name; if no folder has the name, every folder id is
	 * returned.
	 */
	public List getDefaultHierarchyDependsIds(String folderName) throws Exception{
		String query = "";
		query += "select a.id,a.folder_name from folder as a ";
		query += " left outer join function_group as b on a.group_uid = b.group_uid ";
		query += " order by b.disp_order, a.disp_order  ";
		PreparedStatement prep = connection().prepareStatement(query);
		ResultSet rs = prep.executeQuery();
		ArrayList ids = new ArrayList();
		boolean run = true;
		while (rs.next() && run){
			Integer i = rs.getInt("id");
			String fn = rs.getString("folder_name");
			if(fn.equals(folderName)){
				run = false;				
			} else{
				ids.add(i);
			}
		}
		return ids;
	}
	
	/**
	 * Ids of the folders linked to this one in folder_dependencies, autoboxed to Integer.
	 */
	public List listRelatedFolderIds(int folderId) throws Exception{
		PreparedStatement prep = connection().prepareStatement("select related_folder_id from folder_dependencies where folder_id=?");
		prep.setInt(1,folderId);
		ResultSet rs = prep.executeQuery();
		ArrayList list = new ArrayList();
		while(rs.next()){
			list.add(rs.getInt("related_folder_id"));
		}		
		return list;	
	}
	/**
	 * Full replacement of a folder's dependencies: existing rows are deleted, then one row is
	 * inserted per id, so an empty list clears them. The two steps are not wrapped in a
	 * transaction here.
	 */
	public void updateRelatedFolderIds(int folderId,List<Integer> relatedFolderIds)throws Exception{
		
		PreparedStatement del = connection().prepareStatement("DELETE from folder_dependencies where folder_id=?");
		del.setInt(1, folderId);
		del.executeUpdate();
		del.close();
		
		PreparedStatement prep = connection().prepareStatement("INSERT INTO folder_dependencies(folder_id,related_folder_id) VALUES(?,?)");
		for(Integer i : relatedFolderIds){
			prep.setInt(1, folderId);
			prep.setInt(2, i);
			prep.executeUpdate();
		}
		prep.close();
	}
	
	
	/**
	 * In one transaction, gives each listed function a fresh link to the tag, deleting any old one
	 * first so it is never doubled. With addOnTop the tag also becomes the owner tag. The three
	 * statements are prepared once and rebound per function; an empty array commits without
	 * changes.
	 */
	public void addTag4Package(int tagId,int[] functionIds,boolean addOnTop) throws Exception {
		try{
			// start transaction
			connection().setAutoCommit(false);
			
			PreparedStatement prep = connection().prepareStatement("DELETE FROM function_tags WHERE function_id=? and tag_id=?");
			PreparedStatement prep1 = connection().prepareStatement("insert into function_tags(function_id,tag_id)  VALUES(?,?)");
			PreparedStatement prep2 = connection().prepareStatement("UPDATE r_function SET owner_tag_id=? WHERE id=?");
			
			for(int i=0;i<functionIds.length;i++){
				
				prep.setInt(1, functionIds[i]);
				prep.setInt(2,tagId);
				prep.executeUpdate();
				log.debug("tags deleted");
				prep1.setInt(1, functionIds[i]);
				prep1.setInt(2,tagId);
				prep1.executeUpdate();
				log.debug("tags added");
				if(addOnTop){
					prep2.setInt(1,tagId);
					prep2.setInt(2,functionIds[i]);
					prep2.executeUpdate();
				}	
				
			}
			prep.close();
			prep1.close();
			prep2.close();
			
			// commit transaction
			connection().commit();
			
		} catch(Exception ex) {
			// roll back transaction on exception
			connection().rollback();
			throw(ex);
		} finally {
			// set default auto-commit
			connection().setAutoCommit(true);
		}
		
	}
	/**
	 * In one transaction, removes the tag link from each function and then resets owner_tag_id to
	 * the tag of its remaining link with the lowest function_tags.id, or NULL when none remain.
	 * Example: links 5 (tag 9) and 8 (tag 3), removing tag 9, make tag 3 the owner. The owner is
	 * recomputed even when the removed tag was not the owner.
	 */
	public void removeTag4Package(int tagId,int[] functionIds) throws Exception {
		try{
			// start transaction
			connection().setAutoCommit(false);

			connection().setAutoCommit(false);
			
			for(int i=0;i<functionIds.length;i++){
				PreparedStatement prep = connection().prepareStatement("DELETE FROM function_tags WHERE function_id=? and tag_id=?");
				prep.setInt(1, functionIds[i]);
				prep.setInt(2,tagId);
				prep.executeUpdate();
				prep.close();
				log.debug("tags deleted");
				// The correlated subquery reads function_tags for r_function.id, so it picks from
				// the links left after the delete just above.
				PreparedStatement prep2 = connection().prepareStatement("update r_function set owner_tag_id=(select tag_id from function_tags where function_id=r_function.id order by id limit 1) where id=?");
				prep2.setInt(1, functionIds[i]);
				prep2.executeUpdate();
				prep2.close();
			}
			
			// commit transaction
			connection().commit();
			
		} catch(Exception ex) {
			// roll back transaction on exception
			connection().rollback();
			throw(ex);
		} finally {
			// set default autocommit
			connection().setAutoCommit(true);
		}		
	}
	
	/**
	 * Works on function_followtags in one transaction: each function's link to the tag is deleted,
	 * and re-added only when followTagOnTop is true. Passing false therefore removes the follow
	 * tag from every listed function.
	 */
	public void addNotificationTag4Package(int tagId,int[] functionIds,boolean followTagOnTop) throws Exception {
		try{
			// start transaction
			connection().setAutoCommit(false);

			PreparedStatement prep = connection().prepareStatement("DELETE FROM function_followtags WHERE function_id=? and tag_id=?");
			PreparedStatement prep1 = connection().prepareStatement("insert into function_followtags(function_id,tag_id)  VALUES(?,?)");
			
			for(int i=0;i<functionIds.length;i++){
				
				prep.setInt(1, functionIds[i]);
				prep.setInt(2,tagId);
				prep.executeUpdate();

				if(followTagOnTop){
					prep1.setInt(1, functionIds[i]);
					prep1.setInt(2,tagId);
					prep1.executeUpdate();
				}
				
			}
			prep.close();
			prep1.close();
			
			// commit transaction
			connection().commit();
			
		} catch(Exception ex) {
			// roll back transaction on exception
			connection().rollback();
			throw(ex);
		} finally {
			// set default autocommit
			connection().setAutoCommit(true);
		}
		
		
	}
}
