/*
 * Reads and writes the SQL Server tables behind functions (r_function), folders, function groups,
 * tags, folder dependencies and peer package lists, using JDBC prepared statements on the
 * inherited connection(). Row queries turn each row into a Map keyed by column name with
 * commons-dbutils BasicRowProcessor. Several queries build an "stags" column with a FOR XML
 * PATH('') subquery, which joins tag names into one string such as "alpha, beta, " with a trailing
 * separator. Display order comes from function_group.disp_order, then folder.disp_order, then
 * r_function.disp_order. updatePeerPackage and the *Tag4Package methods switch off auto-commit,
 * commit at the end, and roll back and rethrow on failure; the other writes run in the
 * connection's current commit mode.
 */
package com.fe.db.sqlserver;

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

public class RFunctionDBSQL extends RFunctionDB {

	/**
	 * Only addTag4Package and removeTag4Package write to this logger, at debug level.
	 */
	private Logger log = Logger.getLogger(RFunctionDBSQL.class);
    /**
     * Holds no state of its own; every method fetches the connection through the inherited
     * connection() each time.
     */
    public RFunctionDBSQL()  {
       
        
    }
    
    @Override
	public String getFolderName(int folder_id) throws Exception {
		PreparedStatement st = connection().prepareStatement(
				"Select folder_name  FROM  folder  WHERE id=?");
		st.setInt(1,folder_id);
		ResultSet rs = st.executeQuery();
		String folder_name = null;
		while (rs.next()) {
			folder_name = rs.getString(1);
		}
		return folder_name;
	}

    @Override
	public void updateWikiDone(int function_id,int is_wiki_done) throws Exception {
        // Sets only the flag column; last_modified is left unchanged.
        PreparedStatement st = connection().prepareStatement(
        "UPDATE r_function set is_wiki_done=? where  id=?");
        st.setInt(1,is_wiki_done);
        st.setInt(2,function_id);
        st.executeUpdate();
        st.close();
        
    }

    @Override
	public void updateFunctionOrder(int[] function_ids) throws Exception {
        // Array position gives the new order, starting at 1: for [42, 7, 19], function 42 gets 1,
        // 7 gets 2 and 19 gets 3. Functions not in the array keep their old disp_order.
        PreparedStatement st = connection().prepareStatement(
        "UPDATE r_function set disp_order=? where  id=?");
        for (int i = 0; i < function_ids.length; i++) {
            st.setInt(1,i+1);
            st.setInt(2,function_ids[i]);
            st.executeUpdate();
            
        }
        
    }
    
    @Override
	public void updateFunctionDeleted(int function_ids) throws Exception {
        // Soft delete: the row stays and only deletedon gets the current time, which the list
        // queries turn into the deleteddays column.
        PreparedStatement st = connection().prepareStatement(
        "UPDATE r_function set deletedon=? where  id=?");
        st.setTimestamp(1,new Timestamp((new java.util.Date()).getTime()));
        st.setInt(2,function_ids);
        st.executeUpdate();
        
    }
    
    
    @Override
	public void updateFolderOrder(int[] folder_ids) throws Exception {
        // Same 1-based scheme as updateFunctionOrder, e.g. [5, 3] gives folder 5 order 1 and
        // folder 3 order 2.
        PreparedStatement st2 = connection().prepareStatement(
        "UPDATE folder set disp_order=? where  id=?");
        for (int i = 0; i < folder_ids.length; i++) {
            st2.setInt(1,i+1);
            st2.setInt(2,folder_ids[i]);
            st2.executeUpdate();
        }
        
    }    
    
    @Override
	public List listRFunctions() throws Exception {
        // deleteddays is the number of days since deletedon; when deletedon is NULL, datediff
        // yields NULL and ISNULL substitutes 7. stags joins the function's tag names
        // alphabetically, e.g. "alpha, beta, ".
        String sql = " Select a.*,ISNULL(datediff(day,a.deletedon,getdate()),7) as deleteddays, b.folder_name," +
        		"d.tagname as owner_tag," +
        		"(select cast(tags.tagname+', ' as VARCHAR(MAX)) from function_tags as st left outer join tags on tags.id=st.tag_id   where st.function_id=a.id  order by tags.tagname FOR xml path('') ) as stags ";
        sql = sql + " FROM  r_function as a ";
        sql = sql + " left outer join folder as b on a.folder_id=b.id ";
        sql = sql + " left outer join function_group as c on c.group_uid=b.group_uid ";
        sql = sql + " left outer join tags as d on d.id=a.owner_tag_id ";
        // Left joins keep functions that have no folder or group; their NULL group and folder
        // orders sort ahead of the others under SQL Server's ascending NULL ordering.
        sql = sql + " order by c.disp_order,b.disp_order,a.disp_order,a.function_name ";
        PreparedStatement st = connection().prepareStatement(sql);
        ResultSet rs = st.executeQuery();
        Vector v = new Vector();
        while (rs.next()) {
			// A new processor is made for each row, and each map holds every selected column of
			// that row.
			BasicRowProcessor processor = new BasicRowProcessor();
			Map map = processor.toMap(rs);
			v.add(map);
        }
        return v;
    }
    
