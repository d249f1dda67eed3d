/*
 * Reads and maintains reference data: commodity and contract records, security records, and the
 * static field mappings that give a friendly name to each stored bb_fieldname. Lookups return
 * column-name maps built by BasicRowProcessor, or vectors of them. The field-mapping tables are
 * joined to the contract and security field tables to label stored values. updateCommodity runs a
 * select before its write to choose between insert and update.
 */
package com.fe.db.sqlserver;

import com.fe.data.CommodityInfo;
import com.fe.db.ReferenceDB;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.commons.dbutils.BasicRowProcessor;
import org.apache.log4j.Logger;

public class ReferenceDBSQL extends ReferenceDB {
	/**
	 * The logger is registered under the parent ReferenceDB class, so its output follows that
	 * category's configuration.
	 */
	private Logger log = Logger.getLogger(ReferenceDB.class);

    public Map getComContracts() throws Exception
    {
        Statement stmt = connection().createStatement();
        // The grouping key is commodity_specify, or, when that is null, the first two characters
        // of the name after leading spaces are removed. Rows arrive ordered by name and then
        // last_trade_date.
        ResultSet rs = stmt.executeQuery("select isnull(commodity_specify, left(ltrim(name),2)) as com,name " +
                " from contract_info order by name,last_trade_date");
        Vector commodities = new Vector();
        TreeMap contracts = new TreeMap();

        Vector contractVector = null;
        while(rs.next())
        {
            String commodity = rs.getString("com");
            String contractName = rs.getString("name");
            contractVector = null;

            // commodities records each key in first-seen order, while the contracts TreeMap holds
            // each key's contract names sorted by key. A contract name is appended to the list of
            // its commodity.
            if (commodities.contains(commodity)){
                contractVector = (Vector) contracts.get(commodity);
            } else {
                contractVector = new Vector();
                contracts.put(commodity, contractVector);
                commodities.add(commodity);
            }
            contractVector.add(contractName);
        }

        stmt.close();
        rs.close();

        // The caller gets both views under the keys "commodity" (the ordered key list) and
        // "contract" (key to contract names).
        Map res = new TreeMap();
        res.put("commodity", commodities);
        res.put("contract", contracts);
        return res;
    }

	public void deleteFieldMapping(int id) throws Exception {
		PreparedStatement stmt = connection().prepareStatement("DELETE FROM static_field_mapping WHERE id=?");
		stmt.setInt(1, id);
		stmt.executeUpdate();
		stmt.close();
	}

	public void addFieldMapping(String name, String bb_name) throws Exception {
		PreparedStatement stmt = connection().prepareStatement("INSERT INTO static_field_mapping"
				+ "(friendly_name, bb_fieldname) VALUES (?,?)");

		stmt.setString(1, name);
		stmt.setString(2, bb_name);
		stmt.executeUpdate();
		stmt.close();
	}

	public Vector getFieldMapping() throws Exception {
		PreparedStatement stmt = connection().prepareStatement("Select * from static_field_mapping");
		ResultSet rs = stmt.executeQuery();

		Vector v = new Vector();
		while (rs.next()) {
			v.add(new BasicRowProcessor().toMap(rs));
		}

		rs.close();
		stmt.close();
		return v;
	}

	public void deleteSecFieldMapping(int id) throws Exception {
		PreparedStatement stmt = connection().prepareStatement("DELETE FROM security_static_fieldmapping WHERE id=?");
		stmt.setInt(1, id);
		stmt.executeUpdate();
		stmt.close();
	}

	public void addSecFieldMapping(String name, String bb_name) throws Exception {
		PreparedStatement stmt = connection().prepareStatement(
				"INSERT INTO security_static_fieldmapping" + "(friendly_name, bb_fieldname) VALUES (?,?)");

		stmt.setString(1, name);
		stmt.setString(2, bb_name);
		stmt.executeUpdate();
		stmt.close();
	}

	public Vector getSecFieldMapping() throws Exception {
		PreparedStatement stmt = connection().prepareStatement("Select * from security_static_fieldmapping");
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
	 * Inserts or updates depending on whether a commodity_info row with this commodity already
	 * exists. Both statements bind the same 14 values in the same order, with commodity last, so
	 * one set of bindings serves the INSERT column list and the UPDATE's WHERE clause.
	 */
	public void updateCommodity(CommodityInfo commodity) throws Exception {

		PreparedStatement stmt = connection().prepareStatement("SELECT  * from commodity_info WHERE commodity=?");

		stmt.setString(1, commodity.getCommodity());

		ResultSet rs = stmt.executeQuery();

		String query = "INSERT INTO commodity_info(bbticker,fepricesample,fetradeunit,glsample,glticker,"
				+ "multiplefactorbn,name,nepricesample,netradeunit,nename,sector,units,multiplefactor,commodity) "
				+ "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		if (rs.next()) {
			query = "UPDATE commodity_info SET bbticker=?,fepricesample=?,fetradeunit=?,glsample=?,glticker=?,"
					+ "multiplefactorbn=?,name=?,nepricesample=?,netradeunit=?,nename=?,sector=?,units=?,multiplefactor=? "
					+ "WHERE commodity=?";
		}
		stmt.close();

		PreparedStatement pstmt = connection().prepareStatement(query);

		pstmt.setString(1, commodity.getBbticker());
		pstmt.setString(2, commodity.getFepricesample());
		pstmt.setString(3, commodity.getFetradeunit());
		pstmt.setString(4, commodity.getGlsample());
		pstmt.setString(5, commodity.getGlticker());
		pstmt.setString(6, commodity.getMultiplefactorbn());
		pstmt.setString(7, commodity.getName());
		pstmt.setString(8, commodity.getNepricesample());
		pstmt.setString(9, commodity.getNetradeunit());
		pstmt.setString(10, commodity.getNename());
		pstmt.setString(11, commodity.getSector());
		pstmt.setString(12, commodity.getUnits());
		pstmt.setString(13, commodity.getMultiplefactor());
		pstmt.setString(14, commodity.getCommodity());

		pstmt.executeUpdate();
		pstmt.close();

	}

