/*
 * Reads every dbman_group row ordered by disp_order and returns each one as a column-name-to-value
 * Map built by commons-dbutils BasicRowProcessor, on the connection from the DBManagerDB parent.
 */
package com.fe.db.sqlserver;

import com.fe.db.DBManagerDB;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.dbutils.BasicRowProcessor;

public class DBManagerDBSQL extends DBManagerDB{

	@Override
	public List listDBGroups() throws Exception {
		PreparedStatement ps = connection().prepareStatement("Select * from dbman_group ORDER BY disp_order");
		
		ResultSet rs = ps.executeQuery();
		Vector rows = new Vector();
		Map eachRow;
		
	    while(rs.next())
	    {
	    	eachRow = new BasicRowProcessor().toMap(rs);
	    	
	    	rows.add(eachRow);
	    }
	    rs.close();
	    ps.close();
		return rows;
	}
		
}
