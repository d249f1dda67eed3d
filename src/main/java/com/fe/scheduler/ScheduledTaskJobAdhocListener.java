/*
 * Single-method callback that receives a Quartz trigger and a map of extra arguments.
 */
package com.fe.scheduler;

import java.util.Map;

import org.quartz.Trigger;

public interface ScheduledTaskJobAdhocListener {
	public void executeBeforeQueue(Trigger trigger, Map extraargs);
}
