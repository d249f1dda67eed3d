package com.fe.db;

import com.fe.data.CommodityInfo;

import java.util.Map;
import java.util.Vector;

/**
 * This is the abstract contract for reference data: field-name-to-display mappings and lookups by
 * commodity code. It extends SuperDB rather than AbstractTeamOrgDB, so it has none of the tag
 * table hooks. Plain fields and security fields keep separate mapping sets, each added by name and
 * description and removed by id. The BB lookups return a Vector, while the other lookups return a
 * Map.
 */
public abstract class ReferenceDB extends SuperDB {

	 /**
	  * 契約名称を取得する。
	  * @return 取得されたデータ
	  * @throws Exception　エラーが発生する場合
	  */	public abstract Map getComContracts()throws Exception;
		
	 /**
	  *	指定Field名を画面上で表示するMappingを削除する。
	  * @param id ID
	  * @throws Exception　エラーが発生する場合
	  */	public abstract void deleteFieldMapping(int id)throws Exception;

	 /**
	  *	指定のFieldを画面上で表示するMappingを追加する。
	  * @param friendlyName 表示用名前
	  * @param bbFieldName BBフィールド名
	  * @throws Exception　エラーが発生する場合
	  */	public abstract void addFieldMapping(String friendlyName, String bbFieldName)throws Exception;
	
	 /**
	  * 指定フィールドを画面上で表示するMappingを取得する。
	  * @return Mapping config
	  * @throws Exception　エラーが発生する場合
	  */	public abstract Vector getFieldMapping()throws Exception;
	
	 /**
	  *	指定Security Field名を画面上で表示するMappingを削除する。
	  * @param id ID
	  * @throws Exception　エラーが発生する場合
	  */	public abstract void deleteSecFieldMapping(int id)throws Exception;

	 /**
	  *	指定のSecurity Fieldを画面上で表示するMappingを追加する。
	  * @param friendlyName 表示用名前
	  * @param bbFieldName BBフィールド名
	  * @throws Exception　エラーが発生する場合
	  */	public abstract void addSecFieldMapping(String friendlyName, String bbFieldName)throws Exception;
	
	 /**
	  * 指定のSecurity Fieldを画面上で表示するMappingを取得する。
	  * @return Mapping config
	  * @throws Exception　エラーが発生する場合
	  */	public abstract Vector getSecFieldMapping()throws Exception;
	
	 /**
	  * Reference Commodity Dataを更新する。
	  * @param comInfo コモディティ情報
	  * @throws Exception　エラーが発生する場合
	  */	public abstract void updateCommodity(CommodityInfo comInfo)throws Exception;
	
	 /**
	  * Contractごとのコモディテｨ情報を取得する
	  * @param code コモディテｨコード
	  * @return Commodity Data
	  * @throws Exception　エラーが発生する場合
	  */	public abstract Map getCommodityInfo(String code)throws Exception;
		
	 /**
	  * Contract契約情報を Commodity Data DBから取得する。
	  * @param contractName Contract名
	  * @return Commodity Data
	  * @throws Exception　エラーが発生する場合
	  */	public abstract Map getContractInfo(String contractName)throws Exception;
	
	 /**
	  * Contract 権利情報を Commodity Data DBから取得する。
	  * @param securityName Security名
	  * @return Commodity Data
	  * @throws Exception　エラーが発生する場合
	  */	public abstract Map getSecurityInfo(String securityName)throws Exception;
	
	 /**
	  * Contract契約情報を Commodity Data DBから取得する。
	  * @param contractName Contract名
	  * @return Commodity Data
	  * @throws Exception　エラーが発生する場合
	  */	public abstract Vector getContractBBInfo(String contractName)throws Exception;
		
	 /**
	  * Contract 権利情報を Commodity Data DBから取得する。
	  * @param securityName Security名
	  * @return Commodity Data
	  * @throws Exception　エラーが発生する場合
	  */	public abstract Vector getSecurityBBInfo(String securityName)throws Exception;
		
	 /**
	  * 指定コードのReference Dataをすべて取得する。
	  * @param friendlyName Fieldの表示用名前
	  * @return Commodity Data
	  * @throws Exception　エラーが発生する場合
	  */	public abstract Map getAllSecFieldValues(String friendlyName)throws Exception;	
}
