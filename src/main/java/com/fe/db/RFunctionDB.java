package com.fe.db;

import com.fe.data.PeerPackage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * DB要素の取得、更新をおこなう基底クラス。
 * DBは個別継承クラス内で定義される。
 */
public abstract class RFunctionDB extends AbstractTeamOrgDB {
	
	/**
	 * The four overrides below give the table and column names for tags on functions. SchedulerDB
	 * overrides the same four methods with its own names, so a caller that holds an
	 * AbstractTeamOrgDB gets the names that match the concrete class it was given.
	 */
	@Override
	public String getTagTable() {
		// The returned name ends in a space, unlike the three names below it. Any code that
		// compares, trims or joins this value as it stands sees that space. SchedulerDB returns
		// the same string, so functions and scheduler tasks name one common tag table and differ
		// only in their link and follow tables.
		return "tags ";
	}

	@Override
	public String getTagItemTable() {
		// This link table pairs tags with functions. It goes together with the column from
		// getTagItemId, so change the two together or the table and column no longer match.
		return "function_tags";
	}
	@Override
	public String getTagItemId(){
		// This is the column that holds the function side of each row in function_tags.
		// SchedulerDB uses scheduler_id for its own link table, so the column name can't be shared
		// between the two classes.
		return "function_id";
	}
	@Override
	public String getTagItemFollowTable() {
		// This table is named apart from function_tags, so following a tag and tagging a function
		// are kept in separate tables.
		return "function_followtags";
	}

	/**
	 * These are the codes for the functionType argument of createFunction. They are plain ints,
	 * not an enum, so any int compiles as a type. Only 0, 1 and 2 are defined here, and nothing in
	 * this class rejects other values.
	 */
	static final public int FUNCTION_TYPE_NORMAL = 0;
	static final public int FUNCTION_TYPE_CLASS = 1;
	static final public int FUNCTION_TYPE_METHOD = 2;
	 /**
	  * DB IDから、R FunctionのDBレコードを取得する。
	  * @param functionID
	  * @return 取得されたデータ
	  * @throws Exception　エラーが発生する場合
	  */	public abstract Map getRFunction(int functionID)throws Exception;
	
	 /**
	  * 当該IDリストから、R FunctionのDBレコードの一覧を取得する。
	  * @param functionNames Function名を定義するVector
	  * @return DBレコードの一覧。MapのVector
	  * @throws Exception　エラーが発生する場合
	  */	public abstract Vector getRFunctions(Vector functionNames)throws Exception;

	 /**
	  * Function名から、R FunctionのDBレコードを取得する。
	  * @param name
	  * @return 取得されたデータ
	  * @throws Exception　エラーが発生する場合
	  */	public abstract Map getRFunction(String name)throws Exception;
		
	 /**
	  * R FunctionフォルダIDから、フォルダ名を取得する。
	  * @param folderID
	  * @return フォルダ名
	  * @throws Exception　エラーが発生する場合
	  */	public abstract String getFolderName(int folderID)throws Exception;
	
	 /**
	  * R Functionの一覧を取得する。
	  * @return FunctionDBレコードの一覧。MapのList
	  * @throws Exception　エラーが発生する場合
	  */	public abstract List listRFunctions()throws Exception;
	
	 /**
	  * Functionの一覧のOrderを更新する。
	  * @param orders FunctionID順の Integer配列
	  * @throws Exception　エラーが発生する場合
	  */	public abstract void updateFunctionOrder(int[] orders)throws Exception;
	
	 /**
	  * Folderの一覧のOrderを更新する。
	  * @param orders FolderID順の Integer配列
	  * @throws Exception　エラーが発生する場合
	  */	public abstract void updateFolderOrder(int[] orders)throws Exception;
		
	 /**
	  * 全R Function名の一覧を取得する。
	  * @return FunctionDBレコードの一覧。MapのList
	  * @throws Exception　エラーが発生する場合
	  */	public abstract List listAllRFunctionNames()throws Exception;
	
	 /**
	  * 指定フォルダのR Script名の一覧を取得する。
	  * @param folderID フォルダID
	  * @return FunctionDBレコードの一覧。MapのList
	  * @throws Exception　エラーが発生する場合
	  */	public abstract List listAllRScriptNames(int folderID)throws Exception;
	
	 /**
	  * R Functionの一覧を取得する。
	  * @param folderID フォルダID
	  * @return FunctionDBレコードの一覧。MapのList
	  * @throws Exception　エラーが発生する場合
	  */	public abstract List<Map> listOfFunctions(int folderID)throws Exception;

	 /**
	  * R Functionのグループの一覧を取得する。
	  * @return グループDBレコードの一覧。MapのList
	  * @throws Exception　エラーが発生する場合
	  */	public abstract List listFunctionGroups()throws Exception;

