/*
 * Maintains user-defined field definitions in flexi_field, along with their values in a
 * caller-named table keyed by flexi_field_id plus an identifier column. Definitions are listed by
 * displayorder, added, relabelled, reordered or deleted by id. Values are read either as a map or
 * as rows joined with their field label. They are saved by deleting all rows for the identifier
 * and inserting one row per map entry. Every statement uses the parent's connection().
 */
package com.fe.db.sqlserver;

import com.fe.data.FlexiField;
import com.fe.db.FlexiFieldDB;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.dbutils.BasicRowProcessor;
import org.jfree.util.Log;

public class FlexiFieldDBSQL extends FlexiFieldDB {
	

	public FlexiFieldDBSQL(){
		
	}
	
	public List getFlexiFields(String tablename) throws Exception{

		
		PreparedStatement ps = connection().prepareStatement("select * from flexi_field WHERE tablename=? ORDER BY displayorder");
		ps.setString(1, tablename);
		
		ResultSet rs = ps.executeQuery();
		
		// toBeanList fills one FlexiField per row, matching column names to bean properties.
		List list = new BasicRowProcessor().toBeanList(rs, FlexiField.class);
		rs.close();
		ps.close();
		return list;
	}
	
	public void addFlexiField(FlexiField ff) throws Exception{
		PreparedStatement ps = connection().prepareStatement("insert into flexi_field(fieldlabel,fieldtype,fieldoptions,tablename) values(?,?,?,?)");
		ps.setString(1, ff.getFieldlabel());
		ps.setString(2, ff.getFieldtype());
		ps.setString(3, ff.getFieldoptions());
		ps.setString(4, ff.getTablename());
		
		ps.executeUpdate();		
		ps.close();
	}
	
	/**
	 * fieldtype, tablename and displayorder are left as they are.
	 */
	public void updateFlexiField(long id, FlexiField ff) throws Exception{
		
		//always update label and options only
		PreparedStatement ps=connection().prepareStatement("UPDATE flexi_field SET fieldlabel=?,fieldoptions=? WHERE id=?");
		ps.setString(1, ff.getFieldlabel());
		ps.setString(2, ff.getFieldoptions());
		ps.setLong(3, id);
		
		ps.executeUpdate();
		ps.close();
	}
	public void updateFlexiFieldOrder(long id, int ordering) throws Exception{
		
		PreparedStatement ps=connection().prepareStatement("UPDATE flexi_field SET displayorder=? WHERE id=?");
		ps.setInt(1, ordering);
		ps.setLong(2, id);
		
		ps.executeUpdate();
		ps.close();
	}
	
	
	public void deleteFlexiField(long id) throws Exception{
		
		PreparedStatement ps=connection().prepareStatement("DELETE FROM flexi_field  WHERE id=?");
		ps.setLong(1, id);
		ps.executeUpdate();
		ps.close();
	}
	

	 /******************************
	  * obtain custom field values
	 */

	//**keys are flexi_field_id, value is val
	public Map getFlexiFieldData(String tablename,String uniqueKeyField,String identifier)throws Exception{
	 
		// Map keys are Long values boxed from getLong, and values are Strings. If two rows share a
		// flexi_field_id, the later one wins. uniqueKeyField is inserted as given, while the table
		// name is bracketed.
		PreparedStatement ps = connection().prepareStatement("select * from ["+tablename+"] WHERE "+uniqueKeyField+"=?");
		ps.setString(1, identifier);
		ResultSet rs = ps.executeQuery();

	
		HashMap returnData=new HashMap();
		
		while(rs.next()){
			long fieldId=rs.getLong("flexi_field_id");
			String val=rs.getString("val");
			
			returnData.put(fieldId, val);
			
		}
		rs.close();
		ps.close();
		
		return returnData;
		
	}
	
	//**prep for search index, need to obtain fieldlabels
	public Vector<Map> getFlexiFieldData4LuceneToken(String tablename,String uniqueKeyField,String identifier)throws Exception{
		 
		// The left outer join keeps values whose field definition no longer exists, with
		// fieldlabel null.
		String pStr="select a.*,b.fieldlabel from ["+tablename+"] as a left outer join flexi_field as b on b.id=a.flexi_field_id WHERE a."+uniqueKeyField+"=?";
		PreparedStatement ps = connection().prepareStatement(pStr);
		
		Log.debug("getFlexiFieldData4LuceneToken() query:"+pStr);
		ps.setString(1, identifier);
		ResultSet rs = ps.executeQuery();

	
		Vector returnData=new Vector();
		
		while(rs.next()){
			//row processor keeps field name aliases (e.g a.*,b.fieldlabel)
			Map eachRow = new org.apache.commons.dbutils.BasicRowProcessor().toMap(rs);
			returnData.add(eachRow);
			
		}
		rs.close();
		ps.close();
		
		return returnData;
		
	}
	
	/**
	 * Replaces the whole set: any field missing from flexiCustomData loses its stored value.
	 * Whether the delete and the inserts commit together depends on the connection's commit mode.
	 */
	public void saveFlexiFieldData(String tablename,String uniqueKeyField,String identifier,Map flexiCustomData)throws Exception{
		
		PreparedStatement psDel = connection().prepareStatement("DELETE FROM ["+tablename+"] WHERE "+uniqueKeyField+"=?");
		psDel.setString(1, identifier);
		psDel.executeUpdate();
		psDel.close();
		
		PreparedStatement psIns = connection().prepareStatement("insert into "+tablename+"(flexi_field_id,"+uniqueKeyField+",val) values (?,?,?)");
		
		for(Iterator it=flexiCustomData.keySet().iterator();it.hasNext();){
			Object fieldId=it.next();
			Object value=flexiCustomData.get(fieldId);
			
			// Keys go through their string form, so Long 12 and "12" both work, and a non-numeric
			// key throws NumberFormatException. Values are concatenated with "", so null is stored
			// as the text null.
			psIns.setLong(1, Long.parseLong(fieldId+""));
			psIns.setString(2, identifier);
			psIns.setString(3, value+"");
			psIns.execute();
			
		}
		psIns.close();
	}
}
