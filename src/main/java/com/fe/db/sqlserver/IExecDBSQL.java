/*
 * Reads and updates strategies, folders, display groups and per-contract strategy parameters in
 * the ie_* tables, plus commodity and contract lists from databases whose names the caller
 * supplies. Each method follows the same cycle on the inherited connection(): prepare a statement,
 * bind arguments, run it, copy the rows into a Vector, HashMap or scalar, then close what it
 * opened. Row maps come from BasicRowProcessor, keyed by column name. Strategies point at folders
 * through folder_id and at a parent strategy through its name in parent_strategy. Parameters are
 * keyed by strategy_name and contract, so the rename methods and the parameter methods share those
 * name values.
 */
package com.fe.db.sqlserver;

import com.fe.db.IExecDB;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.dbutils.BasicRowProcessor;

public class IExecDBSQL extends IExecDB {
	/**
	 * Returns every ie_group row as a column-name map, in the disp_order sequence that
	 * setGroupOrder writes.
	 */
	public List listGroups() throws Exception {
		PreparedStatement stmt = connection().prepareStatement("Select * from " + "ie_group ORDER BY disp_order");
		ResultSet rs = stmt.executeQuery();

		Vector v = new Vector();

		while (rs.next()) {
			v.add(new BasicRowProcessor().toMap(rs));
		}

		rs.close();
		stmt.close();

		return v;
	}

	/**
	 * Rewrites disp_order from the vector's positions: for uids [a, b, c], a gets 0, b gets 1 and
	 * c gets 2. One prepared statement is reused, and each uid runs as its own update as soon as
	 * it is bound. Groups not in the vector keep their old disp_order, so they can tie with the
	 * new values.
	 */
	public void setGroupOrder(Vector groupsUids) throws Exception {
		PreparedStatement pstmt = connection().prepareStatement(
				"UPDATE ie_group" + " SET disp_order=?" + " WHERE group_uid=?");
		int neworder = 0;
		for (Iterator iterator = groupsUids.iterator(); iterator.hasNext();) {
			pstmt.setInt(1, neworder++);
			// Each element must be a String; any other type throws ClassCastException at this
			// cast.
			pstmt.setString(2, (String) iterator.next());
			pstmt.executeUpdate();
		}
		pstmt.close();
	}

	public List listFolders() throws Exception {
		Vector v = null;
		PreparedStatement stmt = connection().prepareStatement("Select * FROM ie_folder ORDER BY folder_name");
		ResultSet rs = stmt.executeQuery();

		v = new Vector();
		while (rs.next()) {
			v.add(new BasicRowProcessor().toMap(rs));
		}

		rs.close();
		stmt.close();

		return v;
	}

	/**
	 * Loops over every match, so the last row wins when ids repeat; returns null when no folder
	 * has this id.
	 */
	public String getFolderName(int folderId) throws Exception {
		PreparedStatement stmt = connection().prepareStatement("Select folder_name  FROM  ie_folder " + " WHERE id=?");
		stmt.setInt(1, folderId);
		ResultSet rs = stmt.executeQuery();

		String folderName = null;

		while (rs.next()) {
			folderName = rs.getString(1);
		}
		rs.close();
		stmt.close();

		return folderName;
	}

	/**
	 * Changes only this row's name and file name; children whose parent_strategy holds the old
	 * name are left pointing at it, unlike renameParentStrategy.
	 */
	public void renameStrategy(int strategyId, String strategyName, String fileName) throws Exception {
		PreparedStatement stmt2 = connection()
				.prepareStatement("UPDATE ie_strategy SET strategy_name=?,file_name=? WHERE id=?");
		stmt2.setString(1, strategyName);
		stmt2.setString(2, fileName);
		stmt2.setInt(3, strategyId);

		stmt2.executeUpdate();
		stmt2.close();
	}