	@Override
	public List listAllRFunctionNames() throws Exception {
		// Returns names of all rows, including soft-deleted ones, in no defined order.
		PreparedStatement st = connection().prepareStatement(
				"Select function_name  FROM  r_function ");
		ResultSet rs = st.executeQuery();
		Vector v = new Vector();
		while (rs.next()) {
			v.add(rs.getString(1));
		}
		return v;
	}
	
	@Override
	public List listAllRScriptNames(int folderid) throws Exception {
		// Returns script file names of one folder in display order; an unknown folder id gives an
		// empty list.
		PreparedStatement st = connection().prepareStatement(
				"Select script_file FROM  r_function where folder_id=? order by disp_order");
		st.setInt(1, folderid);
		ResultSet rs = st.executeQuery();
		Vector v = new Vector();
		while (rs.next()) {
			v.add(rs.getString(1));
		}
		return v;
	}    
    //autocomplete
    @Override
	public List autoCompleteFunctions(String function_name) throws Exception {
      //input may be prefixed with a theme, as theme:function_name
    	String theme=null;
    	// Splits an optional "theme:name" prefix. "thm:abc" gives theme "thm" and name "abc";
    	// "a:b:c" keeps only "a" and "b". "thm:" splits to length 1 because split drops trailing
    	// empty strings, so the second branch sets theme "thm" and clears the name. After the
    	// first branch the name no longer holds a colon, so the two branches never both run.
    	if(function_name.contains(":")&&function_name.split(":").length>1){
    		theme=function_name.split(":")[0];
    		function_name=function_name.split(":")[1];
    	}
    	if(function_name.contains(":")&&function_name.split(":").length==1){
    		theme=function_name.split(":")[0];
    		function_name=null;
    	}
    	
    	
        String sql = "select a.id,a.function_name,c.group_name,b.folder_name,a.last_modified, " +
	" (select cast(tags.tagname+', ' as VARCHAR(MAX)) from function_tags as st  left outer join tags on tags.id=st.tag_id WHERE st.function_id=a.id  order by tags.tagname FOR xml path('') ) as stags "; 
        sql = sql+" from r_function as a ";
        sql = sql+" left outer join folder as b on a.folder_id=b.id ";
        sql = sql+" left outer join function_group as c on b.group_uid = c.group_uid ";
        // Also drops functions whose folder has no group, because NULL <> 'trash' does not
        // evaluate to true.
        sql = sql+" where c.group_uid <> 'trash' ";
        if(function_name!=null)
        sql = sql+" AND a.function_name like ? ";
        
        
        // A theme matches a tag stored as "thm-" plus the theme text, e.g. theme "finance" looks
        // for tag "thm-finance".
        if(theme!=null)
        sql = sql + "	 AND a.id in" +
        		" (select function_id from function_tags left outer join tags on function_tags.tag_id = tags.id where tags.tagname=? ) ";
        
        sql = sql +		" order by c.disp_order, b.disp_order,a.disp_order ";
        PreparedStatement st = connection().prepareStatement(sql);
        // Parameters are bound in the order their clauses were appended, so index is 1 or 2
        // depending on which filters are present.
        int index=1;
        if(function_name!=null)
        	st.setString(index++, "%"+function_name+"%");
        if(theme!=null)
        	st.setString(index++, "thm-"+theme.trim());
        ResultSet rs = st.executeQuery();
        List v = new ArrayList();
        while (rs.next()) {
			Map map = new BasicRowProcessor().toMap(rs);
			v.add(map);
        }
        return v;
    }


    
	@Override
	public List<Map> listOfFunctions(int folder_id) throws Exception {
		// Returns every column of the folder's functions in display order, including soft-deleted
		// ones.
		PreparedStatement st = connection().prepareStatement(
				"Select * FROM  r_function where folder_id=? order by disp_order");
		st.setInt(1, folder_id);
		ResultSet rs = st.executeQuery();
		List<Map> v = new ArrayList<Map>();
		while (rs.next()) {
			BasicRowProcessor processor = new BasicRowProcessor();
			Map map = processor.toMap(rs);
			v.add(map);
		}
		return v;
	}    
    
