/*
 * Rhino JavaScript task labelled "Custom Javascripts" with short name "rhinoscript1".
 */
package com.fe.scheduler;

import com.fe.scheduler.engines.deprecated.RhinoJavaScriptTask;

public class RhinoJavaScriptTaskTest extends RhinoJavaScriptTask {

	public RhinoJavaScriptTaskTest() {
		super("Custom Javascripts","rhinoscript1");
	}
	
}
