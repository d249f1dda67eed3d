package com.fe.scheduler.peer;

/**
 * A queue of a peer: its name, how many tasks it runs at once and the uids of the tasks it runs.
 */
public abstract class QueueAbstract {

	private String name;
	private int concurrentThreads;
	private String taskUids;

	protected QueueAbstract(String name, int concurrentThreads, String taskUids) {
		this.name = name;
		this.concurrentThreads = concurrentThreads;
		this.taskUids = taskUids;
	}

	public String getName() {
		return name;
	}

	public int getConcurrentThreads() {
		return concurrentThreads;
	}

	/**
	 * @return the task uids, comma-separated
	 */
	public String getTaskUids() {
		return taskUids;
	}
}