	@Override
	public Map getRFunction(int id) throws Exception {
		// Returns the single function with this id, enriched with folder name, owner tag name,
		// deleteddays and stags, or null when the id does not exist.
		String sql = "Select a.*,b.folder_name,ISNULL(datediff(day,a.deletedon,getdate()),7) as deleteddays ,b.folder_name,c.tagname as owner_tag," +
    	"(select cast(tags.tagname+', ' as VARCHAR(MAX)) from function_tags as st  left outer join tags on tags.id=st.tag_id   where st.function_id=a.id  order by tags.tagname FOR xml path('') ) as stags "+
    	"  FROM  r_function as a " +
    	" left outer join tags as c on c.id=a.owner_tag_id " +
    	"";
        sql = sql+" left outer join folder as b on a.folder_id=b.id ";
    	sql = sql+ " WHERE  a.id=? ORDER BY a.function_name ";
        
        PreparedStatement st = connection().prepareStatement(sql);
        st.setInt(1,id);
        ResultSet rs = st.executeQuery();
        Map map = null;
        if (rs.next()) {
        	BasicRowProcessor processor = new BasicRowProcessor();
			map = processor.toMap(rs);
        } 
        return map;
    }
	@Override
	public Map getRFunctionForScriptFile(String scriptFile) throws Exception {
		// When several rows share a script file, the first row by function_name is the one
		// returned; null when none match.
		String sql = "Select a.*,b.folder_name,"+
    	"(select cast(tags.tagname+', ' as VARCHAR(MAX)) from function_tags as st  left outer join tags on tags.id=st.tag_id   where st.function_id=a.id  order by tags.tagname FOR xml path('') ) as stags "+
    	"  FROM  r_function as a " +
    	"";
        sql = sql+" left outer join folder as b on a.folder_id=b.id ";
    	sql = sql+ " WHERE  a.script_file=? ORDER BY a.function_name ";
        
        PreparedStatement st = connection().prepareStatement(sql);
        st.setString(1,scriptFile);
        ResultSet rs = st.executeQuery();
        Map map = null;
        if (rs.next()) {
        	BasicRowProcessor processor = new BasicRowProcessor();
			map = processor.toMap(rs);
        } 
        return map;
    }    
    @Override
	public Vector getRFunctions(Vector function_names) throws Exception {

        // The list starts with the literal '' so the IN clause is never empty. For two names it
        // becomes "'',?,?" once the trailing comma is cut; for an empty vector it is just "''" and
        // matches only empty names.
        String names_list ="'',";
        for(Iterator it=function_names.iterator();it.hasNext();){
        	it.next();
        	names_list+="?,";
         }
        names_list = names_list.substring(0, names_list.length()-1);
		String sql = "Select a.*,ISNULL(datediff(day,a.deletedon,getdate()),7) as deleteddays ,b.folder_name," +
    	"(select cast(tags.tagname+', ' as VARCHAR(MAX)) from function_tags as st  left outer join tags on tags.id=st.tag_id   where st.function_id=a.id  order by tags.tagname FOR xml path('') ) as stags "+
    	"  FROM  r_function as a ";
        sql = sql+" left outer join folder as b on a.folder_id=b.id ";
    	sql = sql+ " WHERE  a.function_name IN ("+names_list+") ORDER BY a.function_name ";
        
        PreparedStatement st = connection().prepareStatement(sql);
        int index=1;
        for(Iterator it=function_names.iterator();it.hasNext();){
        	// Elements are bound through String.valueOf, so non-String values are compared by
        	// their toString text and a null element becomes the text "null".
        	st.setString(index++, String.valueOf(it.next()));
        }
        ResultSet rs = st.executeQuery();
        Vector v = new Vector();
        while (rs.next()) {
        	BasicRowProcessor processor = new BasicRowProcessor();
			Map map = processor.toMap(rs);
			v.add(map);
        } 
        return v;

    }


	@Override
	public List listFunctionGroups() throws Exception {
		// Returns every group row in display order.
		String sql = "Select * from function_group ORDER BY disp_order";
		PreparedStatement st = connection().prepareStatement(sql);
		ResultSet rs = st.executeQuery();
		Vector v = new Vector();
		while (rs.next()) {
			BasicRowProcessor processor = new BasicRowProcessor();
			Map map = processor.toMap(rs);
			v.add(map);
		}
		return v;
	}

    @Override
	public Map getRFunction(String function_name) throws Exception {
        // Looks up by exact name with no soft-delete filter, and returns the first match or null.
        PreparedStatement st = connection().prepareStatement(
        "Select *  FROM  r_function WHERE  function_name=?");
        st.setString(1,function_name);
        ResultSet rs = st.executeQuery();
        Map map=null;
        if (rs.next()) {
             BasicRowProcessor processor = new BasicRowProcessor();
             map = processor.toMap(rs);
        } 
        return map;
    }
    /* (non-Javadoc)
     * @see com.fe.db.RFunctionDB#createFunction(int, java.lang.String, java.lang.String, int)
     */
    @Override
	public int createFunction(int folder_id, String function_name,String script_file, int is_class) throws Exception {
        // last_modified is set to now; disp_order is not set here. Returns the generated id, or 0
        // when the driver returns no key.
        PreparedStatement st = connection().prepareStatement(
        "INSERT INTO r_function(folder_id,function_name,script_file,last_modified,is_class) VALUES(?,?,?,?,?)",Statement.RETURN_GENERATED_KEYS);
        st.setInt(1,folder_id);
        st.setString(2,function_name);
        st.setString(3,script_file);
        st.setTimestamp(4,new Timestamp((new java.util.Date()).getTime()));
        st.setInt(5,is_class);
        st.executeUpdate();
        int new_function_id=0;
        ResultSet rsgkeys=st.getGeneratedKeys();
        if(rsgkeys.next()){
        	new_function_id=rsgkeys.getInt(1);
        }        
        st.close();
        return new_function_id;
    }
    
