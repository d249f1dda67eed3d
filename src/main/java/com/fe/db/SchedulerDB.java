package com.fe.db;

import com.fe.data.SchedulerTrigger;
import com.fe.svn.SVNSchedulerCommitInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * SchedulerDB要素の取得、更新をおこなう基底クラス。
 * SchedulerDBは個別継承クラス内で定義される。
 */
public abstract class SchedulerDB extends AbstractTeamOrgDB {

	/**
	 * This has the same tag hooks as RFunctionDB, pointed at scheduler tables.
	 */
	@Override
	public String getTagTable() {
		// The trailing space is kept, and the value matches RFunctionDB's tag table exactly, so
		// both share one tag table.
		return "tags ";
	}

	@Override
	public String getTagItemTable() {
		return "scheduler_tags";
	}
	/**
	 * This column pairs with scheduler_tags, so change the two together.
	 */
	@Override
	public String getTagItemId(){
		return "scheduler_id";
	}
	@Override
	public String getTagItemFollowTable() {
		return "scheduler_followtags";
	}

	/**
	 * These are two distinct mode values, 1 and 2. Neither is 0, so an int left at its default
	 * matches neither one. They are static but not final, so any code can reassign them.
	 */
	public static int REMOVE_BEFORE_UPDATE = 1;
	public static int DONT_REMOVE_BEFORE_UPDATE = 2;

 /**
  * スケジューラの一覧を取得する。
  * @return スケジューラの一覧
  * @throws Exception　エラーが発生する場合
  */	public abstract List listScheduler()throws Exception;

 /**
  * スケジューラの一覧をタスクUIDと結合して取得する。
  * @return スケジューラの一覧
  * @throws Exception　エラーが発生する場合
  */	public abstract List listSchedulerTaskUIDJoin()throws Exception;

 /**
  * 指定ユーザーのスケジューラの一覧を取得する。
  * @param themes テーマのリスト
  * @return スケジューラの一覧
  * @throws Exception　エラーが発生する場合
  */	public abstract List listScheduler(List<String> themes)throws Exception;
	
 /**
  * TrashCanにいる削除済みスケジューラーの一覧を取得する。 
  * ごみ箱に入った削除タスク。
  * @return 削除済みスケジューラーの一覧
  * @throws Exception　エラーが発生する場合
  */	public abstract List listTrashedScheduler() throws Exception;

 /**
  * スケジューラを検索する。
  * @param srhText 含まれる文字列条件
  * @return 検索結果
  * @throws Exception　エラーが発生する場合
  */	public abstract List searchScheduler(String srhText) throws Exception;

 /**
  * スケジュールの全タスク一覧を取得する
  * @param taskUID タスクUID
  * @throws Exception　エラーが発生する場合
  */	public abstract List listAllTasksByUID(String taskUID)throws Exception;

 /**
  * スケジューラタスクエントリーを取得する
  * @param id タスクID
  * @throws Exception　エラーが発生する場合
  */	public abstract Map listSchedulerItem(long id)throws Exception;

 /**
  * スケジューラを検索する。
  * @param srhText 含まれる文字列条件
  * @param tagID タグID
  * @return List of ScheTask 
  * @throws Exception　エラーが発生する場合
  */	public abstract List searchScheduler(String srhText,int tagID) throws Exception;

 /**
  * スケジューラーのフォルダーの一覧を取得する。
  * @param taskUID タスクUID
  * @throws Exception　エラーが発生する場合
  */	public abstract List listOfFolders(String taskUID)throws Exception;
	
 /**
  * My　スケジューラーフォルダーの一覧を取得する。
  * @param themes テーマのリスト
  * @throws Exception　エラーが発生する場合
  */	public abstract List listofMyFolders(List<String> themes)throws Exception;
	
 /**
  * フォルダの実行ユーザーUIDを取得する
  * @param folderID 指定のフォルダID
  * @return String  ユーザーUID
  * @throws Exception　エラーが発生する場合
  */	public abstract String getFolderTaskUID(int folderID)throws Exception;

 /**
  * Update folder position for a certain task 
  * @param taskID
  * @param folderID
  * @throws Exception　エラーが発生する場合
  */	public abstract void updateTaskFolder(int taskID,int folderID)throws Exception;
	
