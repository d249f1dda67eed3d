/*
 * Stores and reads the ie_ tables: groups, folders assigned to groups, strategies in folders, and
 * per-strategy parameter values keyed by contract and placeholder. Strategies join to folders by
 * folder_id, but child strategies point to their parent by name through parent_strategy, so
 * renaming and isParent work on names. Row lookups return dbutils maps keyed by column name. New
 * row ids are read back as generated keys, with 0 when none is returned. getContractTree and
 * getCommodityTree read tables in other databases whose names the caller passes. On normal return,
 * each method has closed the statement it prepared on the inherited connection().
 */
package com.fe.db.mariadb;

import com.fe.db.IExecDB;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.dbutils.BasicRowProcessor;

public class IExecDBMariaDB extends IExecDB {

    public IExecDBMariaDB() {
        super();
    }

    /**
     * Groups come back in disp_order, the order that setGroupOrder writes.
     */
    public List listGroups() throws Exception {
        PreparedStatement stmt = connection().prepareStatement("Select * from ie_group ORDER BY disp_order");
        ResultSet rs = stmt.executeQuery();

        Vector listIeGroups = new Vector();
        while (rs.next()) {
            BasicRowProcessor bp = new BasicRowProcessor();
            Map item = bp.toMap(rs);
            listIeGroups.add(item);
        }
        rs.close();
        stmt.close();
        return listIeGroups;
    }

    /**
     * Positions start at 0 and follow the vector's order. Each element must be a group_uid String,
     * since it is cast. Example: [g2, g1] gives g2 position 0 and g1 position 1.
     */
    public void setGroupOrder(Vector data) throws Exception {
        PreparedStatement stmt1 = connection()
                .prepareStatement("UPDATE ie_group SET disp_order=? WHERE group_uid=?");
        int ctr = 0;
        for (Object value : data) {
            stmt1.setInt(1, ctr++);
            stmt1.setString(2, (String) value);
            stmt1.executeUpdate();
        }
        stmt1.close();
    }

    public List listFolders() throws Exception {

        List listIeFolders = null;

        PreparedStatement stmt = connection().prepareStatement("Select * FROM ie_folder ORDER BY folder_name");
        ResultSet rs = stmt.executeQuery();

        listIeFolders = new Vector();
        while (rs.next()) {
            BasicRowProcessor bp = new BasicRowProcessor();
            Map item = bp.toMap(rs);
            listIeFolders.add(item);
        }

        rs.close();
        stmt.close();
        return listIeFolders;
    }

    /**
     * If several rows matched, the loop keeps the last one. No match gives null.
     */
    public String getFolderName(int folder_id) throws Exception {
        PreparedStatement stmt = connection().prepareStatement(
                "Select folder_name  FROM  ie_folder  WHERE id=?");
        stmt.setInt(1, folder_id);
        ResultSet rs = stmt.executeQuery();
        String folder_name = null;
        while (rs.next()) {
            folder_name = rs.getString(1);
        }

        rs.close();
        stmt.close();
        return folder_name;
    }

    /**
     * Children that refer to the old name through parent_strategy are left unchanged here.
     * renameParentStrategy updates them as well.
     */
    public void renameStrategy(int id, String strategy_name, String fileName) throws Exception {
        PreparedStatement stmt = connection().prepareStatement(
                "UPDATE ie_strategy SET strategy_name=?,file_name=? WHERE id=?");
        stmt.setString(1, strategy_name);
        stmt.setString(2, fileName);
        stmt.setInt(3, id);
        stmt.executeUpdate();
        stmt.close();
    }

    public void renameParentStrategy(int id, String strategy_name, String fileName,
            String oldParentStrategy) throws Exception {
        PreparedStatement stmt = connection().prepareStatement(
                "UPDATE ie_strategy SET strategy_name=?,file_name=? WHERE id=?");
        stmt.setString(1, strategy_name);
        stmt.setString(2, fileName);
        stmt.setInt(3, id);
        stmt.executeUpdate();
        stmt.close();

        // update the children
        PreparedStatement stmt1 = connection().prepareStatement(
                "UPDATE ie_strategy SET parent_strategy=? WHERE parent_strategy=?");
        // Children store the parent's name rather than its id. Without this step they would still
        // point at oldParentStrategy.
        stmt1.setString(1, strategy_name);
        stmt1.setString(2, oldParentStrategy);
        stmt1.executeUpdate();
        stmt1.close();
    }

