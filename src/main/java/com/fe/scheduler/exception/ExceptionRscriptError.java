package com.fe.scheduler.exception;

/**
 * The R script failed; the message holds R's error text or traceback.
 */
public class ExceptionRscriptError extends SchedulerException {

	public ExceptionRscriptError(String message) {
		super(message);
	}
}
