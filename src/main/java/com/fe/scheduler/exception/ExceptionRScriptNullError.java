package com.fe.scheduler.exception;

/**
 * R returned no result and no error text for the script.
 */
public class ExceptionRScriptNullError extends SchedulerException {

	public ExceptionRScriptNullError(String message) {
		super(message);
	}
}
