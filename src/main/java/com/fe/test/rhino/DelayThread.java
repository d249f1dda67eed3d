package com.fe.test.rhino;

/**
 * Handed to scripts as "DelayThread": lets a script pause the thread it runs on.
 */
public class DelayThread {

	public DelayThread() {
	}

	/**
	 * @param millis milliseconds to wait
	 */
	public void delay(long millis) throws InterruptedException {
		Thread.sleep(millis);
	}
}
