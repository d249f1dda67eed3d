/*
 * Registers an R script task variant with its own display name and uid, running on the parent's
 * shared JRI engine and fields.
 */
package com.fe.scheduler.engines.deprecated;

import com.fe.scheduler.group.RScriptScheduledTask;

public class RScriptScheduledTaskLowPriority extends RScriptScheduledTask {

	public RScriptScheduledTaskLowPriority() {
		super("Low Priority (REngine)", "rscriptlowpriority");
		
		try {
			addFormFields( getMyFields() );
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
