/*
 * Reads and writes reference data for commodities, contracts and securities. It also maintains two
 * mapping tables that pair a friendly_name with a bb_fieldname. Most reads turn each row into a
 * map with GeneralUtilDB.resultsetToMap. They return either a Vector of those maps or, for
 * single-record lookups, the map of the last matching row. The field-value queries join
 * per-contract or per-security field rows to a mapping table, so each value is labelled by its
 * friendly_name.
 */
package com.fe.db.mariadb;

import com.fe.data.CommodityInfo;
import com.fe.db.GeneralUtilDB;
import com.fe.db.ReferenceDB;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.log4j.Logger;

public class ReferenceDBMariaDB extends ReferenceDB {
	
	
	/**
	 * The logger is created under the parent ReferenceDB class, so its output appears in that
	 * class's category.
	 */
	private Logger log=Logger.getLogger(ReferenceDB.class);
	
	/**
	 * Groups contract names by commodity code. The code is commodity_specify, or when that is
	 * NULL, the first two characters of the left-trimmed name. Returns a map: "commodity" holds a
	 * Vector of codes in first-seen order, and "contract" holds a TreeMap from each code to its
	 * names in row order. Example: rows named CLZ4, NGF5, CLF5 with no commodity_specify are
	 * sorted to CLF5, CLZ4, NGF5. That gives commodity [CL, NG] and CL -> [CLF5, CLZ4].
	 */
	public Map getComContracts() throws Exception {
		Statement stmt=this.connection().createStatement();
		ResultSet rs=stmt.executeQuery("select ifnull(commodity_specify, left(ltrim(name),2)) as com,name  from contract_info order by name,last_trade_date");
		Vector commodity=new Vector();
		Map<String,Vector> contracts=new TreeMap<String,Vector>();
		while(rs.next()){
			String com=rs.getString("com");
			String contract_name=rs.getString("name");
			Vector<String> contracts_per_commodity=null;
			// The commodity Vector doubles as the key list of contracts, so this check decides
			// whether a new Vector must be created and registered.
			if(commodity.contains(com)){
				contracts_per_commodity=(Vector<String>) contracts.get(com);
			}else{
				contracts_per_commodity=new Vector<String>();
				contracts.put(com,contracts_per_commodity);
				commodity.add(com);
			}
			contracts_per_commodity.add(contract_name);
		}
		stmt.close();
		rs.close();
		
		Map datamap=new TreeMap();
		datamap.put("commodity",commodity);
		datamap.put("contract",contracts);
		
		return datamap;

	}
	
	public void deleteFieldMapping(int id) throws Exception{
		String query="DELETE FROM static_field_mapping WHERE id=?";
		PreparedStatement stmt=this.connection().prepareStatement(query);
		stmt.setInt(1,id);
		stmt.executeUpdate();
		stmt.close();
	}
	
	public void addFieldMapping(String friendly_name, String bb_fieldname) throws Exception{
		String query="INSERT INTO static_field_mapping(friendly_name, bb_fieldname) VALUES (?,?)";
		PreparedStatement stmt=this.connection().prepareStatement(query);
		stmt.setString(1,friendly_name);
		stmt.setString(2, bb_fieldname);
		stmt.executeUpdate();
		stmt.close();
	}
	
	/**
	 * Returns every mapping row as a map, in the order the database returns them.
	 */
	public Vector getFieldMapping() throws Exception{
		PreparedStatement stmt=this.connection().prepareStatement("Select * from static_field_mapping");
		ResultSet rs=stmt.executeQuery();
		Vector data_vector=new Vector();
		
		while(rs.next()){
			data_vector.add(GeneralUtilDB.resultsetToMap(rs));
		}
		return data_vector;
	}
	
	/**
	 * Same delete, add and list operations as the field-mapping methods above, applied to
	 * security_static_fieldmapping.
	 */
	public void deleteSecFieldMapping(int id) throws Exception{
		String query="DELETE FROM security_static_fieldmapping WHERE id=?";
		PreparedStatement stmt=this.connection().prepareStatement(query);
		stmt.setInt(1,id);
		stmt.executeUpdate();
		stmt.close();
	}
	
	public void addSecFieldMapping(String friendly_name, String bb_fieldname) throws Exception{
		String query="INSERT INTO security_static_fieldmapping(friendly_name, bb_fieldname) VALUES (?,?)";
		PreparedStatement stmt=this.connection().prepareStatement(query);
		stmt.setString(1,friendly_name);
		stmt.setString(2, bb_fieldname);
		stmt.executeUpdate();
		stmt.close();
	}
	
	public Vector getSecFieldMapping() throws Exception{
		PreparedStatement stmt=this.connection().prepareStatement("Select * from security_static_fieldmapping");
		ResultSet rs=stmt.executeQuery();
		Vector data_vector=new Vector();
		
		while(rs.next()){
			data_vector.add(GeneralUtilDB.resultsetToMap(rs));
		}
		return data_vector;
	}
	
