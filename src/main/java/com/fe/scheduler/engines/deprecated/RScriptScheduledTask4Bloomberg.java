/*
 * Registers an R script task variant with its own display name and uid, running on the parent's
 * shared JRI engine and fields.
 */
package com.fe.scheduler.engines.deprecated;

import com.fe.scheduler.group.RScriptScheduledTask;

public class RScriptScheduledTask4Bloomberg extends RScriptScheduledTask {

	public RScriptScheduledTask4Bloomberg() {
		super("RBloomberg Download (REngine)", "rscript4bb");
		
		try {
			addFormFields( getMyFields() );
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