    @Override
	public void renameFunction(int function_id, String function_name,String script_file) throws Exception {
        // Renaming also refreshes last_modified.
        PreparedStatement st = connection().prepareStatement("UPDATE r_function SET function_name=?,script_file=?,last_modified=? WHERE id=?");
        st.setString(1, function_name);
        st.setString(2, script_file);
        st.setTimestamp(3,new Timestamp((new java.util.Date()).getTime()));
        st.setInt(4,function_id);
        st.executeUpdate();
    }
    
    @Override
	public void updatedOwnerIDNow(int userTagID, int function_id) throws Exception {
        // Updates owner_tag_id and last_modified together; function_tags is not touched.
        PreparedStatement st = connection().prepareStatement("UPDATE r_function SET last_modified=?,owner_tag_id=? WHERE id=?");
        st.setTimestamp(1,new Timestamp((new java.util.Date()).getTime()));
        st.setInt(2, userTagID);
        st.setInt(3,function_id);
        st.executeUpdate();
    }


    /* (non-Javadoc)
     * @see com.fe.db.RFunctionDB#deleteFunction(int)
     */
    @Override
	public void deleteFunction(int function_id) throws Exception {
        // Deletes the function row first and then its tag links, as two separate statements with
        // no explicit transaction.
        PreparedStatement st = connection().prepareStatement("DELETE r_function  WHERE id=?");
        st.setInt(1,function_id);
        st.executeUpdate();
        PreparedStatement st2 = connection().prepareStatement("DELETE function_tags  WHERE function_id=?");
        st2.setInt(1,function_id);
        st2.executeUpdate();
        
    }

    /* (non-Javadoc)
     * @see com.fe.db.RFunctionDB#updateFunctionFolder(int, int)
     */
    @Override
	public void updateFunctionFolder(int function_id, int folder_id) throws Exception {
        
    	// Moves the function, then places it last in the new folder. The max is taken after the
    	// move, so it includes the function itself: with orders 1, 2, 3 in the folder and the
    	// moved function at 1, it ends at 4.
    	PreparedStatement st = connection().prepareStatement("UPDATE r_function SET folder_id=? WHERE id=?");
        st.setInt(1, folder_id);
        st.setInt(2, function_id);
        st.executeUpdate();
        st.close();
        st = connection().prepareStatement("update r_function set disp_order=(select max(disp_order)+1 from r_function where folder_id=?) where id=?");
        st.setInt(1, folder_id);
        st.setInt(2, function_id);
        st.executeUpdate();
        st.close();
    }
    
    
    @Override
	public void updateLock(int function_id, String lock_by) throws Exception {
        
    	// Stores the locking value as given; no check is made against an existing lock.
    	PreparedStatement st = connection().prepareStatement("UPDATE r_function SET lockedby=? WHERE id=?");
        st.setString(1, lock_by);
        st.setInt(2, function_id);
        st.executeUpdate();
        st.close();
    }    
    /* (non-Javadoc)
     * @see com.fe.db.RFunctionDB#listOfFolders()
     */
    @Override
	public List listOfFolders() throws Exception {
        // Returns all folders with their folder_tags names as stags, ordered by group and then
        // folder display order.
        PreparedStatement st = null;
        
            String sql = "Select a.*,"+
        	" (select cast(tags.tagname+', ' as VARCHAR(MAX)) from folder_tags as st  left outer join tags on tags.id=st.tag_id   where st.folder_id=a.id  order by tags.tagname FOR xml path('') ) as stags ";
            
            sql = sql + " FROM folder as a left outer join function_group as b on b.group_uid = a.group_uid ORDER BY b.disp_order,a.disp_order ";
            st = connection().prepareStatement(sql);

        ResultSet rs = st.executeQuery();
        Vector vector = new Vector();
        while (rs.next()) {
            BasicRowProcessor processor = new BasicRowProcessor();
            Map map = processor.toMap(rs);
            vector.add(map);
        }
        return vector;
    }
    /* (non-Javadoc)
     * @see com.fe.db.RFunctionDB#listOfFolders(java.lang.String)
     */
    @Override
	public List listOfFolders(String group_uid) throws Exception {
        PreparedStatement st = null;
        // Limits the list to one group's folders, ordered by folder display order only.
        st = connection().prepareStatement(
        		"Select *,(select cast(tags.tagname+', ' as VARCHAR(MAX)) from folder_tags as st  left outer join tags on tags.id=st.tag_id   where st.folder_id=a.id  order by tags.tagname FOR xml path('') ) as stags FROM folder as a WHERE group_uid=?  ORDER BY disp_order");
            st.setString(1,group_uid);
        
        ResultSet rs = st.executeQuery();
        Vector vector = new Vector();
        while (rs.next()) {
            BasicRowProcessor processor = new BasicRowProcessor();
            Map map = processor.toMap(rs);
            vector.add(map);
        }
        return vector;
    }

    /* (non-Javadoc)
     * @see com.fe.db.RFunctionDB#moveFolder(int, java.lang.String)
     */
    @Override
	public void moveFolder(int folder_id, String groupId) throws Exception {
        // Changes only the group; the folder keeps its disp_order from the old group.
        PreparedStatement st = connection().prepareStatement(
        		"UPDATE folder SET group_uid = ? WHERE  id=?");
        st.setString(1,groupId);
        st.setInt(2,folder_id);
        st.executeUpdate();
        st.close();
    }