 /**
  * 不整合な状態のフォルダーなどがないか修復する
  * @throws Exception　エラーが発生する場合
  */	public abstract void fixSchBrokenFolders()throws Exception;
	
 /**
  * スケジューラータスクを指定のパスに移動する
  * @param taskID 対象のタスクID
  * @param taskUID 移動先のタスクUID
  * @param folderID 移動先のフォルダID
  * @throws Exception　エラーが発生する場合
  */	public abstract void moveItemToRootOrGroup(int taskID,String taskUID,int folderID)throws Exception;
	
 /**
  * フォルダー名称を変更する
  * @param taskUID タスクUID
  * @param oldPath 変更前のパス
  * @param newPath 変更後のパス
  * @throws Exception　エラーが発生する場合
  */	public abstract void renameFolder(String taskUID, String oldPath, String newPath)throws Exception;
	
 /**
  * フォルダーを削除する
  * @param ID フォルダID
  * @throws Exception　エラーが発生する場合
  */	public abstract void deleteFolder(int ID)throws Exception;
	
 /**
  * フォルダーを追加する
  * @param taskUID タスクUID
  * @param folder フォルダ名
  * @return フォルダID
  * @throws Exception　エラーが発生する場合
  */	public abstract long addFolder(String taskUID, String folder)throws Exception;
	
 /**
  * スケジューラータスクを削除する
  * @param schedulerID 対象のタスクID
  * @throws Exception　エラーが発生する場合
  */	public abstract void deleteScheduler(int schedulerID)throws Exception;
	
 /**
  * スケジューラータスクを復活させる
  * @param schedulerID タスクID
  * @throws Exception　エラーが発生する場合
  */	public abstract void putBackScheduler(int schedulerID)throws Exception;
	
 /**
  * ID指定でスケジューラータスクを取得する
  * @param schedulerID 対象のタスクID
  * @throws Exception　エラーが発生する場合
  */	public abstract Map getScheduler(int schedulerID)throws Exception;
	
 /**
  * スケジューラーログを追加する
  * @param schedulerID			スケジューラーID
  * @param startedDate			開始時刻
  * @param finishedDate			終了時刻
  * @param timezone			タイムゾーン
  * @param status				ステータス
  * @param executionMsg	Schedulerコンソールメッセージ
  * @return logID	生成したログのID
  * @throws Exception　エラーが発生する場合
  */	public abstract int addSchedulerLog(int schedulerID,Date startedDate, Date finishedDate, String timezone,String status, String executionMsg)throws Exception;
	
 /**
  * スケジューラーログのメッセージを置換する
  * @param logId	置換するid
  * @param executionMsg	メッセージ
  * @throws Exception　エラーが発生する場合
  */	public abstract void updateSchedulerLogMsg(int logId,String executionMsg)throws Exception;
	
	/**
	 * 実行キュー内のスケジューラログ一覧を取得する。
	 * @param logIds スケジューラID_トリガー時刻のリスト
	 * @param triggerTime トリガー時刻
	 * @return スケジューラログのJoin表
	 * @throws Exception に例外が発生した場合
	 */	public abstract List listOfQueueLogs(String logIds,long triggerTime)throws Exception;
			/**
			 * 指定のキューの実行完了ログを取得する。
			 * @param triggerTime この時刻より前のログ
			 * @param condition 追加のWHERE条件
			 * @return スケジューラログのJoin表
			 * @throws Exception に例外が発生した場合
			 */	public abstract List listOfHistoryQueueLogs(long triggerTime, String condition)throws Exception;

	/*
	 * 該当のスケジューラの最新のログを取得する
	 * @param triggerTime この時刻より前のログ
	 * @param schedulerID スケジューラID
	 * @return スケジューラログのJoin表
	 * @throws Exception に例外が発生した場合
	 */	public abstract List listOfLast15Logs(long triggerTime,int schedulerID)throws Exception;
		
	/**
	 * 指定キューログを消す
	 * @param triggerTime この時刻より後のログ
	 * @param schedulerID スケジューラID
	 * @throws Exception に例外が発生した場合
	 */	public abstract void removeQueueLog(long triggerTime,int schedulerID)throws Exception;

	/**
	 * 指定キューログのステータスを更新する
	 * @param logID   ログのID
	 * @param status  ログのステータス
	 * @throws Exception に例外が発生した場合
	 */	public abstract void updateQueueLogStatus(int logID,String status)throws Exception;
	
