package com.fe.svn;

/**
 * Result of saving a scheduler: the id of the scheduler and the Subversion revision its script
 * was committed in (-1 when the script was not committed).
 */
public class SVNSchedulerCommitInfo {

	private long revision = -1;
	private Integer scheduler_id = null;

	public SVNSchedulerCommitInfo() {
	}

	public long getRevision() {
		return revision;
	}

	public void setRevision(long revision) {
		this.revision = revision;
	}

	public Integer getScheduler_id() {
		return scheduler_id;
	}

	public void setScheduler_id(Integer scheduler_id) {
		this.scheduler_id = scheduler_id;
	}

	public String toString() {
		return "scheduler_id:" + scheduler_id + " revision:" + revision;
	}
}
