/*
 * Declares what a scheduler plugin implements: add, update, fetch and delete by scheduler id from
 * a form map and the request, plus its plugin data and a text rendering of a form.
 */
package com.fe.scheduler.pluggin;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public interface PlugginInterface {

	  abstract int addAction(Map myForm,HttpServletRequest req) throws Exception ;
	  abstract int updateAction(int schedulerId,Map myForm,HttpServletRequest req) throws Exception;
	  abstract Map fetchData(int schedulerId,HttpServletRequest req) throws Exception;
	  abstract void deleteAction(int schedulerId,HttpServletRequest req) throws Exception;
	  abstract PlugginData getPlugginData();
	  abstract String getText(Map form);
		
   
}