	/**
	 * このサーバーの名前を取得する
	 * @return サーバー名
	 * @throws Exception に例外が発生した場合
	 */	public abstract String getHostName()throws Exception;

	/**
	 * このサーバーのキューを待ち受けqueueLogテーブルを更新する
	 * @param queuedLogList		queueLogのQRList
	 * @param connectionIds	DB接続のID
	 * @throws Exception に例外が発生した場合
	 */	public abstract void updateQueueLog(Collection queuedLogList,Vector connectionIds)throws Exception;

	/**
	 * コードQLogの実行ログを追加する。
	 * @param schedulerID スケジューラID
	 * @param triggerTime トリガー時刻
	 * @param code 実行コード
	 * @throws Exception に例外が発生した場合
	 */	public abstract void updateExecutedCodeQLog(int schedulerID,long triggerTime, String code)throws Exception;
			
	/**
	 * 実行ログのメッセージを取得する
	 * @param logID ログのID
	 * @throws Exception に例外が発生した場合
	 */	public abstract String getLogMessages(int logID)throws Exception;
	
	/**
	 * Active ToggleをON or OFF にする
	 * @param schedulerID スケジューラID
	 * @return 1 or 0
	 * @throws Exception に例外が発生した場合
	 */	public abstract int toggleActive(int schedulerID)throws Exception;
	
	/**
	 * スケジュールタスクの更新
	 * @param schedulerID スケジューラID
	 * @param theParams パラメータ一覧(scripts, groupIDs)
	 * @param taskUID タスクUID
	 * @param user 更新者
	 * @param commitMessage コミットメッセージ
	 * @return コミット情報
	 * @throws Exception に例外が発生した場合
	 */	public abstract SVNSchedulerCommitInfo addOrUpdateScheduler(int schedulerID, Map<String, String> theParams, String taskUID, String user, String commitMessage)throws Exception;

	/**
	 * 全スケジューラタスクのインデックスを作成する。
	 * @throws Exception に例外が発生した場合
	 */	public abstract void indexAllSchedulerTasks()throws Exception;
	
	/**
	 * スケジュールの開始・終了時刻を更新する。
	 * @param schedulerID スケジューラID
	 * @param triggerTime トリガー時刻
	 * @throws Exception に例外が発生した場合
	 */	public abstract void updateServerStartEnd(int schedulerID,long triggerTime,Date startDate,Date endDate)throws Exception;
		
	/**
	 * 実行順の依存セットを取得する、Dependency List
	 * @return 依存関係のリスト
	 */	public abstract List listDependencyList(String schedulerIDs,Date checkDate)throws Exception;

	/**
	 * In the peer methods below, a peer is named by a String: peerName. The engine is a String
	 * too.
	 */
	public abstract Vector getPeersList()throws Exception;
	public abstract void updatePeersNotes(String peerName,String notes,String friendlyName,String contactMail)throws Exception;
	/**
	 * The last online time is passed as a long, while the log methods in this class take Date.
	 */
	public abstract void updatePeersLastOnline(String peerName,long lastOnline)throws Exception;
	public abstract void updatePeersToggle(String peerName,int isActivated,String toggleUid)throws Exception;
	public abstract Vector getPeersData()throws Exception;
	public abstract void updatePeersList(String peerName)throws Exception;
	/**
	 * A trigger time is always a long here, while scheduler, log and task IDs are ints. A queue log
	 * row is addressed by the scheduler ID together with the trigger time, as in getQueueLog,
	 * listOfQueueLog, getErrorMessageEvenNull and getConsoleMsg.
	 */
	public abstract void removeQueueLogs(long triggerTime,String taskUIDs)throws Exception;
	public abstract Map getQueueLog(int schedulerID,long triggerTime)throws Exception;
	public abstract Vector getAssociatedPeers(String theTaskUid)throws Exception;
	public abstract Vector getAssoAvailablePeers(String theTaskUid)throws Exception;	
	public abstract String getPeerFriendlyName(String peerName)throws Exception;
	public abstract Vector getAllPeerAssociation()throws Exception;
	public abstract void setAssociatedPeers(String taskUID, Vector peerVector)throws Exception;
	/**
	 * This is the batch form of getLastSuccessfulQLog. It takes a Vector of scheduler IDs and returns a
	 * Vector, where the single form takes one int and returns a Map.
	 */
	public abstract Vector getLastSuccessfulQLogs(Vector schedulerIDs)throws Exception;
	public abstract Map getLastSuccessfulQLog(int schedulerID)throws Exception;
	public abstract List folderTasks(int folderID)throws Exception;
	public abstract void moveTasks(String toTaskUID, int toFolderID, String fromTaskUID, int fromFolderID)throws Exception;
	/**
	 * The int returned here has the same type as the id that getRScript takes.
	 */
	public abstract int addRScript(String name, String script, int restart)throws Exception;
	public abstract Map getRScript(int id)throws Exception;
	