    public void moveFolder(int folder_id, String group_uid) throws Exception {
        PreparedStatement stmt = connection().prepareStatement(
                "UPDATE ie_folder SET group_uid = ? WHERE  id=?");
        stmt.setString(1, group_uid);
        stmt.setInt(2, folder_id);
        stmt.executeUpdate();
        stmt.close();
    }

    public void updateStrategyFolder(int strategy_id, int folder_id) throws Exception {
        PreparedStatement stmt = connection().prepareStatement(
                "UPDATE ie_strategy SET folder_id=? WHERE id=?");
        stmt.setInt(1, folder_id);
        stmt.setInt(2, strategy_id);
        stmt.executeUpdate();
        stmt.close();
    }

    /**
     * The left outer join keeps strategies without a folder, with folder_name null. Sorting by
     * parent_strategy first puts children of the same parent together.
     */
    public List listStrategies() throws Exception {
        PreparedStatement stmt1 = connection()
                .prepareStatement(
                        "Select a.*,b.folder_name  "
                                + "FROM  "
                                + "ie_strategy as a "
                                + "left outer join "
                                + "ie_folder as b on a.folder_id=b.id order by a.parent_strategy, a.strategy_name");
        ResultSet rs = stmt1.executeQuery();
        Vector listIeStrategies = new Vector();
        while (rs.next()) {
            BasicRowProcessor bp = new BasicRowProcessor();
            Map item = bp.toMap(rs);
            listIeStrategies.add(item);
        }
        rs.close();
        stmt1.close();
        return listIeStrategies;
    }

    /**
     * Returns the strategy with its folder_name, or null when the id is not found.
     */
    public Map getStrategy(int id) throws Exception {
        PreparedStatement stmt1 = connection()
                .prepareStatement(
                        "Select a.*,b.folder_name "
                                + "FROM  "
                                + "ie_strategy as a "
                                + "left outer join "
                                + "ie_folder as b on a.folder_id=b.id WHERE  a.id=? ORDER BY a.strategy_name ");
        stmt1.setInt(1, id);
        ResultSet rs = stmt1.executeQuery();
        Map strategy = null;
        if (rs.next()) {
            BasicRowProcessor bp = new BasicRowProcessor();
            strategy = bp.toMap(rs);
        }
        rs.close();
        stmt1.close();
        return strategy;
    }
    
    /**
     * Returns each contract name that has parameters stored for the strategy, once per name.
     */
    public Vector getUniqueContracts(String strategy_name) throws Exception {
        PreparedStatement pstmt = connection().prepareStatement("Select DISTINCT contract FROM ie_parameter WHERE strategy_name=? ");
        pstmt.setString(1, strategy_name);
        ResultSet rs = pstmt.executeQuery();
        Vector contractsList = new Vector();
        // Add contract list to vector
        while (rs.next()) {
            contractsList.add(rs.getString("contract"));
        }
        rs.close();
        pstmt.close();
        return contractsList;
    }

    /**
     * Replaces the parameter set. The delete uses the argument, but each insert takes
     * strategy_name from its own map, so the old rows are only replaced where the two agree.
     */
    public void addParameters(ArrayList<Map> str_param2DB, String strategy_name) throws Exception {
        // Delete existing data from database first
        PreparedStatement pstmt1 = connection().prepareStatement("DELETE FROM ie_parameter WHERE strategy_name=?");
        pstmt1.setString(1, strategy_name);
        pstmt1.executeUpdate();
        pstmt1.close();
        // Add new data to database
        PreparedStatement pstmt2 = connection().prepareStatement(
                "INSERT INTO ie_parameter(strategy_name,contract,placeholder,value) VALUES(?,?,?,?)");
        for (Map eachStr_param2DB : str_param2DB) {
            // Each map must hold Strings under strategy_name, contract, placeholder and value, as
            // they are cast.
            pstmt2.setString(1, (String) eachStr_param2DB.get("strategy_name"));
            pstmt2.setString(2, (String) eachStr_param2DB.get("contract"));
            pstmt2.setString(3, (String) eachStr_param2DB.get("placeholder"));
            pstmt2.setString(4, (String) eachStr_param2DB.get("value"));
            pstmt2.executeUpdate();
        }
        pstmt2.close();
    }

    public void removeContract(String strategy_name, String contract) throws Exception {
        PreparedStatement pstmt3 = connection().prepareStatement(
                "DELETE FROM ie_parameter WHERE strategy_name=? AND contract=?");
        pstmt3.setString(1, strategy_name);
        pstmt3.setString(2, contract);
        pstmt3.executeUpdate();
        pstmt3.close();
    }

