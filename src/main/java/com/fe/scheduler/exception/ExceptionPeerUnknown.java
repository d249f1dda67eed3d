package com.fe.scheduler.exception;

/**
 * Any other failure of a task on this peer.
 */
public class ExceptionPeerUnknown extends SchedulerException {

	public ExceptionPeerUnknown(String message) {
		super(message);
	}
}
