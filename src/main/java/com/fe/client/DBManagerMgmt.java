/*
 * Builds the data for a database tree view from the group rows in the database that BBSyncMgmt
 * names; the constructors hand either a remote flag or the request to Authenticated.
 */
package com.fe.client;

import com.fe.ValueObject;
import com.fe.db.DBManagerDB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class DBManagerMgmt extends Authenticated {

	protected DBManagerMgmt(HttpServletRequest request, boolean isremote) throws Exception {
		super(isremote);
		this.setRequest(request);
	}
	public DBManagerMgmt() throws Exception {
		
	}
	public DBManagerMgmt(HttpServletRequest request) throws Exception {
		super(request);
	}
	
	/**
	 * Returns "groups", a list of ValueObjects with database_name as key and group_name as value,
	 * and "group_colors", mapping database_name to color_code. It also stores the letters A to Z
	 * under the empty-string key. If a database_name repeats, both group entries stay but the
	 * later color wins. The connection is closed in finally.
	 */
	public Map getTreeViewData() throws Exception {
		DBManagerDB db = DBManagerDB.getDBManagerDB();
		try {
			Map myMap = new HashMap();
			db.connectDB(BBSyncMgmt.getDBName());
			List groups = db.listDBGroups();
			Vector grouplist = new Vector();
			Map groupcolors = new HashMap();
			for (Iterator it = groups.iterator(); it.hasNext();) {
				Map groupMap = (Map) it.next();
				ValueObject group = new ValueObject();
				group.setKey((String) groupMap.get("database_name"));
				group.setValue((String) groupMap.get("group_name"));
				grouplist.add(group);
				groupcolors.put(groupMap.get("database_name"), groupMap.get("color_code"));
			}
			ArrayList myList = new ArrayList();
			// Counts char values from 'A' to 'Z', giving 26 one-letter strings.
			for (char letter = 'A'; letter <= 'Z'; letter++)
			{
				myList.add(new String(letter + ""));
			}
			myMap.put("groups", grouplist);
			myMap.put("group_colors", groupcolors);
			myMap.put("", myList);
			return myMap;
		} catch (Exception e) {
			ClientErrorMgmt.reportError(e, null);
			throw e;
		} finally {
			db.closeDB();
		}
	}
	
	/**
	 * Builds the same 26-letter list, prints it to standard output and returns it.
	 */
	public ArrayList test(){
		
		ArrayList list = new ArrayList<>();
		for (char letter = 'A'; letter <= 'Z'; letter++)
		{
			list.add(new String(letter + ""));
		}
		System.out.println("charArray:"+list);
		return list;
	}
	

}