	/**
	 * Script logs are keyed by scriptID, apart from the scheduler logs written by
	 * addSchedulerLog.
	 */
	public abstract void addRScriptLog(int scriptID,String peer, String status,Date startTime, Date finishTime, String message)throws Exception;
	public abstract Vector rScriptLast5Logs()throws Exception;
		
	public abstract Map listOfQueueLog(int schedulerID,long triggerTime)throws Exception;
	public abstract void updateHostAndStarted(int schedulerID,long triggerTime,Date startDate,String server)throws Exception;
	/**
	 * This returns a list of Integer IDs, unlike moveTasks, which returns nothing.
	 */
	public abstract ArrayList<Integer> moveItems(String subContent, String oldTaskUid, String oldParentPath, String newTaskUid, String newParentPath)throws Exception;	
	
	public abstract void updateCallingAnotherScript(int schedulerID,int callingAnotherScript)throws Exception;
	public abstract void addPeerTaskuid(String task_uid,String peerName,String user)throws Exception;
	public abstract void deletePeerTaskuid(String task_uid,String peerName,String user)throws Exception;
	/**
	 * This has the same signature as RFunctionDB.setGroupOrder, but the two classes each declare
	 * their own, so each implementation stands alone.
	 */
	public abstract void setGroupOrder(Vector taskUIDs)throws Exception;
	public abstract Vector getGroupOrder() throws Exception;
	public abstract Vector getAllGroups()throws Exception;
	public abstract Vector getActiveGroups()throws Exception;
	public abstract Vector getGroups(String engineType)throws Exception;
	/**
	 * Exec logs are keyed by scheduler ID and trigger time. The repCode stored here is the value
	 * that execLogsRepcodeExist checks for.
	 */
	public abstract void addSchedulerExeLogs(int schedulerID, long triggerTime,Date transDate, String message, int repCode)throws Exception;
	public abstract Vector getSchedulerExeLogs(int schedulerID, long triggerTime)throws Exception;
	public abstract void updateQueueNullStatus(int schedulerID,long triggerTime,String newStatus)throws Exception;
	public abstract Vector getTriggerData(int schedulerID)throws Exception;
	/**
	 * A scheduler's triggers are passed as an array all at once. A single trigger row is read back
	 * by a long triggerID.
	 */
	public abstract void setTriggerData(int schedulerID,SchedulerTrigger[] triggers)throws Exception;
	public abstract Map getOneRowTriggerData(long triggerID)throws Exception;
	/**
	 * A thread status row is added per peer and scheduler ID. It is removed either per peer and
	 * scheduler ID, or all at once per peer.
	 */
	public abstract void addPeerThreadStatus(String peerName,String queueName, String taskUID,int allowedThreads,int schedulerID)throws Exception;
	public abstract void removePeerThreadStatus(String peerName,int schedulerID)throws Exception;
	public abstract void removeAllPeerThreadStatus(String peerName)throws Exception;
	public abstract Vector getAvailablePeers(String peers, String taskUID)throws Exception;
	/**
	 * The maximum duration comes back as a long, the same type as getTimeoutCriteriaInMs.
	 */
	public abstract long getMaxDurationInLast50Exec(int schedulerID)throws Exception;
	
	/**
	 * タイムアウト時間を取得し、ミリ秒単位として返す。
	 * @param schedulerID schedulerID
	 * @return undefined status queue check 目安となるミリ秒
	 * @throws Exception 例外が発生した場合 
	 */	public abstract long getTimeoutCriteriaInMs(int schedulerID)throws Exception;

