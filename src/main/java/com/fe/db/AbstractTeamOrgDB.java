/*
 * Shared tag queries for any kind of item. Subclasses name the tag table, the item-to-tag link
 * table, the item id column and a second link table of followed tags, and each method pastes those
 * names into SQL while binding only the values. Each method prepares a statement on connection(),
 * runs it and closes it before returning, so no state is kept between calls. Tags whose names
 * start with 'usr' survive the bulk replace methods, and 'thm-' is stripped when theme names are
 * read. Rows come back as column maps from BasicRowProcessor or as plain lists of ids or names.
 */
package com.fe.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.dbutils.BasicRowProcessor;

public abstract class AbstractTeamOrgDB extends SuperDB{
	/**
	 * These four names are concatenated into SQL text, not bound, so they must be valid
	 * identifiers; both link tables need an id column, a tag_id column and the item column named
	 * by getTagItemId.
	 */
	public abstract String getTagTable();
	public abstract String getTagItemTable();
	public abstract String getTagItemId();
	public abstract String getTagItemFollowTable();

	/**
	 * Each row of the tag table becomes a map from column name to value, sorted by tagname; an
	 * empty table gives an empty Vector.
	 */
	public Vector getTags() throws Exception{
		Vector list = new Vector();
		PreparedStatement ps = connection().prepareStatement("select * FROM " + getTagTable() + " ORDER BY tagname");
		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			list.add(new BasicRowProcessor().toMap(rs));
		}rs.close();ps.close();
		return list;
	}

	public Vector getTagsDetails(String[] tagNames) throws Exception{
		Vector list = new Vector();
		String tagNameString = null;
		for(int i=0; i < tagNames.length; i++){
			// Builds one placeholder per name, so three names give "?,?,?"; an empty array leaves
			// it null, no query runs and an empty Vector is returned.
			tagNameString = (tagNameString == null)? "?" : tagNameString + ",?";
		}
		if(tagNameString != null){
			String tagSQL = "select * FROM " + getTagTable() + " WHERE tagname IN (" + tagNameString + ") ORDER BY tagname";
			PreparedStatement ps = connection().prepareStatement(tagSQL);
			for(int i=0; i < tagNames.length; i++){
				ps.setString(i + 1, tagNames[i]);
			}
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				list.add(new BasicRowProcessor().toMap(rs));
			}rs.close();ps.close();
		}
		return list;
	}

	/**
	 * Plain Integer tag ids linked to the item, in whatever order the database returns them, since
	 * there is no ORDER BY.
	 */
	public Vector getTagIds4Item(int itemId) throws Exception {
	    PreparedStatement ps = connection().prepareStatement("select tag_id FROM " + getTagItemTable() + " WHERE " + getTagItemId() + "=?");
	    ps.setInt(1, itemId);ResultSet rs = ps.executeQuery();
	    Vector list = new Vector();
	    while (rs.next()) {
	        int tagId = rs.getInt("tag_id");list.add(Integer.valueOf(tagId));
	    }rs.close();ps.close();return list;
	}

	/**
	 * Same as getTagIds4Item but reads the followed-tag link table.
	 */
	public Vector getFollowTagIds4Item(int itemId) throws Exception {
	    PreparedStatement ps = connection().prepareStatement("select tag_id FROM " + getTagItemFollowTable() + " WHERE " + getTagItemId() + "=?");
	    ps.setInt(1, itemId);ResultSet rs = ps.executeQuery();
	    Vector list = new Vector();
	    while (rs.next()) {
	        int tagId = rs.getInt("tag_id");list.add(Integer.valueOf(tagId));
	    }rs.close();ps.close();return list;
	}

	/**
	 * With mode equal to SchedulerDB.REMOVE_BEFORE_UPDATE every existing link of the item is
	 * deleted first; any other mode only adds. Each element of tagIds must be a String holding an
	 * integer, else the cast or parseInt throws, and rows inserted before that element are not
	 * undone here. Nothing skips ids that are already linked.
	 */
	public void updateTagIds4Item(int itemId, Vector tagIds, int mode) throws Exception {
	    PreparedStatement ps = null;
	    if (SchedulerDB.REMOVE_BEFORE_UPDATE == mode) {
	        PreparedStatement psTagItems = connection().prepareStatement("DELETE FROM " + getTagItemTable() + " WHERE " + getTagItemId() + "=?");
	        psTagItems.setInt(1, itemId);psTagItems.executeUpdate();psTagItems.close();
	    } ps = connection().prepareStatement("INSERT INTO " + getTagItemTable() + "(" + getTagItemId() + ",tag_id) VALUES(?,?)");
	    for (Iterator iterator = tagIds.iterator(); iterator.hasNext();) {
	        ps.setInt(1, itemId);ps.setInt(2, Integer.parseInt((String) iterator.next()));ps.executeUpdate();
	    }ps.close();
	}

	/**
	 * Removes only the one link between this item and this tag; a missing link is not an error, as
	 * the DELETE just affects no rows.
	 */
	public void removeTagIds4Item(int itemId, int tagId) throws Exception {
	    PreparedStatement psTagItems = connection().prepareStatement("DELETE FROM " + getTagItemTable() + " WHERE " + getTagItemId() + "=? and tag_id=?");
	    psTagItems.setInt(1, itemId);psTagItems.setInt(2, tagId);psTagItems.executeUpdate();psTagItems.close();
	}

	/**
	 * Replaces the item's non-user tags: deletes links whose tag name does not start with 'usr',
	 * then inserts one link per id in tagIds. A link whose tag row no longer exists is kept,
	 * because the outer join gives a NULL name and a comparison with NULL is not true. A null
	 * element in tagIds fails when it is unboxed for setInt.
	 */
	public void updateItemTagIds(int docId, List<Integer> tagIds) throws Exception {
	    /*
	     * user tags (names starting with 'usr') are not deleted
	     */
	    String userTagSql = "";
	    
	    if (DB_TYPE_MARIADB.equalsIgnoreCase(dbType)) {
	        // MariaDB will not let a DELETE read the same table in a direct subquery, so the id
	        // list is wrapped in the derived table temp_table, which is materialised first.
	        userTagSql = "DELETE FROM " + getTagItemTable() + "  WHERE id IN (select * from "
	                + "(select a.id from " + getTagItemTable() + " as a left outer join " + getTagTable() + " as b on a.tag_id = b.id "
	                        + "where " + getTagItemId() + "=? and left(b.tagname,3)<>'usr') temp_table ) ";
	 	    		
	    } else{
	    	userTagSql = "DELETE FROM " + getTagItemTable() + "  WHERE id IN (select a.id from " + getTagItemTable() + " as a left outer join " + getTagTable() + " as b on a.tag_id = b.id "
	                + "where " + getTagItemId() + "=? and left(b.tagname,3)<>'usr') ";
		}
	    
	    PreparedStatement psTagItems = connection().prepareStatement(userTagSql);
	    psTagItems.setInt(1, docId);psTagItems.executeUpdate();psTagItems.close();
	    PreparedStatement ps = connection().prepareStatement("INSERT INTO " + getTagItemTable() + "(" + getTagItemId() + ",tag_id) VALUES(?,?)");
	    for (Iterator iterator = tagIds.iterator(); iterator.hasNext();) {
	        Integer tagId = (Integer) iterator.next();
	        ps.setInt(1, docId);
	        ps.setInt(2, tagId);
	        ps.executeUpdate();
	    }
	    ps.close();

	}

	/**
	 * Same replace rule as updateItemTagIds, applied to the followed-tag link table; tags starting
	 * with 'usr' are kept there too.
	 */
	public void updateFollwerTagIds(int docId, List<Integer> tagIds) throws Exception {
	    String userTagSql = "";
	    
	    if (DB_TYPE_MARIADB.equalsIgnoreCase(dbType)) {
	        userTagSql = "DELETE FROM " + getTagItemFollowTable() + "  WHERE id IN (select * from "
	                + "(select a.id from " + getTagItemFollowTable() + " as a left outer join " + getTagTable() + " as b on a.tag_id = b.id "
	                        + "where " + getTagItemId() + "=? and left(b.tagname,3)<>'usr') temp_table ) ";
	 	    		
	    } else{
	    	userTagSql = "DELETE FROM " + getTagItemFollowTable() + "  WHERE id IN (select a.id from " + getTagItemFollowTable() + " as a left outer join " + getTagTable() + " as b on a.tag_id = b.id "
	                + "where " + getTagItemId() + "=? and left(b.tagname,3)<>'usr') ";
		}
	    
	    PreparedStatement psTagItems = connection().prepareStatement(userTagSql);
	    psTagItems.setInt(1, docId);psTagItems.executeUpdate();psTagItems.close();
	    PreparedStatement ps = connection().prepareStatement("INSERT INTO " + getTagItemFollowTable() + "(" + getTagItemId() + ",tag_id) VALUES(?,?)");
	    for (Iterator iterator = tagIds.iterator(); iterator.hasNext();) {
	        Integer tagId = (Integer) iterator.next();
	        ps.setInt(1, docId);
	        ps.setInt(2, tagId);
	        ps.executeUpdate();
	    }
	    ps.close();
	}

    /**
     * Theme names of the item's tags that start with 'thm-'. SQL replace removes every 'thm-' in
     * the name, not just the prefix, so 'thm-oil' becomes 'oil'.
     */
    public List getThemeTags(int docId) throws Exception {
	    PreparedStatement ps = connection().prepareStatement("select replace(b.tagname,'thm-','') as theme"
	            + " FROM "
	            + getTagItemTable()
	            + " as a "
	            + "left outer join " + getTagTable() + " as b on a.tag_id=b.id "
	            + "where a." + getTagItemId() + "=? and left(b.tagname,4)='thm-' ");
	    ps.setInt(1, docId);
	    ResultSet rs = ps.executeQuery();
	    List list = new ArrayList();
	    while (rs.next()) {
	        String col = rs.getString("theme");
	        list.add(col);
	    }
	    rs.close();
	    ps.close();
	    return list;
	}

    /**
     * Reads any tag by id, theme or not, and strips 'thm-' from its name; a tag named 'grains'
     * comes back unchanged, and an unknown id gives null.
     */
    public String getThemeTagName(int tagId) throws Exception {
        PreparedStatement ps = connection().prepareStatement(
        		"select replace(a.tagname,'thm-','') as theme" + " FROM " + getTagTable() + " as a " + "where id=?");
        ps.setInt(1, tagId);
        ResultSet rs = ps.executeQuery();
        String tagname = null;
        if (rs.next()) {
            tagname = rs.getString("theme");
        }
        rs.close();
        ps.close();
        return tagname;
    }


	/**
	 * Names of all linked tags except those starting with 'usr-', with 'thm-' removed in Java.
	 * Links to missing tags drop out because the NULL name fails the WHERE test, so replaceAll
	 * never sees null. This filter checks the four characters 'usr-', while the replace methods
	 * above keep any name starting with the three characters 'usr'.
	 */
	public ArrayList getThemeNames4Item(int docId) throws Exception {
	    PreparedStatement ps = connection().prepareStatement(
	    		"select b.tagname" 	   + 
	    		" FROM " 		   	   + 
	    		getTagItemTable()  	   + 
	    		" as a "           	   + 
	    		"left outer join " 	   + 
	    		getTagTable()      	   + 
	    		" as b on a.tag_id=b.id " +
	    		"WHERE a." 			   + 
	    		getTagItemId() 		   + 
	    		"=? and left(b.tagname,4)<>'usr-'");
	    ps.setInt(1, docId);
	    ResultSet rs = ps.executeQuery();
	    ArrayList names = new ArrayList();
	    while (rs.next()) {
	        String name = rs.getString("tagname");
	        name = name.replaceAll("thm-", "");
	        names.add(name);
	    }rs.close();ps.close();return names;
	}

	/**
	 * Same as getThemeNames4Item but over the followed-tag link table.
	 */
	public ArrayList getFollowTags4Item(int docId) throws Exception {
	    PreparedStatement ps = connection().prepareStatement(
	    		"select b.tagname" 	   + 
	    		" FROM " 		   	   + 
	    		getTagItemFollowTable()  	   + 
	    		" as a "           	   + 
	    		"left outer join " 	   + 
	    		getTagTable()      	   + 
	    		" as b on a.tag_id=b.id " +
	    		"WHERE a." 			   + 
	    		getTagItemId() 		   + 
	    		"=? and left(b.tagname,4)<>'usr-'");
	    ps.setInt(1, docId);
	    ResultSet rs = ps.executeQuery();
	    ArrayList names = new ArrayList();
	    while (rs.next()) {
	        String name = rs.getString("tagname");
	        name = name.replaceAll("thm-", "");
	        names.add(name);
	   }rs.close();ps.close();return names;
	}

	/**
	 * Looks up the fixed users table by svn_username and returns the first matching row as a map,
	 * or an empty HashMap, never null, when none matches.
	 */
	public Map getSVNUser4WikiUser(String userName) throws Exception{
	      Map user = null;
	      PreparedStatement ps = connection().prepareStatement("SELECT * FROM users where svn_username=?");
	      ps.setString(1, userName);
	      ResultSet rs = ps.executeQuery();
	      user = new HashMap();
	      if(rs.next()){
	    	  user = new BasicRowProcessor().toMap(rs);
	      }rs.close();ps.close();
	      return user;
	}
}
