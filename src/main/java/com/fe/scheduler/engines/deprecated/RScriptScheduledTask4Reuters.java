/*
 * Registers an R script task variant with its own display name and uid, running on the parent's
 * shared JRI engine and fields.
 */
package com.fe.scheduler.engines.deprecated;

import com.fe.scheduler.group.RScriptScheduledTask;

public class RScriptScheduledTask4Reuters extends RScriptScheduledTask {

	public RScriptScheduledTask4Reuters() {
		super("Reuters (REngine) (to be removed)", "rscript4reuters");
		
		try {
			addFormFields( getMyFields() );
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
