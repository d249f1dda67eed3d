/*
 * Lists every dbman_group row in disp_order, turning each row into a map through
 * GeneralUtilDB.resultsetToMap.
 */
package com.fe.db.mariadb;

import com.fe.db.DBManagerDB;
import com.fe.db.GeneralUtilDB;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Vector;

public class DBManagerDBMariaDB extends DBManagerDB {
    public DBManagerDBMariaDB() {
        super();
    }
    
    public List listDBGroups() throws Exception {
        PreparedStatement stmt = connection().prepareStatement("Select * from dbman_group ORDER BY disp_order");
        ResultSet rs = stmt.executeQuery();
        Vector listDbGroups = new Vector();
        while (rs.next()) {
            // An empty table yields an empty Vector rather than null.
            listDbGroups.add(GeneralUtilDB.resultsetToMap(rs));
        }
        rs.close();
        stmt.close();
        return listDbGroups;
    }
}
