/*
 * Reads the user table through the connection() supplied by WikiDB: listUsers returns every user
 * as a map, and getEncryptedPwd fetches one stored password after normalising the user name with
 * capitalizeString.
 */
package com.fe.db.mysql;

import com.fe.db.WikiDB;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Vector;

public class WikiDBMySql extends WikiDB
{

	/**
	 * Each user becomes a HashMap keyed by its four column names; the values are whatever the
	 * columns hold, including null.
	 */
	public Vector listUsers() throws Exception {
		PreparedStatement ps=connection().prepareStatement("select user_name,user_real_name,user_password,user_email from user");
		ResultSet rs=ps.executeQuery();

		Vector users=new Vector();
		while(rs.next())
		{
			String user_name=rs.getString("user_name");
			String user_friendly_name=rs.getString("user_real_name");
			String user_password=rs.getString("user_password");
			String user_email=rs.getString("user_email");
			HashMap user=new HashMap();
			user.put("user_name",user_name);
			user.put("user_real_name",user_friendly_name);
			user.put("user_password",user_password);
			user.put("user_email",user_email);
			users.add(user);
		}
		return users;

	}
	public String getEncryptedPwd(String user_name) throws Exception {
		String userpassword=null;
		// The CAST returns the stored password as utf8 text; the result stays null when no user
		// matches.
		PreparedStatement ps=connection().prepareStatement("select CAST(user_password AS CHAR(10000) CHARACTER SET utf8) as pass from user where user_name=?");
		ps.setString(1, capitalizeString(user_name));
		ResultSet rs=ps.executeQuery();

		if(rs.next())
			userpassword=rs.getString("pass");


		return userpassword;

	}

    /**
     * Lowercases everything, then uppercases the first letter at the start and after each
     * whitespace, '.' or apostrophe. Example: "ab'CD e.f" gives "Ab'Cd E.F", and "9abc" gives
     * "9Abc", since digits do not reset the flag. A null argument throws NullPointerException.
     */
    public String capitalizeString(String string)
    {
      char[] chars =string.toLowerCase().toCharArray();
      boolean found = false;
      for(int c1=0;c1< chars.length;c1++)
      {
        if (!found && Character.isLetter(chars[c1]))
        {
          chars[c1]=Character.toUpperCase(chars[c1]);
          found = true;
        } else if (Character.isWhitespace(chars[c1]) ||
            chars[c1]=='.' || chars[c1]=='\'')
        { // You can add other chars here
           found = false;
        }
      }
      return String.valueOf(chars);
    }

}
