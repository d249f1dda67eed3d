package com.fe.scheduler.exception;

/**
 * No Rserve session could be had from, or given back to, the Unix connection pool.
 */
public class ExceptionRServeUnixFailure extends SchedulerException {

	public ExceptionRServeUnixFailure(String message) {
		super(message);
	}
}