	/**
	 * Upserts by commodity: a SELECT checks whether the key exists, then either the INSERT or the
	 * UPDATE is prepared. Both list the same thirteen columns in the same order, with commodity
	 * last as the VALUES tail or the WHERE key. That shared order lets one set of bindings, 1 to
	 * 14, serve either statement.
	 */
	public void updateCommodity(CommodityInfo commodityInfo) throws Exception{
		String query="SELECT  * from commodity_info WHERE commodity=?";
		PreparedStatement stmt=this.connection().prepareStatement(query);
		stmt.setString(1,commodityInfo.getCommodity());
		ResultSet rs=stmt.executeQuery();
		query="INSERT INTO commodity_info(bbticker,fepricesample,fetradeunit,glsample,glticker,multiplefactorbn,name,nepricesample,netradeunit,nename,sector,units,multiplefactor,commodity) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		if(rs.next()){
			query="UPDATE commodity_info SET bbticker=?,fepricesample=?,fetradeunit=?,glsample=?,glticker=?,multiplefactorbn=?,name=?,nepricesample=?,netradeunit=?,nename=?,sector=?,units=?,multiplefactor=? WHERE commodity=?";
		}
		// The lookup statement is closed before stmt is reused for the write.
		stmt.close();
		stmt=this.connection().prepareStatement(query);
		stmt.setString(1,commodityInfo.getBbticker());
		stmt.setString(2,commodityInfo.getFepricesample());
		stmt.setString(3,commodityInfo.getFetradeunit());
		stmt.setString(4,commodityInfo.getGlsample());
		stmt.setString(5,commodityInfo.getGlticker());
		stmt.setString(6,commodityInfo.getMultiplefactorbn());
		stmt.setString(7,commodityInfo.getName());
		stmt.setString(8,commodityInfo.getNepricesample());
		stmt.setString(9,commodityInfo.getNetradeunit());
		stmt.setString(10,commodityInfo.getNename());
		stmt.setString(11,commodityInfo.getSector());
		stmt.setString(12,commodityInfo.getUnits());
		stmt.setString(13,commodityInfo.getMultiplefactor());
		stmt.setString(14,commodityInfo.getCommodity());
		stmt.executeUpdate();
		stmt.close();
		
	}
	
	/**
	 * Each matching row overwrites the previous map, so the last row wins; returns null when no
	 * row matches.
	 */
	public Map getCommodityInfo(String commodity) throws Exception {
		PreparedStatement stmt=this.connection().prepareStatement("Select * from commodity_info WHERE commodity=?");
		stmt.setString(1,commodity);
		ResultSet rs=stmt.executeQuery();
		Map commodityInfo=null;
		
		while(rs.next()){
			commodityInfo=GeneralUtilDB.resultsetToMap(rs);
		}
		return commodityInfo;
	}

	/**
	 * contractName must not be null, since trim is called on it. The argument is trimmed on both
	 * ends and the stored name only on the left. As with getCommodityInfo, the last match or null
	 * is returned.
	 */
	public Map getContractInfo(String contractName) throws Exception {
		PreparedStatement stmt=this.connection().prepareStatement("Select * from contract_info WHERE ltrim(name)=?");
		stmt.setString(1,contractName.trim());
		ResultSet rs=stmt.executeQuery();
		Map contractInfo=null;
		
		while(rs.next()){
			contractInfo=GeneralUtilDB.resultsetToMap(rs);
		}
		return contractInfo;
	}
	
	/**
	 * Same lookup as getContractInfo, against security_info.
	 */
	public Map getSecurityInfo(String securityName) throws Exception {
		PreparedStatement stmt=this.connection().prepareStatement("Select * from security_info WHERE ltrim(name)=?");
		stmt.setString(1,securityName.trim());
		ResultSet rs=stmt.executeQuery();
		Map securityInfo=null;
		
		while(rs.next()){
			securityInfo=GeneralUtilDB.resultsetToMap(rs);
		}
		return securityInfo;
	}

	/**
	 * Returns friendly_name and value for each field row of the named contract. The left outer
	 * join keeps fields that have no mapping, giving them a null friendly_name. Here name is
	 * matched without trimming, unlike getContractInfo.
	 */
	public Vector getContractBBInfo(String contractName) throws Exception {
		PreparedStatement stmt=this.connection().prepareStatement("select b.friendly_name,value from contract_info_fields as a left outer join static_field_mapping as b on a.bb_fieldname=b.bb_fieldname\twhere a.contract_id in (select id from contract_info where name=?)");
		stmt.setString(1,contractName);
		ResultSet rs=stmt.executeQuery();
		Vector fields=new Vector();
		while(rs.next()){
			fields.add(GeneralUtilDB.resultsetToMap(rs));
		}
		return fields;
	}

	/**
	 * Same as getContractBBInfo for a security, also returning bb_fieldname.
	 */
	public Vector getSecurityBBInfo(String securityName) throws Exception {
		PreparedStatement stmt=this.connection().prepareStatement("select b.friendly_name,value,b.bb_fieldname from security_info_fields as a left outer join security_static_fieldmapping as b on a.bb_fieldname=b.bb_fieldname\twhere a.security_id in (select id from security_info where name=?)");
		stmt.setString(1,securityName);
		ResultSet rs=stmt.executeQuery();
		Vector fields=new Vector();
		while(rs.next()){
			fields.add(GeneralUtilDB.resultsetToMap(rs));
		}
		return fields;
	}
	
	/**
	 * Maps each security name to its value for the field whose friendly_name equals field_name.
	 * The WHERE test on c.friendly_name drops rows where the outer joins found no match, so only
	 * securities that have the field appear. The LinkedHashMap keeps query order, and a repeated
	 * name keeps its last value.
	 */
	public Map getAllSecFieldValues(String field_name) throws Exception{
		log.debug("getAllSecFieldValue() called");
		PreparedStatement stmt=this.connection().prepareStatement("select a.name,b.value from security_info as a left outer join security_info_fields as b on a.id=b.security_id left outer join security_static_fieldmapping as c on c.bb_fieldname=b.bb_fieldname where c.friendly_name=?");
		stmt.setString(1, field_name);
		ResultSet rs=stmt.executeQuery();
		Map all_values = new LinkedHashMap();
		
		while(rs.next()){
			all_values.put(rs.getString("name"), rs.getString("value"));
		}
		return all_values;
	}
}