    /* (non-Javadoc)
     * @see com.fe.db.RFunctionDB#getFolderID(java.lang.String)
     */
    @Override
	public int getFolderID(String folder_name) throws Exception {
        // Returns 0 when no folder has this name, or the first match's id when several do.
        PreparedStatement st = null;
        st = connection().prepareStatement(
                "Select * FROM folder WHERE folder_name=?");
            st.setString(1,folder_name);
        ResultSet rs = st.executeQuery();
        int folder_id=0;
        if (rs.next()) {
             folder_id = rs.getInt("id");
        }
        return folder_id;
    }
    
    /* (non-Javadoc)
     * @see com.fe.db.RFunctionDB#createFolder(java.lang.String, java.lang.String)
     */
    @Override
	public int createFolder(String folder_name,String group_uid) throws Exception {
        // disp_order is not set on insert. Returns the generated id, or 0 when no key comes back.
        PreparedStatement st = connection().prepareStatement(
        "INSERT INTO folder(folder_name,group_uid) VALUES(?,?)",Statement.RETURN_GENERATED_KEYS);
        st.setString(1,folder_name);
        st.setString(2, group_uid);
        st.executeUpdate();
        int new_folder_id=0;
        ResultSet rsgkeys2=st.getGeneratedKeys();
        if(rsgkeys2.next()){
        	new_folder_id=rsgkeys2.getInt(1);
        }
        st.close();
        return new_folder_id;
    }

    /* (non-Javadoc)
     * @see com.fe.db.RFunctionDB#renameFolder(int, java.lang.String)
     */
    @Override
	public void renameFolder(int folder_id, String folder_name) throws Exception {
        PreparedStatement st = connection().prepareStatement(
        		"UPDATE folder SET folder_name = ? WHERE  id=?");
        st.setString(1,folder_name);
        st.setInt(2,folder_id);
        st.executeUpdate();
        st.close();
    }

    /* (non-Javadoc)
     * @see com.fe.db.RFunctionDB#removeFolder(int)
     */
    @Override
	public void removeFolder(int folder_id) throws Exception {
        // Deletes only the folder row; functions, folder tags and dependencies pointing at it are
        // not touched here.
        PreparedStatement st = connection().prepareStatement(
        		"DELETE FROM folder WHERE  id=?");
        st.setInt(1, folder_id);
        st.executeUpdate();
        st.close();
    }    
    @Override
	public Vector getTags() throws Exception {
        Vector vector = new Vector();
        // Returns all tags alphabetically as maps.
        PreparedStatement st = connection().prepareStatement("select * FROM tags ORDER BY tagname");
        ResultSet rs = st.executeQuery();
        while (rs.next()) {
            BasicRowProcessor processor = new BasicRowProcessor();
            Map map = processor.toMap(rs);
            vector.add(map);
        }

        return vector;
    }
    @Override
	public Vector getTagIds4Function(int function_id) throws Exception {
        // Returns tag ids as Integer values in no defined order.
        PreparedStatement st = connection().prepareStatement(
                        "select tag_id FROM function_tags WHERE function_id=?");
            st.setInt(1,function_id);
        ResultSet rs = st.executeQuery();
        Vector vector = new Vector();
        while (rs.next()) {
             vector.add(rs.getInt("tag_id"));
        }
        return vector;
    }
    @Override
	public ArrayList getTagIds4Folder(int folder_id,String tag_table_name) throws Exception {
        // The link table name is spliced into the SQL text, so the caller picks the table, which
        // must have folder_id and tag_id columns.
        PreparedStatement st = connection().prepareStatement(
                        "select tag_id FROM "+tag_table_name+" WHERE folder_id=?");
            st.setInt(1,folder_id);
        ResultSet rs = st.executeQuery();
        ArrayList vector = new ArrayList();
        while (rs.next()) {
             vector.add(rs.getInt("tag_id"));
        }
        return vector;
    }    
	@Override
	public List getThemeTags4Folder(int folder_id) throws Exception {
		
    	// Strips the "thm-" prefix, e.g. "thm-finance" gives "finance". replace removes every
    	// occurrence, so "thm-a-thm-b" gives "a-b". The WHERE test on b drops links with no
    	// matching tag, as an inner join would.
    	String sql="select replace(b.tagname,'thm-','') as theme from folder_tags as a ";
    	sql+="left outer join ";
    	sql+=""+getTagTable()+" as b on a.tag_id=b.id ";
   
		sql+="where a.folder_id=? ";
		sql+="and left(b.tagname,4)='thm-' ";
		
        PreparedStatement st = connection().prepareStatement(
			        sql);

        st.setInt(1,folder_id);
        ResultSet rs = st.executeQuery();
        ArrayList tlist = new ArrayList();
        while (rs.next()) {
        	tlist.add(rs.getString("theme"));
        }
        return tlist;
	}
    