    /**
     * Builds a placeholder-to-value map for one strategy and contract. It is empty, not null, when
     * nothing is stored, and a repeated placeholder keeps the last row.
     */
    public Map getParameterValues(String strategy_name, String contract) throws Exception {
        Map placeholderValues = null;
        String placeholder, value;
        PreparedStatement pstmt = connection().prepareStatement(
                "Select placeholder,value FROM ie_parameter WHERE strategy_name=? AND contract=?");
        pstmt.setString(1, strategy_name);
        pstmt.setString(2, contract);
        ResultSet rs = pstmt.executeQuery();
        placeholderValues = new HashMap();
        while (rs.next()) {
            placeholder = rs.getString("placeholder");
            value = rs.getString("value");
            placeholderValues.put(placeholder, value);
        }
        rs.close();
        pstmt.close();
        return placeholderValues;
    }

    /**
     * Finds by name rather than id and returns only the first matching row, without the
     * folder_name that getStrategy(int) adds. Returns null when absent.
     */
    public Map getStrategy(String strategy_name) throws Exception {
        Map m = null;
        PreparedStatement stmt = connection()
                .prepareStatement("Select *  FROM  ie_strategy WHERE  strategy_name=?");
        stmt.setString(1, strategy_name);
        ResultSet rs = stmt.executeQuery();
        if (rs.next()) {
            BasicRowProcessor bp = new BasicRowProcessor();
            m = bp.toMap(rs);
        }
        rs.close();
        stmt.close();
        return m;
    }

    /**
     * Example: two names give "IN ('',?,?)" with the names bound at positions 1 and 2. An empty
     * vector gives "IN ('')".
     */
    public Vector getStrategies(Vector strategies) throws Exception {
        // one placeholder per strategy name, the leading '' keeps the list non-empty
        String sql_string = "''";
        for (Object strategy : strategies) {
            sql_string += ",?";
        }

        PreparedStatement stmt = connection().prepareStatement(
                "Select *  FROM  ie_strategy WHERE strategy_name IN (" + sql_string
                        + ") ORDER BY strategy_name ");
        int idx = 1;
        for (Object strategy : strategies) {
            // Each element is bound through its string form, so non-String names are accepted.
            stmt.setString(idx++, strategy + "");
        }
        ResultSet rs = stmt.executeQuery();
        Vector listParent = new Vector();
        Map m;
        while (rs.next()) {
            BasicRowProcessor bp = new BasicRowProcessor();
            m = bp.toMap(rs);
            listParent.add(m);
        }
        rs.close();
        stmt.close();
        return listParent;
    }

    // Return the strategy ID
    public int createStrategy(int folder_id, String strategy_name, String file_name)
            throws Exception {
        // RETURN_GENERATED_KEYS lets the new auto-increment id be read back. 0 is returned when
        // the driver reports no key.
        PreparedStatement stmt = connection().prepareStatement(
                "INSERT INTO ie_strategy(folder_id,strategy_name,file_name) VALUES(?,?,?)",
                Statement.RETURN_GENERATED_KEYS);
        stmt.setInt(1, folder_id);
        stmt.setString(2, strategy_name);
        stmt.setString(3, file_name);
        stmt.executeUpdate();

        int autoIncKey = 0;
        ResultSet rs = stmt.getGeneratedKeys();
        if (rs.next()) {
            autoIncKey = rs.getInt(1);
        }
        stmt.close();
        return autoIncKey;
    }

    /**
     * Child rows get no folder_id or file_name; they are tied to their parent only through
     * parent_strategy.
     */
    public int createChildStrategy(String parent_strategy, String strategy_name) throws Exception {
        PreparedStatement stmt = connection().prepareStatement(
                "INSERT INTO ie_strategy(parent_strategy,strategy_name) VALUES(?,?)",
                Statement.RETURN_GENERATED_KEYS);
        stmt.setString(1, parent_strategy);
        stmt.setString(2, strategy_name);
        stmt.executeUpdate();
        int autoIncKey = 0;
        ResultSet rs = stmt.getGeneratedKeys();
        if (rs.next()) {
            autoIncKey = rs.getInt(1);
        }
        stmt.close();
        return autoIncKey;
    }