	/**
	 * 既に同一のタグが存在する場合は、そのIDを、未登録の場合は、タグを新規発行しIDを返します
	 * @param newTagname　タグ名
	 * @return　タグのID
	 * @throws Exception　エラーが発生する場合
	 */	public abstract int addIfTagNotExist(String newTagname)throws Exception;
		
		/**
		 * タスクにタグを付与します
		 * @param ID 該当のtask ID
		 * @param tagID 付与するタグID
		 * @throws Exception　エラーが発生する場合
		 */	public abstract void addTagIds4Task(int ID,int tagID)throws Exception;

	public abstract boolean isNameExisting(String name,int ID)throws Exception;
	
	/**
	 * スケジューラーのログをまとめて返却する
	 * @param connectionIds
	 * @return ログのサマリーのMap
	 */	public abstract Map getDBLogSummary(String connectionIds)throws Exception;		
	/**
	 * The next four methods take a scheduler ID together with a long trigger time, like the queue
	 * log methods above.
	 */
	public abstract Vector getDataLogHistory(int schID,long triggerTime)throws Exception;		
	public abstract boolean updateAlertType(String alertType, int schID)throws Exception;
	public abstract String getErrorMessageEvenNull(int schID,long triggerTime)throws Exception;	
	public abstract Map getTaskEventActions(int schID,long triggerTime)throws Exception;		
	public abstract void pushAlarmMessage(String dbName,String msg)throws Exception;
	
	     public abstract List getDependsThis(int id)throws Exception;
	
    /**
     * This is declared apart from deleteScheduler, whose deleted tasks listTrashedScheduler lists
     * and putBackScheduler restores.
     */
    public abstract void purgeScheduler(int id)throws Exception;
    
    /**
     * Edit logs are written with both an int ID and a user name, but read back by the ID only.
     */
    public abstract void addEditLogs(int id,String username, String msg)throws Exception;
    public abstract List getEditLogs(int id)throws Exception;
    public abstract String getInjectCode4QLog(String schIdTrigTime)throws Exception;
    /**
     * The timeout settings are saved and read back as a whole Map.
     */
    public abstract void updateTimeoutSettings(Map settings)throws Exception;
    public abstract Map getTimeoutSettings()throws Exception;
	public abstract ArrayList getLast10minuteSuspectedFailure()throws Exception;	
	public abstract void updateResponseCode(int schedulerID,long triggerTime,int newCode)throws Exception;	
	public abstract ArrayList getPeersList4Engine(List<String> engines)throws Exception;	
	public abstract String getConsoleMsg(int schedulerID,long triggerTime)throws Exception;	
	public abstract List getSingleColData(String query)throws Exception;

	/**
	 * Preferences are stored per user and key. userPrefGetAll returns them all for one user as a
	 * Map.
	 */
	public abstract void userPrefSaveOrUpdate(String user, String key, String value)throws Exception;	
	public abstract Map userPrefGetAll(String user)throws Exception;	
	public abstract List getAutoCompleteXHR(String key)throws Exception;	
	public abstract String getOwnerTheme(int schedulerID)throws Exception;	
	/**
	 * RFunctionDB declares the same signature and documents its flag as 0 for not done and 1 for
	 * done. This class declares it separately.
	 */
	public abstract void updateWikiDone(int id, int isDone)throws Exception;	
	public abstract List getFailedLast2Days(List<String> themes)throws Exception;	
	public abstract List getLast50PeerActHistory(String peerName)throws Exception;	
	public abstract List getLast50TaskActHistory(String taskUid)throws Exception;	
	/**
	 * This overload adds a long trigger time between the int ID and the String status. The other
	 * updateQueueLogStatus takes only the log ID and the status, so check the argument order when
	 * calling either one.
	 */
	public abstract void updateQueueLogStatus(int id,long triggerTime,String newStatus)throws Exception;	
	public abstract boolean execLogsRepcodeExist(int id,long triggerTime,int repCode)throws Exception;
	public abstract boolean isAnyExecLogsInLast3Mins(int id, long triggerTime) throws Exception;
	public abstract String getTop20IdNameByNameQuery(String name)throws Exception;
	public abstract String getTop20IdNameByIdQuery(String id)throws Exception;
	public abstract String getHistoryQueueLogsDateQuery(long schedulerID, String status)throws Exception;
}
