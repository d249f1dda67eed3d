/*
 * Describes one queue slot for CQEngine collections of slots. The four static attributes expose a
 * slot's running flag, each of its supported task uids, its uid and its peer name, so a collection
 * of slots can be filtered on them. Each attribute reads the slot through its getter when it is
 * evaluated, so it sees the fields as they are at that moment.
 */
package com.fe.scheduler.queue;

import com.googlecode.cqengine.attribute.Attribute;
import com.googlecode.cqengine.attribute.MultiValueAttribute;
import com.googlecode.cqengine.attribute.SimpleAttribute;

import java.util.Arrays;
import java.util.List;

/**
 * One slot of a peer's queue: a thread of the queue that runs the tasks of the supported task
 * uids, busy while running.
 */
public class QueueStack {

	public static final Attribute<QueueStack, Boolean> RUNNING = new SimpleAttribute<QueueStack, Boolean>("running") {
		public Boolean getValue(QueueStack qs) {
			return qs.isRunning();
		}
	};

	/**
	 * Each task uid of the comma-separated supportedtaskuids.
	 */
	public static final Attribute<QueueStack, String> SUPPORTEDTASKUIDS = new MultiValueAttribute<QueueStack, String>("supportedtaskuids") {
		public List<String> getValues(QueueStack qs) {
			// Commas and the whitespace around them separate the uids, so "a , b,c" gives a, b and
			// c, while whitespace before the first uid or after the last one is kept.
			return Arrays.asList(qs.getSupportedtaskuids().split("\\s*,\\s*"));
		}
	};

	public static final Attribute<QueueStack, String> UID = new SimpleAttribute<QueueStack, String>("uid") {
		public String getValue(QueueStack qs) {
			return qs.getUid();
		}
	};

	public static final Attribute<QueueStack, String> PEERNAME = new SimpleAttribute<QueueStack, String>("peername") {
		public String getValue(QueueStack qs) {
			return qs.getPeername();
		}
	};

	private String name;
	private String peername;
	/**
	 * Starts empty rather than null, so the split in SUPPORTEDTASKUIDS never runs on null; an
	 * empty string still gives one empty uid.
	 */
	private String supportedtaskuids = "";
	private String uid;
	/**
	 * A new slot starts idle.
	 */
	private boolean running = false;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPeername() {
		return peername;
	}

	public void setPeername(String peername) {
		this.peername = peername;
	}

	public String getSupportedtaskuids() {
		return supportedtaskuids;
	}

	public void setSupportedtaskuids(String supportedtaskuids) {
		this.supportedtaskuids = supportedtaskuids;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}
}
