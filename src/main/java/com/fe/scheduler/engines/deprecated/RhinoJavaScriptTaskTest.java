package com.fe.scheduler.engines.deprecated;

/**
 * Registers the Rhino task as "Custom Javascripts" with uid "rhinoscript1".
 */
public class RhinoJavaScriptTaskTest extends RhinoJavaScriptTask {
	public RhinoJavaScriptTaskTest() {
		super("Custom Javascripts", "rhinoscript1");
	}

}
