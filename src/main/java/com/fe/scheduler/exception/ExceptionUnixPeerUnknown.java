package com.fe.scheduler.exception;

/**
 * Any other failure of an Rserve Unix task on this peer.
 */
public class ExceptionUnixPeerUnknown extends SchedulerException {

	public ExceptionUnixPeerUnknown(String message) {
		super(message);
	}
}
