package com.fe.scheduler.engines.deprecated;

/**
 * Registers the Rhino task as "Priority Javascripts" with uid "rhinoscript4priority".
 */
public class RhinoJavascriptTaskTest1 extends RhinoJavaScriptTask {
	public RhinoJavascriptTaskTest1() {
		super("Priority Javascripts", "rhinoscript4priority");
	}

}
