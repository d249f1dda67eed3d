/*
 * Reads and writes flexi_field definitions, and the values stored against them for a caller-named
 * table. Definitions are keyed by id and kept in displayorder. Values sit in a table whose name
 * and reference column the caller passes, one row per flexi_field_id, reference value and val.
 * getFlexiFieldData returns flexi_field_id to val, and saveFlexiFieldData accepts a map of that
 * same shape, so the two round-trip. Each method prepares its statements on the inherited
 * connection() and closes them after use.
 */
package com.fe.db.mariadb;

import com.fe.data.FlexiField;
import com.fe.db.FlexiFieldDB;
import com.fe.db.GeneralUtilDB;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.dbutils.BasicRowProcessor;
import org.jfree.util.Log;

public class FlexiFieldDBMariaDB extends FlexiFieldDB {
    public FlexiFieldDBMariaDB() {
        super();
    }

    /**
     * toBeanList creates one FlexiField per row and fills bean properties from columns with
     * matching names. An unknown tablename gives an empty list.
     */
    public List getFlexiFields(String tablename) throws Exception {
        PreparedStatement stmt = connection()
                .prepareStatement("select * from flexi_field WHERE tablename=? ORDER BY displayorder");
        stmt.setString(1, tablename);

        ResultSet rs = stmt.executeQuery();

        BasicRowProcessor bp = new BasicRowProcessor();
        List result = bp.toBeanList(rs, FlexiField.class);
        rs.close();
        stmt.close();
        return result;
    }

    /**
     * id and displayorder are not set here, so the new row takes the table's defaults for them.
     */
    public void addFlexiField(FlexiField field) throws Exception {
        PreparedStatement stmt = connection()
                .prepareStatement("insert into flexi_field(fieldlabel,fieldtype,fieldoptions,tablename) values(?,?,?,?)");
        stmt.setString(1, field.getFieldlabel());
        stmt.setString(2, field.getFieldtype());
        stmt.setString(3, field.getFieldoptions());
        stmt.setString(4, field.getTablename());
        stmt.executeUpdate();
        stmt.close();
    }

    /**
     * Only label and options change. fieldtype and tablename stay as they were created.
     */
    public void updateFlexiField(long flexi_field_id, FlexiField field) throws Exception {
        PreparedStatement stmt = connection()
                .prepareStatement("UPDATE flexi_field SET fieldlabel=?,fieldoptions=? WHERE id=?");
        stmt.setString(1, field.getFieldlabel());
        stmt.setString(2, field.getFieldoptions());
        stmt.setLong(3, flexi_field_id);
        stmt.executeUpdate();
        stmt.close();
    }

    public void updateFlexiFieldOrder(long flexi_field_id, int displayorder) throws Exception {
        PreparedStatement stmt = connection()
                .prepareStatement("UPDATE flexi_field SET displayorder=? WHERE id=?");
        stmt.setInt(1, displayorder);
        stmt.setLong(2, flexi_field_id);
        stmt.executeUpdate();
        stmt.close();
    }

    public void deleteFlexiField(long flexi_field_id) throws Exception {
        PreparedStatement stmt = connection().prepareStatement("DELETE FROM flexi_field  WHERE id=?");
        stmt.setLong(1, flexi_field_id);
        stmt.executeUpdate();
        stmt.close();
    }
    
    /**
     * fieldtable and referencefield are spliced into the SQL text as names, and only id is bound
     * as a parameter. Keys are Long values boxed from flexi_field_id. If flexi_field_id repeats,
     * the last row read wins.
     */
    public Map getFlexiFieldData(String fieldtable,String referencefield,String id) throws Exception {
        PreparedStatement stmt = connection()
                .prepareStatement("select * from "+fieldtable+" WHERE "+referencefield+"=?");
        stmt.setString(1, id);

        ResultSet rs = stmt.executeQuery();

        Map result = new HashMap();
        while(rs.next()){
            long flexi_field_id = rs.getLong("flexi_field_id");
            String val = rs.getString("val");
            result.put(flexi_field_id, val);
        }
        rs.close();
        stmt.close();
        
        return result;
    }
    
    /**
     * The left outer join keeps value rows whose flexi_field_id has no definition, with fieldlabel
     * null. Each row becomes a map through resultsetToMap.
     */
    public Vector<Map> getFlexiFieldData4LuceneToken(String fieldtable,String referencefield,String id) throws Exception {
        String sql = "select a.*,b.fieldlabel from "+fieldtable+" as a left outer join flexi_field as b on b.id=a.flexi_field_id WHERE a."+referencefield+"=?";
        PreparedStatement stmt = connection().prepareStatement(sql);

        Log.debug("getFlexiFieldData4LuceneToken() query:"+sql); 
        stmt.setString(1, id);

        ResultSet rs = stmt.executeQuery();

        Vector result = new Vector();
        while(rs.next()){
            Map m = GeneralUtilDB.resultsetToMap(rs);
            result.add(m);
        }
        rs.close();
        stmt.close();
        
        return result;
    }
    
    /**
     * Replaces all values for id: the old rows are deleted first, then one row is inserted for
     * each map entry. An empty map therefore just clears them.
     */
    public void saveFlexiFieldData(String fieldtable,String referencefield,String id,Map data) throws Exception {
        PreparedStatement stmt = connection().prepareStatement("DELETE FROM "+fieldtable+" WHERE "+referencefield+"=?");
        stmt.setString(1, id);
        stmt.executeUpdate();
        stmt.close();
        
        PreparedStatement pstmt = connection().prepareStatement("insert into "+fieldtable+"(flexi_field_id,"+referencefield+",val) values (?,?,?)");
        
        for(Object key:data.keySet()){
            Object value = data.get(key);
            // Keys go through their string form, so Long, Integer or numeric String keys all work.
            // A non-numeric key throws NumberFormatException after the delete has already run.
            pstmt.setLong(1, Long.parseLong(key+""));
            pstmt.setString(2, id);
            // A null value is stored as the text "null".
            pstmt.setString(3, value+"");
            pstmt.execute();
        }
        pstmt.close();
    }
}