    /**
     * Returns the id of the first folder with this name, or 0 when the name is unknown.
     */
    public int getFolderID(String folderName) throws Exception {
        int folder_id = 0;
        PreparedStatement stmt = connection().prepareStatement(
                "Select * FROM ie_folder WHERE folder_name=?");
        stmt.setString(1, folderName);
        ResultSet rs = stmt.executeQuery();
        if (rs.next()) {
            folder_id = rs.getInt("id");
        }
        rs.close();
        stmt.close();
        return folder_id;
    }

    /**
     * Returns the new folder's generated id, or 0 when none is reported.
     */
    public int createFolder(String folderName, String group_uid) throws Exception {
        int folder_id = 0;
        PreparedStatement stmt = connection().prepareStatement(
                "INSERT INTO ie_folder(folder_name,group_uid) VALUES(?,?)",
                Statement.RETURN_GENERATED_KEYS);
        stmt.setString(1, folderName);
        stmt.setString(2, group_uid);
        stmt.executeUpdate();
        ResultSet rs = stmt.getGeneratedKeys();
        if (rs.next()) {
            folder_id = rs.getInt(1);
        }
        stmt.close();
        return folder_id;
    }

    public List listOfFolders(String groupUid) throws Exception {
        List listFolders = null;
        PreparedStatement pstmt = connection().prepareStatement(
                "Select * FROM ie_folder WHERE group_uid=?  ORDER BY folder_name");
        pstmt.setString(1, groupUid);
        ResultSet rs = pstmt.executeQuery();
        listFolders = new Vector();
        while (rs.next()) {
            BasicRowProcessor bp = new BasicRowProcessor();
            Map item = bp.toMap(rs);
            listFolders.add(item);
        }
        rs.close();
        pstmt.close();
        return listFolders;
    }

    /**
     * Returns contract allocations for the commodities listed in refDBName's commodityRef, limited
     * to the previous weekday. Both database names are inserted into the SQL text as given.
     */
    public Vector getContractTree(String localDBName, String refDBName) throws Exception {
        StringBuffer sql = new StringBuffer();

        sql.append("SELECT ");
        sql.append("contract,commodity as commodity ");
        sql.append("FROM " + localDBName
                + ".tblContractAllocation  WHERE commodity in (SELECT commodity from "
                + refDBName + ".commodityRef) ");

        sql.append("AND date= ");
        // DAYOFWEEK numbers Sunday 1 and Saturday 7. A Monday run therefore goes back 3 days and a
        // Sunday run 2 days, both landing on Friday. Example: a Wednesday run sees Tuesday (3) and
        // takes yesterday.
        sql.append("CASE DAYOFWEEK(SUBDATE(CURRENT_DATE, 1)) ");
        sql.append("  WHEN 1 THEN SUBDATE(CURRENT_DATE, 3) ");
        sql.append("  WHEN 7 THEN SUBDATE(CURRENT_DATE, 2) ");
        sql.append("  ELSE SUBDATE(CURRENT_DATE, 1) ");
        sql.append("END ");

        // year and month are used only for ordering; they are not among the selected columns in
        // each map.
        sql.append("ORDER BY commodity, year ASC, month ASC ");

        PreparedStatement stmt1 = connection().prepareStatement(sql.toString());
        ResultSet rs = stmt1.executeQuery();

        Vector listContracts = new Vector();
        while (rs.next()) {
            BasicRowProcessor bp = new BasicRowProcessor();
            Map item = bp.toMap(rs);
            listContracts.add(item);
        }

        rs.close();
        stmt1.close();
        return listContracts;
    }

    /**
     * Returns commodity names as plain strings in orderNo order.
     */
    public Vector<String> getCommodityTree(String refDBName) throws Exception {

        String sql = "SELECT commodity from " + refDBName + ".commodityRef ORDER BY orderNo";
        PreparedStatement stmt1 = connection().prepareStatement(sql);
        ResultSet rs = stmt1.executeQuery();
        Vector listCommodities = new Vector();

        while (rs.next()) {
            listCommodities.add(rs.getString("commodity"));
        }
        rs.close();
        stmt1.close();
        return listCommodities;
    }

    /**
     * Returns true when at least one strategy names this one as its parent_strategy; only the
     * first row is checked.
     */
    public boolean isParent(String strategy) throws Exception {
        boolean result = false;
        // Check whether any strategy uses this one as its parent.
        PreparedStatement stmt2 = connection().prepareStatement(
                "select * from ie_strategy where parent_strategy=?");
        stmt2.setString(1, strategy);
        ResultSet rs2 = stmt2.executeQuery();

        if (rs2.next()) {
            result = true;
        }

        rs2.close();
        stmt2.close();
        return result;
    }
}
