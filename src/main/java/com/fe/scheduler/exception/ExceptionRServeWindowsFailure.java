package com.fe.scheduler.exception;

/**
 * Rserve could not be started or reached through the Windows batch file.
 */
public class ExceptionRServeWindowsFailure extends SchedulerException {

	public ExceptionRServeWindowsFailure(String message) {
		super(message);
	}
}