	/**
	 * Returns the last matching row, or null when the commodity is unknown.
	 */
	public Map getCommodityInfo(String commodity) throws Exception {
		PreparedStatement stmt = connection().prepareStatement("Select * from commodity_info WHERE commodity=?");
		stmt.setString(1, commodity);
		ResultSet rs = stmt.executeQuery();

		Map ret = null;
		while (rs.next()) {
			ret = new BasicRowProcessor().toMap(rs);
		}

		rs.close();
		stmt.close();
		return ret;
	}

	/**
	 * The parameter is trimmed and the stored name has its leading spaces removed, so "  CL1 "
	 * matches a stored " CL1". A null name throws NullPointerException before the query runs.
	 * Returns the last matching row, or null.
	 */
	public Map getContractInfo(String name) throws Exception {
		PreparedStatement stmt = connection().prepareStatement("Select * from contract_info WHERE ltrim(name)=?");
		stmt.setString(1, name.trim());
		ResultSet rs = stmt.executeQuery();

		Map ret = null;
		while (rs.next()) {
			ret = new BasicRowProcessor().toMap(rs);
		}

		rs.close();
		stmt.close();
		return ret;
	}

	/**
	 * Same matching as getContractInfo, applied to security_info.
	 */
	public Map getSecurityInfo(String name) throws Exception {
		PreparedStatement stmt = connection().prepareStatement("Select * from security_info WHERE ltrim(name)=?");
		stmt.setString(1, name.trim());
		ResultSet rs = stmt.executeQuery();

		Map ret = null;
		while (rs.next()) {
			ret = new BasicRowProcessor().toMap(rs);
		}

		rs.close();
		stmt.close();
		return ret;
	}

	/**
	 * The left join keeps stored fields that have no mapping, with friendly_name null. The
	 * contract name is matched exactly, without the trimming used by getContractInfo.
	 */
	public Vector getContractBBInfo(String name) throws Exception {
		PreparedStatement stmt = connection()
				.prepareStatement("select b.friendly_name,value "
						+ "from contract_info_fields as a left outer join static_field_mapping as b on a.bb_fieldname=b.bb_fieldname"
						+ "	where a.contract_id in (select id from contract_info where name=?)");
		stmt.setString(1, name);
		ResultSet rs = stmt.executeQuery();

		Vector ret = new Vector();

		while (rs.next()) {
			ret.add(new BasicRowProcessor().toMap(rs));
		}
		rs.close();
		stmt.close();
		return ret;
	}

	/**
	 * Like getContractBBInfo for securities, and also returns the raw bb_fieldname, so unmapped
	 * fields can still be identified.
	 */
	public Vector getSecurityBBInfo(String name) throws Exception {
		PreparedStatement stmt = connection()
				.prepareStatement("select b.friendly_name,value,b.bb_fieldname "
						+ "from security_info_fields as a left outer join security_static_fieldmapping as b on a.bb_fieldname=b.bb_fieldname"
						+ "	where a.security_id in (select id from security_info where name=?)");
		stmt.setString(1, name);
		ResultSet rs = stmt.executeQuery();

		Vector ret = new Vector();

		while (rs.next()) {
			ret.add(new BasicRowProcessor().toMap(rs));
		}
		rs.close();
		stmt.close();
		return ret;
	}

	/**
	 * The filter on c.friendly_name drops rows where the outer joins found no match, so only
	 * securities that have this mapped field appear. The LinkedHashMap keeps the order the rows
	 * arrive in. A repeated security name keeps its first position but takes the later value.
	 */
	public Map getAllSecFieldValues(String friendlyName) throws Exception {
		log.debug("getAllSecFieldValue() called");
		PreparedStatement stmt = connection()
				.prepareStatement("select a.name,b.value "
						+ "from security_info as a left outer join security_info_fields as b on a.id=b.security_id"
						+ " left outer join security_static_fieldmapping as c on c.bb_fieldname=b.bb_fieldname"
						+ " where c.friendly_name=?");
		stmt.setString(1, friendlyName);
		ResultSet rs = stmt.executeQuery();

		Map result = new LinkedHashMap();
		while (rs.next()) {
			result.put(rs.getString("name"), rs.getString("value"));
		}

		rs.close();
		stmt.close();
		return result;
	}

}
