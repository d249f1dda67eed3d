package com.fe.db;

import java.util.List;
import java.util.Map;

/**
 * Abstract storage for user themes, team organisation, access rights and a daily counter per
 * login.
 */
public abstract class InfrastructureDB  extends SuperDB{
    public abstract Map getThemes4Users(String username) throws Exception;
    public abstract Map getTeamOrg(String userName, List themes) throws Exception;
    public abstract void updateBloomberDailyCounter(String login, int noOfItems) throws Exception;

    public abstract List<String> getThemeByUsernameAccess(String email)throws Exception;
    public abstract List getAccessByAppAndUsername(String domain, String login)throws Exception;

    public abstract List getUserPermissionNewQuery(String login)throws Exception;


}
