package com.fe.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Abstract storage for strategies and their folders, groups, contracts and parameters. Each
 * database type supplies an implementation.
 */
public abstract class IExecDB extends SuperDB {

    public abstract List listGroups() throws Exception;

    public abstract void setGroupOrder(Vector ids) throws Exception;

    public abstract List listFolders() throws Exception;

    public abstract List listStrategies() throws Exception;

    /**
     * Overloaded by getStrategy(String) below. An int argument selects this lookup by id, a String
     * selects lookup by name.
     */
    public abstract Map getStrategy(int id) throws Exception;

    public abstract boolean isParent(String name) throws Exception;

    public abstract Vector getStrategies(Vector ids) throws Exception;

    public abstract String getFolderName(int folderId) throws Exception;

    public abstract Vector getUniqueContracts(String parentName) throws Exception;

    public abstract void addParameters(ArrayList<Map> attributes, String name) throws Exception;

    public abstract Map getParameterValues(String name, String login) throws Exception;

    public abstract void removeContract(String contractName, String strategyName) throws Exception;

    public abstract Map getStrategy(String name) throws Exception;

    public abstract int createStrategy(int category, String name, String login) throws Exception;

    public abstract int createChildStrategy(String parentName, String name) throws Exception;

    public abstract int getFolderID(String folderName) throws Exception;

    public abstract int createFolder(String folderName, String login) throws Exception;

    public abstract List listOfFolders(String userName) throws Exception;

    public abstract void updateStrategyFolder(int folderId, int strategyId) throws Exception;

    public abstract void moveFolder(int strategyId, String targetFolder) throws Exception;

    public abstract void renameStrategy(int id, String login, String newName) throws Exception;

    public abstract void renameParentStrategy(int id, String name, String parentName, String newName) throws Exception;

    public abstract Vector getContractTree(String userName, String name) throws Exception;

    /**
     * Unlike getContractTree, this declares its element type as String.
     */
    public abstract Vector<String> getCommodityTree(String ticker)throws Exception;
}
