package com.fe.scheduler.exception;

/**
 * Base of the failures a scheduled task reports; tasks pass these on unchanged and wrap any
 * other exception in one of them.
 */
public class SchedulerException extends Exception {

	public SchedulerException(String message) {
		super(message);
	}
}