     /* (non-Javadoc)
     * @see com.fe.db.RFunctionDB#updateTagIds4Folder(int, java.util.List, int, java.lang.String)
     */
    @Override
	public void updateTagIds4Folder(int folder_id, List tag_ids, int option,String tag_table_name) throws Exception {
        
    	// With REMOVE_BEFORE_UPDATE the folder's existing links are replaced; with any other
    	// option the new ids are appended, and an id already linked gets a second row.
    	if(SchedulerDB.REMOVE_BEFORE_UPDATE==option){
    	
	        PreparedStatement st = connection().prepareStatement("DELETE FROM "+tag_table_name+" WHERE folder_id=?");
	        st.setInt(1, folder_id);
	        st.executeUpdate();
	        st.close();
    	}
        PreparedStatement st2 = connection().prepareStatement("INSERT INTO "+tag_table_name+"(folder_id,tag_id) VALUES(?,?)");
        for (Iterator iter = tag_ids.iterator(); iter.hasNext();) {
            // Each element must be a String of digits. A non-numeric entry throws after the
            // earlier inserts have already run.
            String tag_id = (String) iter.next();
            st2.setInt(1, folder_id);
            st2.setInt(2, Integer.parseInt(tag_id));
            st2.executeUpdate();
        }
        st2.close();
    }
    
    //keeps only the two most recent user tags of the function, then re-adds the given user tag
    @Override
	public void updateLast2UsersTag(int function_id,int user_tag_id) throws Exception {

	       // Recency is the function_tags id, highest first. With user links 10(A), 11(B), 12(C),
	       // link 10 is deleted. Calling with D then leaves B, C, D; calling with B leaves C and
	       // B, since B's link is removed and re-added.
	       PreparedStatement st = connection().prepareStatement(
	       "DELETE FROM  function_tags "+
	       " WHERE id IN "+		
	       
			"( "+
				" SELECT st.id FROM function_tags as st "+				
				" LEFT OUTER JOIN tags  on tags.id=st.tag_id "+
			" WHERE st.id NOT IN ( "+				
					" select top 2 st1.id from function_tags as st1 "+
					" left outer join tags as t1 on t1.id=st1.tag_id  "+
					" WHERE LEFT(t1.tagname,4)='usr-' AND st1.function_id=st.function_id "+
					" order by st1.id desc "+						
			 " ) "+						
			 " AND LEFT(tags.tagname,4)='usr-' AND st.function_id=? "+				
		    " )");
	      
	       
	       
	        st.setInt(1,function_id);
	        st.executeUpdate();
	        st.close();
	        
	        
	        // Removing the given user's link before re-inserting it gives that link the newest id,
	        // so it counts as most recent next time.
	        PreparedStatement st2 = connection().prepareStatement(
	        "DELETE FROM function_tags WHERE function_id=? AND tag_id=?");
	        st2.setInt(1,function_id);
	        st2.setInt(2,user_tag_id);
	        st2.executeUpdate();
			
	        PreparedStatement st3 = connection().prepareStatement(
	        "INSERT INTO function_tags(function_id,tag_id) VALUES(?,?)");
			st3.setInt(1,function_id);
	        st3.setInt(2,user_tag_id);
	        st3.executeUpdate();
	        st3.close();    	

            
    }

	@Override
	public int addIfTagNotExist(String tag_name) throws Exception {
        // Returns the existing tag's id, or inserts the tag and returns its new id (the 1 is
        // Statement.RETURN_GENERATED_KEYS). Returns 0 if the insert yields no key.
        PreparedStatement st = connection().prepareStatement(
        "select * FROM tags WHERE tagname=?");
            st.setString(1,tag_name);
        ResultSet rs = st.executeQuery();
        int tag_id=0;
        if (rs.next()) {
             tag_id = rs.getInt("id");
        }else{
        	PreparedStatement pst2 = connection().prepareStatement(
        	"insert into tags(tagname) values(?)",1);
             pst2.setString(1, tag_name);
             pst2.executeUpdate();
             
             ResultSet rsgkeys=pst2.getGeneratedKeys();
             if(rsgkeys.next()){
            	 tag_id=rsgkeys.getInt(1);
             }
        }
        return tag_id;
    }
	@Override
	public void addTagIds4Function(int function_id,int tag_id) throws Exception {
        // Delete then insert keeps at most one link per pair, and re-adding gives the link a new
        // id, which moves it in id-ordered logic such as updateLast2UsersTag.
        PreparedStatement st = connection().prepareStatement("DELETE FROM function_tags WHERE function_id=? and tag_id=?");
        st.setInt(1, function_id);
        st.setInt(2, tag_id);
        st.executeUpdate();
        st.close();
        PreparedStatement st2 = connection().prepareStatement("INSERT INTO function_tags(function_id,tag_id) VALUES(?,?)");
        st2.setInt(1, function_id);
        st2.setInt(2, tag_id);
        st2.executeUpdate();
        st2.close();
    }
	
	@Override
	public void removeTagIds4Function(int function_id,int tag_id) throws Exception {
        // Deleting a missing link changes nothing and raises no error.
        PreparedStatement st = connection().prepareStatement("DELETE FROM function_tags WHERE function_id=? and tag_id=?");
        st.setInt(1, function_id);
        st.setInt(2, tag_id);
        st.executeUpdate();
        st.close();
    }
	
