/*
 * Runs a JavaScript snippet, taken from the stack frame's data under key "rhinoscript", in a fresh
 * Rhino scope after a RhinoClassGateway has been initialised on that scope. The constructor and
 * listFormFields both register the one field built by getMyFields; listFormFields rebuilds the
 * list on every call. Context.enter binds a context to the calling thread, and the finally block's
 * Context.exit releases it however evaluation ends.
 */
package com.fe.scheduler.engines.deprecated;

import com.fe.scheduler.RhinoClassGateway;
import com.fe.scheduler.ScheduledTask;
import com.fe.scheduler.ScheduledTaskField;
import com.fe.scheduler.StackFrame;

import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.jfree.util.Log;
import org.quartz.JobExecutionException;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

/**
 * Executes Rhino Java Script
 */

public class RhinoJavaScriptTask extends ScheduledTask {

	private Logger log = Logger.getLogger(RhinoJavaScriptTask.class);
	private StackFrame stackframe = null;

	public RhinoJavaScriptTask(String name, String uid) {
		super(name, uid);
		try {
			addFormFields(getMyFields());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void execute(StackFrame stackframe) throws JobExecutionException,
			Exception {

		this.stackframe = stackframe;
		String rhinoscript = (String) stackframe.getData().get("rhinoscript");

		// Only null is rejected; an empty string passes and is evaluated as an empty script.
		if (rhinoscript == null)
			throw new JobExecutionException(
					"Task Failed because no Rhino Javascript found or empty");

		// Must be balanced by the Context.exit in finally, or the thread keeps its Rhino context
		// after the run.
		Context context = Context.enter();

		try {

			log.debug("Script executing....");
			// A new top-level scope with the standard built-ins, so no script variables carry over
			// between runs.
			ScriptableObject scope = context.initStandardObjects();

			RhinoClassGateway gateway = new RhinoClassGateway(scope, stackframe,
					new java.util.Vector());

			// Runs before evaluation so that whatever the gateway binds into the scope is visible
			// to the script.
			gateway.init();

			context
					.evaluateString(scope, rhinoscript, "<cmd>", 1,
							null);
			log.debug("Script executed ");
		} catch (Exception e) {
			throw e;
		} finally {
			Context.exit();
		}
	}

	public List<ScheduledTaskField> listFormFields() {
		// Clearing first keeps repeated calls from stacking duplicate copies of the field.
		super.removeAllFields();
		try {
			super.addFormFields(getMyFields());
		} catch (Exception e) {
			Log.error("Error in refreshing fields");
		}
		return super.listFormFields();
	}

	protected Vector<ScheduledTaskField> getMyFields() {

		Vector<ScheduledTaskField> fields = new Vector<ScheduledTaskField>();

		ScheduledTaskField field = new ScheduledTaskField();
		field.setShortname("rhinoscript");
		field.setFieldlabel("Rhino JavaScript");
		field.setFieldtype("rhinoscript");
		fields.add(field);

		return fields;
	}

}