	 /**
	  * Folderの一覧を取得する。
	  * @return FolderDBレコードの一覧。MapのList
	  * @throws Exception　エラーが発生する場合
	  */	public abstract List listOfFolders()throws Exception;
	 /**
	  * 指定のユーザーのFolderの一覧を取得する。
	  * @param groupUID グループUID
	  * @return FolderDBレコードの一覧。MapのList
	  * @throws Exception　エラーが発生する場合
	  */	public abstract List listOfFolders(String groupUID)throws Exception;


	 /**
	  * フォルダ名からFolderIDを取得する。
	  * @param name フォルダの正式名
	  * @return folderID
	  * @throws Exception　エラーが発生する場合
	  */	public abstract int getFolderID(String name)throws Exception;

	 /**
	  * 作成者ID、作成先Folder、Function名で、R Functionを作成する。
	  * @param folderID 作成先フォルダID
	  * @param functionName 作成するFunction名
	  * @param scriptFile スクリプトファイル名
	  * @param functionType Functionの種別
	  * @return functionID
	  * @throws Exception　エラーが発生する場合
	  */	public abstract int createFunction(int folderID, String functionName, String scriptFile, int functionType)throws Exception;

	 /**
	  * IDで指定されたFolderを移動する。
	  * @param id 移動するフォルダID
	  * @param groupUID 移動先のグループUID
	  * @throws Exception　エラーが発生する場合
	  */	public abstract void moveFolder(int id, String groupUID)throws Exception;

	 /**
	  * 指定の機能IDのフォルダを変更する
	  * @param functionID 機能ID
	  * @param folderID 移動先のフォルダID
	  * @throws Exception　エラーが発生する場合
	  */	public abstract void updateFunctionFolder(int functionID, int folderID)throws Exception;

	 /**
	  * IDで指定されたFolderを指定名前に変更する。
	  * @param id 変更するフォルダID
	  * @param name フォルダ名
	  * @throws Exception　エラーが発生する場合
	  */	public abstract void renameFolder(int id, String name)throws Exception;

	 /**
	  * @param functionID 機能ID
	  * @param tagID　ユーザーのタグID
	  * @throws Exception　エラーが発生する場合
	  */	public abstract void updateLast2UsersTag(int functionID, int tagID)throws Exception;
	
	 /**
	  * Tagの一覧を取得する。
	  * @return Tag情報を格納するMapのvector
	  * @throws Exception　エラーが発生する場合
	  */	@Override
	public abstract Vector getTags()throws Exception;
		
	 /**
	  * 指定のFunction IDが付されているTagの一覧を取得する。
	  * @return Tag IDの一覧が格納されたVector
	  * @throws Exception　エラーが発生する場合
	  */	public abstract Vector getTagIds4Function(int functionID)throws Exception;
		
		/**
		 * 既に同一のタグが存在する場合は、そのIDを、未登録の場合は、タグを新規発行しIDを返します
		 * @param name タグ名
		 * @return タグのID
		 * @throws Exception　エラーが発生する場合
		 */	public abstract int addIfTagNotExist(String name)throws Exception;
		
		/**
		 * functionにタグを付与します
		 * @param functionID 該当のFunction ID
		 * @param tagID 付与するタグID
		 * @throws Exception　エラーが発生する場合
		 */	public abstract void addTagIds4Function(int functionID,int tagID)throws Exception;
			
			/**
			 * functionからタグを削除します
			 * @param functionID 削除を実施するFunction ID
			 * @param tagID 削除するTagID
			 * @throws Exception　エラーが発生する場合
			 */	public abstract void removeTagIds4Function(int functionID,int tagID)throws Exception;
			
			/**
			 * Functionのロックの更新を実施します。
			 * @param functionID 更新するFunction ID
			 * @param lock ロックユーザー名
			 * @throws Exception　エラーが発生する場合
			 */	public abstract void updateLock(int functionID,String lock)throws Exception;
				
				/**
				 * Tag Groupの一覧を順序コードとともに格納しておきます。
				 * @param groupUIDs 表示順に並べたグループUID
				 * @throws Exception　エラーが発生する場合
				 */	public abstract void setGroupOrder(Vector groupUIDs)throws Exception;

	 /**
	  * Folderを作成する。
	  * @param folder フォルダ名
	  * @param groupUID 作成先のグループUID
	  * @return folderID
	  * @throws Exception　エラーが発生する場合
	  */	public abstract int createFolder(String folder, String groupUID)throws Exception;

	 /**
	  * Folderを削除する。
	  * @param folderID 削除対象のフォルダID
	  * @throws Exception　エラーが発生する場合
	  */	public abstract void removeFolder(int folderID)throws Exception;

	 /**
	  * Functionの削除フラグを更新する。
	  * @param id 削除対象FunctionID
	  * @throws Exception　エラーが発生する場合
	  */	public abstract void updateFunctionDeleted(int id)throws Exception;

