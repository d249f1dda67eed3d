/*
 * Holds one user name and three lists of function names granted at the rwx, rx and r levels;
 * equality compares only the name, so list lookups match by name alone.
 */
package com.fe.auth;

import java.util.ArrayList;

public class AuthUser
{
	private ArrayList rwx = new ArrayList();
    private ArrayList rx = new ArrayList();
    private ArrayList r = new ArrayList();

	private String username;
	
	public AuthUser(String username)
	{
		this.username = username;
	}

	public ArrayList getRwx() 
	{
		return rwx;
	}


	public ArrayList getRx() 
	{
		return rx;
	}

	public ArrayList getR() 
	{
		return r;
	}

	public boolean equals(Object o)
	{
		if (o instanceof AuthUser)
		{
			if (((AuthUser)o).username.equals(username))
				return true;
			else
				return false;
		}
		else
			return false;
	}	

	public String toString()
	{
		return username+"";
	}	

}
