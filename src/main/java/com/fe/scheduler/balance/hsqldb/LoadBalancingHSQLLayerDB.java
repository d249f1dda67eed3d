package com.fe.scheduler.balance.hsqldb;

/**
 * Load balancing of the scheduler queue.
 */
public class LoadBalancingHSQLLayerDB {

	/**
	 * Milliseconds to process each item in the queue (console command delay).
	 */
	public static int DELAY_QUEUE_PROCESSING = 0;
}
