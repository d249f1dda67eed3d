/*
 * Registers a low-priority variant of RServeScheduledTask under its own display name and uid;
 * execution and form fields are inherited, and field setup errors are only printed.
 */
package com.fe.scheduler.engines.deprecated;

import com.fe.scheduler.StackFrame;
import com.fe.scheduler.group.RServeScheduledTask;

import org.apache.log4j.Logger;

public class RServeLowPriorityTask extends RServeScheduledTask {

	private Logger log = Logger.getLogger(RServeScheduledTask.class);
	

	private  StackFrame stackframe = null;

	public RServeLowPriorityTask() {
		super("Very Low Priority (RServe)", "rscript4rservelow");
		
		try {
			addFormFields( getMyFields() );
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
