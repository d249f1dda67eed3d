package com.fe.scheduler.engines.deprecated;

import com.fe.scheduler.group.RScriptScheduledTask;

/**
 * 
 * THIS EXECUTES ID STRATEGY RS CRIPTS
 *
 */
public class RScriptScheduled4Execution extends RScriptScheduledTask
{

		public RScriptScheduled4Execution()
		{
			//this is the name which will be displayed
			//this is the id of the task this is unique identifier which
			//will make the schedule available
			super("ID Strategy Execution (to be removed)","rscript4idexecution");
		// A failure adding form fields is printed and swallowed, so construction still succeeds
		// without them.
		try
		{
				addFormFields(getMyFields());
		  }
		  catch (Exception e) {
					e.printStackTrace();
		  }
		}
}
