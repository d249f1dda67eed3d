/*
 * Publishes Java objects into a Rhino JavaScript scope as global names so scripts can call them.
 * These are a browser helper, a database wrapper, a Contract record, System.out, the stack frame,
 * a debug message vector, a download helper, a calendar and a delay helper. The constructor only
 * stores references, and init must be called to put them into the scope.
 */
package com.fe.scheduler;

import com.fe.data.Contract;
import com.fe.rhino.DbWrapper;
import com.fe.rhino.RtrsDownload;
import com.fe.test.rhino.DelayThread;
import com.fe.test.rhino.MyWebBrowser;

import java.util.Calendar;
import java.util.Vector;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class RhinoClassGateway {
	private Scriptable scope = null;
	private StackFrame stackframe = null;
	private Vector debugmsg = null;
	
	public RhinoClassGateway(Scriptable scope, StackFrame stackframe, Vector debugmsg) {
		this.scope = scope;
		// A null frame is replaced by an empty StackFrame(null,null), so scripts and RtrsDownload
		// get a non-null frame.
		if(stackframe==null) {
			this.stackframe = new StackFrame(null,null);
		} else {
			this.stackframe = stackframe;	
		}
		this.debugmsg = debugmsg;
	}
	
	public void init() throws Exception {
		ScriptableObject.putProperty( scope, "MyWebBrowser", Context.javaToJS(new MyWebBrowser(), scope));	
		ScriptableObject.putProperty( scope, "Database", Context.javaToJS(new DbWrapper(), scope));
		ScriptableObject.putProperty( scope, "Record", Context.javaToJS(new Contract(), scope));
		ScriptableObject.putProperty( scope, "out", Context.javaToJS(System.out, scope));

		ScriptableObject.putProperty( scope, "StackFrame", Context.javaToJS(stackframe, scope));
		// The caller's vector is passed as given, so scripts add to the same list.
		ScriptableObject.putProperty( scope, "DebugRight", Context.javaToJS(debugmsg, scope));

		ScriptableObject.putProperty( scope, "RtrsDownload", Context.javaToJS(new RtrsDownload(this.stackframe), scope));
		// Today is fixed at the moment init runs.
		ScriptableObject.putProperty( scope, "Today", Context.javaToJS(Calendar.getInstance(), scope));
		
		ScriptableObject.putProperty( scope, "DelayThread", Context.javaToJS(new DelayThread(), scope));
		
	}
}