	 /**
	  * 指定のIDのFunction名を変更する。
	  * @param id FunctionID
	  * @param newName 新関数名
	  * @param scriptFile 新スクリプトファイル名
	  * @throws Exception　エラーが発生する場合
	  */	public abstract void renameFunction(int id,String newName,String scriptFile)throws Exception;
	
	 /**
	  * Function自体を削除完了する。
	  * @param id FunctionID
	  * @throws Exception　エラーが発生する場合
	  */	public abstract void deleteFunction(int id)throws Exception;

	 /**
	  * Wiki Document作成が完了しているか否かのフラグを更新する。
	  * @param id FunctionID
	  * @param done 0:未了  1:完了済み
	  * @throws Exception　エラーが発生する場合
	  */	public abstract void updateWikiDone(int id, int done)throws Exception;
	
	 /**
	  * 指定名を含むFolder+FunctionNameをIDとともに取得する。
	  * @param condition WHERE条件
	  * @return Function + Folder名前とIDのMap
	  * @throws Exception　エラーが発生する場合
	  */	public abstract Map getAllFunctionNamesID(String condition)throws Exception;
		
		/**
		 * 指定名を含むFolder+FunctionNameをIDとともに取得する。
		 * @param search 対象文字列
		 * @return Function + Folder名前とIDのリスト
		 */	public abstract List autoCompleteFunctions(String search)throws Exception;
	
	 /**
	  * 更新したUserIDと、Updated_on Nowを更新する。
	  * @param ownerTagID オーナーのタグID
	  * @param id FunctionID
	  * @throws Exception　エラーが発生する場合
	  */	public abstract void updatedOwnerIDNow(int ownerTagID,int id)throws Exception;

	 /**
	  * パッケージ情報を取得する
	  * @param pkgName パッケージ名
	  * @return パッケージ情報ハッシュマップ
	  */	public abstract Map getPackageInfo(String pkgName)throws Exception;
	
	/**
	 * 指定のスクリプトの依存セットを取得する。
	 */	public abstract List getDefaultHierarchyDependsIds(String folderName)throws Exception;
	
	 /**
	  * 関連Folderリスト情報を取得する
	  * @param folderID フォルダID
	  * @return 関連フォルダのリスト
	  */	public abstract List listRelatedFolderIds(int folderID)throws Exception;
	
	 /**
	  * フォルダ関連リストの保存
	  * @param theFolderID テーマフォルダ
	  * @param relatedFolderIDs 関連Folder ID
	  */	public abstract void updateRelatedFolderIds(int theFolderID,List<Integer> relatedFolderIDs)throws Exception;
	
	 /**
	  * R Package情報に対して、指定のTagを付与する。
	  * @param tagID　タグID
	  * @param functionIDs 該当するFunction IDのリスト
	  * @param setOwner　タグをFunctionのオーナーにも設定する
	  * @throws Exception　エラーが発生する場合
	  */	public abstract void addTag4Package(int tagID,int[] functionIDs,boolean setOwner)throws Exception;
	
	/**
	  * R Package情報に対して、指定のTagを通知ユーザーリストに付与する。
	  * @param tagID　タグID
	  * @param functionIDs 該当するFunction IDのリスト
	  * @param follow　falseの場合はタグを削除するだけで付与しない
	  * @throws Exception　エラーが発生する場合
	  */	public abstract void addNotificationTag4Package(int tagID,int[] functionIDs,boolean follow)throws Exception;
	
	 /**
	  * R Package情報に対して、指定のTagを削除する。
	  * @param tagID　タグID
	  * @param functionIDs 該当するFunction IDのリスト
	  * @throws Exception　エラーが発生する場合
	  */	public abstract void removeTag4Package(int tagID,int[] functionIDs)throws Exception;
	
	/**
	 * Peer情報をローカルDBに更新する。 <br>
	 * @param peerName		Peer名
	 * @param packages	パッケージのリスト
	 */	public abstract boolean updatePeerPackage(String peerName, ArrayList<PeerPackage> packages)throws Exception;

	/**
	 * スクリプトファイル名からFunctionデータを取得する
	 * @param scriptFile
	 */	public abstract Map getRFunctionForScriptFile(String scriptFile)throws Exception;
		
		/**
		 * Tag Theme情報を定義する
		 * @param folderID フォルダID
		 * @param tagIDs Theme Tag Group
		 */	public abstract void updateTagIds4Folder(int folderID, List tagIDs, int mode, String folderTable)  throws Exception;
		
		/**
		 * FolderIDに応じたTagID情報を取得する
		 * @param folderID フォルダID
		 * @return tagIDVector Theme Tag Group
		 */	public abstract ArrayList getTagIds4Folder(int folderID, String folderTable)throws Exception;
		 /**
		  * 使用されるテーマの一覧を返却する
		  */	public abstract List getThemeTags4Folder(int folderID)throws Exception;
		
    
}
