/*
 * Returns a new plugin when the identifier matches case-insensitively, otherwise null.
 */
package com.fe.scheduler.pluggin;

public class SchedulerPlugginRegister {

	public static PlugginInterface getPluggin(String pluggin_in){
		 
		PlugginInterface pluggin=null;
		// A null identifier throws NullPointerException here.
		if(pluggin_in.equalsIgnoreCase(SchedulerBloombergPlugin.PLUGGIN_IN)){
			pluggin = new SchedulerBloombergPlugin();
		}
		 
		return pluggin;
	}
	 
}