	/**
	 * Renames the parent by id, then repoints children by name. parentStrategy must be the
	 * parent's old name, because the second update looks for children by the value they still
	 * hold.
	 */
	public void renameParentStrategy(int parentStrategyId, String newStrategyName, String fileName, String parentStrategy)
			throws Exception {
		PreparedStatement stmt2 = connection()
				.prepareStatement("UPDATE ie_strategy SET strategy_name=?,file_name=? WHERE id=?");
		stmt2.setString(1, newStrategyName);
		stmt2.setString(2, fileName);
		stmt2.setInt(3, parentStrategyId);

		stmt2.executeUpdate();
		stmt2.close();

		// Runs after the parent row is renamed. Every row whose parent_strategy equals the old
		// name gets the new name, so the parent-child link by name survives the rename.
		PreparedStatement stmt3 = connection()
				.prepareStatement("UPDATE ie_strategy SET parent_strategy=? WHERE parent_strategy=?");
		stmt3.setString(1, newStrategyName);
		stmt3.setString(2, parentStrategy);
		stmt3.executeUpdate();
		stmt3.close();
	}

	public void moveFolder(int folderId, String destGroup) throws Exception {
		PreparedStatement stmt = connection().prepareStatement("UPDATE ie_folder SET group_uid = ? WHERE  id=?");
		stmt.setString(1, destGroup);
		stmt.setInt(2, folderId);
		stmt.executeUpdate();
		stmt.close();
	}

	public void updateStrategyFolder(int strategyId, int folderId) throws Exception {
		PreparedStatement stmt = connection().prepareStatement("UPDATE ie_strategy SET folder_id=? WHERE id=?");
		stmt.setInt(1, folderId);
		stmt.setInt(2, strategyId);
		stmt.executeUpdate();
		stmt.close();
	}

	/**
	 * The left outer join keeps strategies without a folder, with folder_name null. Sorting by
	 * parent_strategy first puts each parent's children next to each other, and SQL Server sorts
	 * null parents first in ascending order.
	 */
	public List listStrategies() throws Exception {
		PreparedStatement stmt = connection()
				.prepareStatement("Select a.*,b.folder_name "
						+ " FROM  ie_strategy as a left outer join ie_folder as b on a.folder_id=b.id"
						+ " order by a.parent_strategy, a.strategy_name");
		ResultSet rs = stmt.executeQuery();

		Vector v = new Vector();

		while (rs.next()) {
			v.add(new BasicRowProcessor().toMap(rs));
		}

		rs.close();
		stmt.close();

		return v;
	}

	/**
	 * Same join as listStrategies for one id. Only the first row is read, and the result is null
	 * when no strategy has this id.
	 */
	public Map getStrategy(int strategyId) throws Exception {
		PreparedStatement stmt = connection().prepareStatement(
				"Select a.*,b.folder_name" + " FROM  ie_strategy as a left outer join ie_folder as b on a.folder_id=b.id"
						+ " WHERE  a.id=? " + "ORDER BY a.strategy_name ");
		stmt.setInt(1, strategyId);
		ResultSet rs = stmt.executeQuery();

		Map map = null;

		if (rs.next()) {
			map = new BasicRowProcessor().toMap(rs);
		}

		rs.close();
		stmt.close();

		return map;
	}

	/**
	 * Lists each contract that has at least one parameter row for the strategy, once per contract.
	 */
	public Vector getUniqueContracts(String strategy) throws Exception {
		PreparedStatement stm = connection().prepareStatement("Select DISTINCT contract FROM ie_parameter WHERE strategy_name=? ");
		stm.setString(1, strategy);
		ResultSet rs = stm.executeQuery();

		Vector contracts = new Vector();

		while (rs.next()) {
			contracts.add(rs.getString("contract"));
		}

		rs.close();
		stm.close();

		return contracts;
	}

	/**
	 * Replaces the stored set instead of merging: every row for the strategy is deleted first,
	 * then one row is inserted per map. An empty list leaves the strategy with no parameters.
	 */
	public void addParameters(ArrayList<Map> parameterList, String strategy) throws Exception {
		PreparedStatement pstm = connection().prepareStatement("DELETE FROM ie_parameter WHERE strategy_name=?");
		pstm.setString(1, strategy);
		pstm.executeUpdate();
		pstm.close();

		pstm = connection().prepareStatement(
				"INSERT INTO ie_parameter" + "(strategy_name,contract,placeholder,value) VALUES(?,?,?,?)");

		Map map;

		for (Iterator iterator = parameterList.iterator(); iterator.hasNext();) {
			map = (Map) iterator.next();

			// The inserted strategy_name comes from each map, not from the strategy argument used
			// by the delete. Every map value must be a String or the cast fails.
			pstm.setString(1, (String) map.get("strategy_name"));
			pstm.setString(2, (String) map.get("contract"));
			pstm.setString(3, (String) map.get("placeholder"));
			pstm.setString(4, (String) map.get("value"));
			pstm.executeUpdate();
		}
		pstm.close();
	}

