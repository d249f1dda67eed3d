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
				ValueObject vo1 = new ValueObject();
				vo1.setKey((String) groupMap.get("database_name"));
				vo1.setValue((String) groupMap.get("group_name"));
				grouplist.add(vo1);
				groupcolors.put(groupMap.get("database_name"), groupMap.get("color_code"));
			}
			ArrayList myList = new ArrayList();
			for (char s = 'A'; s <= 'Z'; s++)
			{
				myList.add(new String(s + ""));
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
	
	public ArrayList test(){
		
		ArrayList list = new ArrayList<>();
		for (char s = 'A'; s <= 'Z'; s++)
		{
			list.add(new String(s + ""));
		}
		System.out.println("charArray:"+list);
		return list;
	}
	

}