    @Override
	public void setGroupOrder(Vector vector )throws Exception{
        // Orders start at 0 here, unlike the 1-based folder and function orders; elements must be
        // Strings.
        PreparedStatement st = connection().prepareStatement(
        "UPDATE function_group SET disp_order=? WHERE group_uid=?");

        int i=0;
        for (Iterator iter = vector.iterator(); iter.hasNext();) {
            String group_uid = (String) iter.next();
            st.setInt(1,i++);
            st.setString(2,group_uid);
            st.executeUpdate();
        }
        
    }
    
    @Override
	public Map getAllFunctionNamesID(String condition) throws Exception { //returns all names with ID stored in map
    	
    	// condition is appended as raw SQL after WHERE; null or empty returns all functions. Keys
    	// are Integer ids and values are names.
    	String sql_all="select id,function_name from r_function ";
    	if(condition!=null&&!condition.equals("")){
    		sql_all+=" WHERE "+condition; 
    	}
    	
        PreparedStatement st_all = connection().prepareStatement(sql_all);
        ResultSet rs_all = st_all.executeQuery();
        Map map=new HashMap();
        
        while (rs_all.next()) {
             int functionID = rs_all.getInt("id");
             String function_name = rs_all.getString("function_name");
             map.put(functionID, function_name);
        }
        return map;
    }
    
	@Override
	public boolean updatePeerPackage(String peername, ArrayList<PeerPackage> packs) throws Exception {
		try {
			// Replaces the peer's whole package list in one transaction. It returns true on
			// success, and on failure rolls back and rethrows, so it never returns false. Each
			// package needs a non-null lastchecked.
			connection().setAutoCommit(false);

			PreparedStatement st1 = connection().prepareStatement(
					"DELETE FROM peer_packages WHERE peername=?");
			st1.setString(1, peername);
			st1.executeUpdate();
			st1.close();
			
			PreparedStatement st2 = connection().prepareStatement("INSERT INTO peer_packages(peername,packagename,version,lastchecked) VALUES(?,?,?,?)");

			for(PeerPackage pack :packs){
				st2.setString(1, peername);
				st2.setString(2, pack.getPackagename());
				st2.setString(3, pack.getVersion());
				st2.setTimestamp(4, new Timestamp(pack.getLastchecked().getTime()));
				st2.executeUpdate();
			}
			st2.close();
			connection().commit();
			return true;
		} catch (Exception exception) {
			connection().rollback();
			throw exception;
		} finally {
			connection().setAutoCommit(true);
		}
	}
    
	/* (non-Javadoc)
	 * @see com.fe.db.RFunctionDB#getPackageInfo(java.lang.String)
	 */
	
	@Override
	public Map getPackageInfo(String packagename) throws Exception {
		String sql="select a.version,";
		// One row per version. The subquery joins every peer holding that version, e.g. "p1, p2,
		// ", and the substring up to the last comma trims it to "p1, p2". Both parameters are the
		// same package name.
		sql+=" (select cast(b.peername+', ' as VARCHAR(MAX)) from peer_packages as b where b.packagename=? and b.version=a.version for xml path('')) as peers ";
		sql+="from peer_packages as a";
		sql+=" where a.packagename=? ";
		sql+=" group by a.version";
		PreparedStatement st = connection().prepareStatement(sql);
		st.setString(1, packagename);
		st.setString(2, packagename+"");
		ResultSet rs=st.executeQuery();
		
		
		// LinkedHashMap keeps the versions in the order the query returns them; the query has no
		// ORDER BY.
		Map info=new LinkedHashMap();
		while(rs.next()){
			String version=rs.getString("version");
			String peers_list=rs.getString("peers");
			info.put(version, peers_list.substring(0, peers_list.lastIndexOf(",")));
			
		}
		rs.close();
		st.close();
		return info;
	}
    
	

	
	@Override
	public List getDefaultHierarchyDependsIds(String currentFolder)
			throws Exception {
		
		// Walks folders in display order and collects ids up to, but not including, the folder
		// named currentFolder. With A(1), B(2), C(3) and "B", the result is [1]. If no folder has
		// that name, every id is returned.
		String sql="";
			sql+="select a.id,a.folder_name from folder as a ";
			sql+="left outer join function_group as b on a.group_uid = b.group_uid ";
			sql+="order by b.disp_order, a.disp_order  ";
			
			PreparedStatement st = connection().prepareStatement(sql);
			ResultSet rs=st.executeQuery();
			boolean proceed=true;
			ArrayList ids=new ArrayList();
			while(rs.next()&&proceed){
				Integer id=rs.getInt("id");
				if(rs.getString("folder_name").equals(currentFolder)){
					proceed=false;
				}else{
					ids.add(id);
				}
			}
			
			return ids;
		
		
	}
	
	
	@Override
	public List listRelatedFolderIds(int folderid) throws Exception {
		
			// Returns the related folder ids as Integers; an empty list when there are none.
			PreparedStatement st = connection().prepareStatement(
			"select related_folder_id from folder_dependencies where folder_id=?");
			st.setInt(1,folderid);
			ResultSet rs = st.executeQuery();
			ArrayList v = new ArrayList();
			while (rs.next()) {
				v.add(rs.getInt("related_folder_id"));
			}
			return v;
		
	}
	