	public void removeContract(String strategy, String contract) throws Exception {
		PreparedStatement pstm = connection().prepareStatement("DELETE FROM ie_parameter WHERE strategy_name=? AND contract=?");
		pstm.setString(1, strategy);
		pstm.setString(2, contract);
		pstm.executeUpdate();
		pstm.close();
	}

	/**
	 * Builds a placeholder-to-value map for one strategy and contract. A repeated placeholder
	 * keeps the value of the last row read, and the map is empty when nothing matches.
	 */
	public Map getParameterValues(String strategyName, String contract) throws Exception {
		PreparedStatement pstm = connection()
				.prepareStatement("Select placeholder,value FROM ie_parameter WHERE strategy_name=? AND contract=?");
		pstm.setString(1, strategyName);
		pstm.setString(2, contract);
		ResultSet rs = pstm.executeQuery();

		Map parameters = new HashMap();
		while (rs.next()) {
			parameters.put(rs.getString("placeholder"), rs.getString("value"));
		}

		rs.close();
		pstm.close();

		return parameters;
	}

	/**
	 * Despite the parameter name, the match is on strategy_name. There is no folder join, so
	 * folder_name is absent, and only the first matching row is returned, or null.
	 */
	public Map getStrategy(String fileName) throws Exception {
		PreparedStatement pstm = connection().prepareStatement("Select *  FROM  ie_strategy WHERE  strategy_name=?");
		pstm.setString(1, fileName);

		ResultSet rs = pstm.executeQuery();

		Map m = null;
		if (rs.next()) {
			m = new BasicRowProcessor().toMap(rs);
		}

		rs.close();
		pstm.close();

		return m;
	}

	public Vector getStrategies(Vector strategies) throws Exception {
		// one bind placeholder per strategy name
		String sqlParams = "''";
		for (int i = 0; i < strategies.size(); i++)
			sqlParams += ",?";

		PreparedStatement pstm = connection()
				.prepareStatement("Select *  FROM  ie_strategy WHERE strategy_name IN (" + sqlParams + ") "
						+ "ORDER BY strategy_name ");

		int index = 1;
		for (Iterator iterator = strategies.iterator(); iterator.hasNext();)
			pstm.setString(index++, String.valueOf(iterator.next()));

		ResultSet rs = pstm.executeQuery();

		Vector v = new Vector();

		while (rs.next()) {
			v.add(new BasicRowProcessor().toMap(rs));
		}

		rs.close();
		pstm.close();

		return v;
	}

	/**
	 * The insert asks for generated keys so the new identity id can be returned. The id stays 0 if
	 * the driver gives back no key row.
	 */
	public int createStrategy(int folderId, final String strategyName, String fileName)
			throws Exception {
		PreparedStatement stmt = connection().prepareStatement(
				"INSERT INTO ie_strategy" + "(folder_id,strategy_name,file_name) VALUES(?,?,?)",
				Statement.RETURN_GENERATED_KEYS);

		stmt.setInt(1, folderId);
		stmt.setString(2, strategyName);
		stmt.setString(3, fileName);
		stmt.executeUpdate();

		int id = 0;
		ResultSet rs2 = stmt.getGeneratedKeys();
		if (rs2.next()) {
			id = rs2.getInt(1);
		}
		stmt.close();

		return id;
	}

	/**
	 * A child row carries only its parent's name and its own name, so its folder_id and file_name
	 * are left to their column defaults. Returns the generated id, or 0.
	 */
	public int createChildStrategy(String parentStrategy, String strategy) throws Exception {
		PreparedStatement stmt = connection().prepareStatement(
				"INSERT INTO ie_strategy" + "(parent_strategy,strategy_name) VALUES(?,?)",
				Statement.RETURN_GENERATED_KEYS);

		stmt.setString(1, parentStrategy);
		stmt.setString(2, strategy);
		stmt.executeUpdate();

		int id = 0;
		ResultSet rs = stmt.getGeneratedKeys();
		if (rs.next()) {
			id = rs.getInt(1);
		}
		stmt.close();

		return id;
	}

