package com.fe.db;

import java.sql.PreparedStatement;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Abstract storage for user themes, team organisation, access rights and a daily counter per
 * date.
 */
public abstract class InfrastructureDB  extends SuperDB{
    public abstract Map getThemes4Users(String username) throws Exception;
    public abstract Map getTeamOrg(String themes, List availTeams) throws Exception;
    public abstract void updateBloomberDailyCounter(String date, int counter) throws Exception;

    public abstract List<String> getThemeByUsernameAccess(String email)throws Exception;
    public abstract List getAccessByAppAndUsername(String application, String username)throws Exception;

    public abstract List getUserPermissionNewQuery(String login)throws Exception;

    /**
     * The team organisation rows of the themes, a list like 'a','b': each theme is bound as a
     * parameter, without its quotes.
     */
    protected PreparedStatement prepareTeamOrgQuery(String themes) throws Exception {
        String[] list = themes.split(",");
        PreparedStatement stmt = connection().prepareStatement("select * from tblTeamOrganization where theme in ("
                + String.join(",", Collections.nCopies(list.length, "?")) + ")");
        for (int i = 0; i < list.length; i++)
            stmt.setString(i + 1, list[i].trim().replaceAll("^'(.*)'$", "$1"));
        return stmt;
    }

}