	@Override
	public void updateRelatedFolderIds(int primary_folder_id,List<Integer> related_folder_ids) throws Exception{
		// Replaces all dependencies of the folder: the delete runs first and an empty list leaves
		// none. No explicit transaction wraps the two steps.
		PreparedStatement st = connection().prepareStatement(
			"DELETE from folder_dependencies where folder_id=?");
		st.setInt(1,primary_folder_id);
		st.executeUpdate();
		st.close();
		
		PreparedStatement st2 = connection().prepareStatement(
		"INSERT INTO [folder_dependencies](folder_id,related_folder_id) VALUES(?, ?)");
		for(Integer related_folder_id :related_folder_ids){
			st2.setInt(1,primary_folder_id);
			st2.setInt(2,related_folder_id);
			st2.executeUpdate();
		}
		st2.close();
	}
    
    @Override
	public void addTag4Package(int tag_id,int[] function_ids,boolean set_owner) throws Exception {
        // All functions are handled in one transaction with statements prepared once and reused.
        // Delete-then-insert leaves one link per function, and set_owner also makes the tag each
        // function's owner.
        try {
			connection().setAutoCommit(false);
			PreparedStatement delete_tags_st = connection().prepareStatement("DELETE FROM [function_tags] WHERE function_id=? and tag_id=?");
			PreparedStatement add_tags_st = connection().prepareStatement("insert into function_tags(function_id,tag_id)  VALUES(?,?)");
			PreparedStatement update_owner_st = connection().prepareStatement("UPDATE r_function SET owner_tag_id=? WHERE id=?");

        for (int i = 0; i < function_ids.length; i++) {
            delete_tags_st.setInt(1,function_ids[i]);
            delete_tags_st.setInt(2, tag_id);
            delete_tags_st.executeUpdate();
            log.debug("tags deleted");
            
            add_tags_st.setInt(1,function_ids[i]);
            add_tags_st.setInt(2, tag_id);
            add_tags_st.executeUpdate();
            log.debug("tags added");
            
            if(set_owner){
				update_owner_st.setInt(1, tag_id);
	            update_owner_st.setInt(2, function_ids[i]);
	            update_owner_st.executeUpdate();
            }
        }
        
        delete_tags_st.close();
        add_tags_st.close();
        update_owner_st.close();
        connection().commit();
		}catch (Exception e) {
		    connection().rollback();
		    throw e;
		} finally {
				connection().setAutoCommit(true);
		}        
		
    }
	@Override
    public void removeTag4Package(int tag_id,int function_ids[]) throws Exception {
		try {
			connection().setAutoCommit(false);
			connection().setAutoCommit(false);
		    
			// Each function gets its own delete and owner update inside the shared transaction.
			for (int i = 0; i < function_ids.length; i++) {// function_ids
		            PreparedStatement delete_tags_st = connection().prepareStatement("DELETE FROM [function_tags] WHERE function_id=? and tag_id=?");
		            delete_tags_st.setInt(1,function_ids[i]);
		            delete_tags_st.setInt(2, tag_id);
		            delete_tags_st.executeUpdate();
		            delete_tags_st.close();
		            
		            log.debug("tags deleted");
		            
		            //the owner becomes the oldest remaining tag of the function
		            PreparedStatement update_owner_st = connection().prepareStatement(
		            "update r_function set " +
		            	"owner_tag_id=(select  top 1 tag_id from function_tags where function_id=r_function.id order by id)" +
		            	"	where id=? ");
		            // When the function has no tags left, the subquery finds no row and
		            // owner_tag_id becomes NULL.
		            update_owner_st.setInt(1, function_ids[i]);
		            update_owner_st.executeUpdate();
		            update_owner_st.close();
		        }
		        

	        connection().commit();
		}catch (Exception e) {
		    connection().rollback();
		    throw e;
		} finally {
				connection().setAutoCommit(true);
		}        
    }
	
	@Override
    public void addNotificationTag4Package(int tag_id,int[] function_ids,boolean active) throws Exception {
        // Works on function_followtags in one transaction. The existing link is always removed; it
        // is re-inserted only when active is true, so false unsubscribes and true leaves exactly
        // one link.
        try {
			connection().setAutoCommit(false);
			PreparedStatement delete_tags_st = connection().prepareStatement("DELETE FROM [function_followtags] WHERE function_id=? and tag_id=?");
			PreparedStatement add_tags_st = connection().prepareStatement("insert into function_followtags(function_id,tag_id)  VALUES(?,?)");
			

        for (int i = 0; i < function_ids.length; i++) {
            delete_tags_st.setInt(1,function_ids[i]);
            delete_tags_st.setInt(2, tag_id);
            delete_tags_st.executeUpdate();
            
            
            if(active){
            	add_tags_st.setInt(1,function_ids[i]);
                add_tags_st.setInt(2, tag_id);
                add_tags_st.executeUpdate();
            }
        }
        
        delete_tags_st.close();
        add_tags_st.close();
        connection().commit();
		}catch (Exception e) {
		    connection().rollback();
		    throw e;
		} finally {
				connection().setAutoCommit(true);
		}        
		
    }
	
}