	/**
	 * Returns the id of the first folder with this name, or 0 when there is none.
	 */
	public int getFolderID(String name) throws Exception {
		PreparedStatement stmt = connection().prepareStatement("Select * FROM ie_folder WHERE folder_name=?");
		stmt.setString(1, name);
		ResultSet rs = stmt.executeQuery();

		int folderID = 0;

		if (rs.next()) {
			folderID = rs.getInt("id");
		}

		rs.close();
		stmt.close();

		return folderID;
	}

	/**
	 * Inserts a folder into the given group and returns its generated id, or 0 when no key is
	 * returned.
	 */
	@SuppressWarnings("resource")
	public int createFolder(String name, String destGroup) throws Exception {
		PreparedStatement stmt = connection().prepareStatement(
				"INSERT INTO ie_folder" + "(folder_name,group_uid) VALUES(?,?)",
				PreparedStatement.RETURN_GENERATED_KEYS);
		stmt.setString(1, name);
		stmt.setString(2, destGroup);
		stmt.executeUpdate();

		ResultSet rs2 = stmt.getGeneratedKeys();
		int id = 0;
		if (rs2.next())
			id = rs2.getInt(1);
		stmt.close();

		return id;
	}

	/**
	 * Lists the folders of one group, ordered by folder name, as column-name maps.
	 */
	public List listOfFolders(String groupId) throws Exception {
		Vector v = null;
		PreparedStatement stmt = connection()
				.prepareStatement("Select * FROM ie_folder WHERE group_uid=?  ORDER BY folder_name");
		stmt.setString(1, groupId);
		ResultSet rs = stmt.executeQuery();

		v = new Vector();
		while (rs.next()) {
			v.add(new BasicRowProcessor().toMap(rs));
		}

		rs.close();
		stmt.close();

		return v;
	}

	/**
	 * The two database names are joined into db..table references because identifiers cannot be
	 * bound as parameters. Only contracts whose commodity appears in the commodity reference
	 * table, and whose date equals the previous work day of today as computed by
	 * dbo.udf_GetPrevNextWorkDay, are returned, sorted by commodity, then YEAR, then MONTH.
	 */
	public Vector getContractTree(String contractDbName, String commodityDbName) throws Exception {
		String sql = " SELECT contract,commodity as commodity"
				+ " FROM " + contractDbName + "..tblContractAllocation  WHERE commodity in (SELECT "
				+ "commodity from " + commodityDbName + "..commodityRef) "
				+ " AND date=dbo.udf_GetPrevNextWorkDay(CONVERT(DATE,GETDATE(),101),'Previous') "
				+ " ORDER BY commodity, [YEAR] ASC,[MONTH] ASC  ";

		PreparedStatement stmt = connection().prepareStatement(sql);
		ResultSet rs = stmt.executeQuery();

		Vector v = new Vector();

		while (rs.next()) {
			v.add(new BasicRowProcessor().toMap(rs));
		}

		rs.close();
		stmt.close();

		return v;
	}

	/**
	 * Returns only the commodity names, in the orderNo sequence of the named database's reference
	 * table.
	 */
	public Vector<String> getCommodityTree(String commodityDbName) throws Exception {
		String sql = "SELECT commodity from " + commodityDbName + "..commodityRef ORDER BY orderNo";
		PreparedStatement stmt = connection().prepareStatement(sql);
		ResultSet rs = stmt.executeQuery();

		Vector v = new Vector();

		while (rs.next()) {
			v.add(rs.getString("commodity"));
		}

		rs.close();
		stmt.close();

		return v;
	}

	/**
	 * True as soon as one row names this strategy as its parent; only the first row is fetched.
	 */
	public boolean isParent(String strategy) throws Exception {
		boolean isParent = false;
		PreparedStatement stmt = connection().prepareStatement("select * from ie_strategy where parent_strategy=?");
		stmt.setString(1, strategy);
		ResultSet rs = stmt.executeQuery();

		if (rs.next()) {
			isParent = true;
		}

		rs.close();
		stmt.close();

		return isParent;
	}
}
