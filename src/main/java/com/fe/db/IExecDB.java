/*
 * Abstract storage for a tree of groups, folders and strategies, plus per-strategy contracts and
 * parameter maps, implemented by SuperDB subclasses. Strategies can be fetched by int id or by
 * name, and folders map between id and name in both directions. The create methods return an int,
 * and the rename methods take both a name and a file name. All results are raw Lists, Vectors or
 * Maps, leaving their contents to the implementation.
 */
package com.fe.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public abstract class IExecDB extends SuperDB {

    public abstract List listGroups() throws Exception;

    public abstract void setGroupOrder(Vector groupUids) throws Exception;

    public abstract List listFolders() throws Exception;

    public abstract List listStrategies() throws Exception;

    public abstract Map getStrategy(int id) throws Exception;

    public abstract boolean isParent(String strategyName) throws Exception;

    public abstract Vector getStrategies(Vector strategyNames) throws Exception;

    public abstract String getFolderName(int folderId) throws Exception;

    public abstract Vector getUniqueContracts(String strategyName) throws Exception;

    public abstract void addParameters(ArrayList<Map> parameters, String strategyName) throws Exception;

    public abstract Map getParameterValues(String strategyName, String contract) throws Exception;

    public abstract void removeContract(String strategyName, String contract) throws Exception;

    /**
     * Overloads getStrategy(int) with a lookup by name; both return a Map.
     */
    public abstract Map getStrategy(String strategyName) throws Exception;

    public abstract int createStrategy(int folderId, String strategyName, String fileName) throws Exception;

    public abstract int createChildStrategy(String parentStrategy, String strategyName) throws Exception;

    public abstract int getFolderID(String folderName) throws Exception;

    public abstract int createFolder(String folderName, String groupUid) throws Exception;

    public abstract List listOfFolders(String groupUid) throws Exception;

    public abstract void updateStrategyFolder(int strategyId, int folderId) throws Exception;

    public abstract void moveFolder(int folderId, String groupUid) throws Exception;

    public abstract void renameStrategy(int id, String strategyName, String fileName) throws Exception;

    /**
     * Takes the old parent name as well, unlike renameStrategy.
     */
    public abstract void renameParentStrategy(int id, String strategyName, String fileName, String oldParentStrategy) throws Exception;

    public abstract Vector getContractTree(String localDBName, String refDBName) throws Exception;

    public abstract Vector<String> getCommodityTree(String refDBName)throws Exception;
}
