/*
 * Reads team and access data and updates a daily counter through the inherited connection(). Each
 * method prepares one statement, walks its rows into a List or Map, and closes the result set and
 * statement before returning. The team organization table holds one column per user, so a user
 * name or email is used as a column name, not as a bound value.
 */
package com.fe.db.mariadb;

import com.fe.db.InfrastructureDB;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class InfrastructureDBMariaDB extends InfrastructureDB{

	public InfrastructureDBMariaDB(){
		super();
	}
	
	/**
	 * Returns a TreeMap from theme to the value in the column named by username, skipping rows
	 * where that value is null or blank. A theme that appears on several rows keeps the last
	 * non-blank value. If no column has that label, rs.getString throws SQLException.
	 */
	public Map getThemes4Users(String username) throws Exception{
		PreparedStatement stmt=this.connection().prepareStatement("select * from tblTeamOrganization ");
		ResultSet rs=stmt.executeQuery();
		ResultSetMetaData meta=rs.getMetaData();
		List colNames=new ArrayList();
		for(int i=0;i<meta.getColumnCount();i++)
			colNames.add(meta.getColumnName(i+1));
		
		Map themes=new TreeMap();
		while(rs.next()){
			String team=null;
			team=rs.getString(username);
			String theme=rs.getString("theme");
			if(team!=null && !team.trim().equals(""))
				themes.put(theme,team);
		}
		rs.close();
		stmt.close();
		return themes;
	}
	
	/**
	 * For every column returned by prepareTeamOrgQuery, picks one team across all rows. The first
	 * non-blank value seen is kept and is replaced only by a later value with a lower index in
	 * avail_teams. Example: with avail_teams [A,B,C], column values C then A give A. A team
	 * missing from avail_teams has index -1, so it wins over any listed team. Results are keyed
	 * and sorted by column name.
	 */
	public Map getTeamOrg(String themes,List avail_teams) throws Exception{
			
		PreparedStatement stmt=prepareTeamOrgQuery(themes);
		ResultSet rs=stmt.executeQuery();
		ResultSetMetaData meta=rs.getMetaData();
		List colNames=new ArrayList();
		for(int i=0;i<meta.getColumnCount();i++)
			colNames.add(meta.getColumnName(i+1));
		
		Map userTeam=new TreeMap();
		
		
		while(rs.next()){
			for(Iterator it=colNames.iterator();it.hasNext();){
				String column=(String)it.next();
				String team_new=rs.getString(column);
				if(team_new!=null && !team_new.trim().equals("")){
					// per column, keep the team that comes first in avail_teams
					if(userTeam.get(column)!=null){
						String team_old=(String) userTeam.get(column);
						int index_old=avail_teams.indexOf(team_old);
						int index_new=avail_teams.indexOf(team_new);
						if(index_new<index_old)
							userTeam.put(column,team_new);
						continue;
					}else
						userTeam.put(column,team_new);
				}
			}
			
		}
		rs.close();
		stmt.close();
		return userTeam;
	}
	
	/**
	 * Adds a row for date with counter. If the insert hits a duplicate key, counter is added to
	 * the stored value instead, so two calls with 3 and 5 leave 8. counter is bound twice because
	 * the VALUES part and the UPDATE part each take a placeholder.
	 */
	public void updateBloomberDailyCounter(String date,int counter) throws Exception{
		String stmt_str="INSERT INTO tblInfrastructureInfo (date, BBGDailyCounter) VALUES (?,?) " +
				"ON DUPLICATE KEY UPDATE BBGDailyCounter=BBGDailyCounter+?";
		PreparedStatement stmt=this.connection().prepareStatement(stmt_str);
		stmt.setString(1, date);
		stmt.setInt(2, counter);
		stmt.setInt(3, counter);
		stmt.execute();
		stmt.close();
	}
	
	public List<String> getThemeByUsernameAccess(String email) throws Exception {
		// Placeholders cannot stand for a column name, so the email becomes a backtick-quoted
		// identifier with any backticks doubled to stay inside the quotes. Each matching theme is
		// returned with a thm- prefix.
		String stmt_str = "select CONCAT('thm-',theme) from tblTeamOrganization where `"+email.replace("`","``")+"` IN ('X','B','C')";
		PreparedStatement stmt = this.connection().prepareStatement(stmt_str);
		ResultSet rs=stmt.executeQuery();
		List themes = new ArrayList();
		while(rs.next()){		
			 themes.add(rs.getString(1));
		}
		rs.close();
		stmt.close();
		return themes;
	}
	
	/**
	 * Returns one access value per matching row, or an empty list when there are none.
	 */
	public List getAccessByAppAndUsername(String application,String username) throws Exception {
		List user_access=new ArrayList();
		PreparedStatement stmt=this.connection().prepareStatement("SELECT access FROM ApplicationUserAccess WHERE application=? and username=?");
		stmt.setString(1, application);
		stmt.setString(2, username);
		ResultSet rs=stmt.executeQuery();
		while(rs.next())
			user_access.add(rs.getString(1));
		rs.close();
		stmt.close();
		return user_access;
	}
	
	/**
	 * Same as getAccessByAppAndUsername, with the application fixed in the SQL text.
	 */
	public List getUserPermissionNewQuery(String username) throws Exception {
		List user_access=new ArrayList();
		PreparedStatement stmt=this.connection().prepareStatement("SELECT access FROM ApplicationUserAccess WHERE application='iExec' and username=?");
		stmt.setString(1, username);
		ResultSet rs=stmt.executeQuery();
		while(rs.next())
			user_access.add(rs.getString(1));
		rs.close();
		stmt.close();
		return user_access;
	}
	
}
