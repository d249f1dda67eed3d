package com.fe.scheduler;

import org.rosuda.JRI.Rengine;

/**
 * The R engine of JRI with the stack frame of the run it is working on and the callbacks it
 * was created with. R runs once per JVM, so one engine is shared by all R tasks.
 */
public class MyRengine extends Rengine {

	private StackFrame stackFrame = null;
	private MyRengineCallbacks callbacks = null;

	/**
	 * @param args R's start arguments; null starts R with --no-save, which an R without a
	 *            terminal needs to start at all
	 */
	public MyRengine(String[] args, boolean runMainLoop, MyRengineCallbacks callbacks) {
		super((args != null) ? args : new String[] { "--no-save" }, runMainLoop, callbacks);
		this.callbacks = callbacks;
	}

	public StackFrame getStackFrame() {
		return stackFrame;
	}

	public void setStackFrame(StackFrame stackFrame) {
		this.stackFrame = stackFrame;
	}

	/**
	 * @return the callbacks the engine was created with
	 */
	public MyRengineCallbacks getRMainLoopCallback() {
		return callbacks;
	}
}
