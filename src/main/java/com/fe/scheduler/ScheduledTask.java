package com.fe.scheduler;

import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.quartz.JobExecutionException;

/**
 * Base of every task the scheduler can run. A task has a display name, a unique id (the taskuid
 * stored with each scheduler) and the list of form fields its schedulers are edited with.
 * Concrete tasks have a public no-arg constructor, so ScheduledTaskFactory can find them by uid,
 * and override execute.
 */
public class ScheduledTask {

	private Logger log = Logger.getLogger(ScheduledTask.class);

	private String name = null;
	private String uid = null;
	/**
	 * Fields in the order they were added. Adding does not check for duplicates, so subclasses
	 * that rebuild their fields call removeAllFields first.
	 */
	private Vector<ScheduledTaskField> fields = new Vector<ScheduledTaskField>();

	public ScheduledTask(String name, String uid) {
		this.name = name;
		this.uid = uid;
	}

	/**
	 * @return the display name of the task
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the unique id of the task (taskuid of the scheduler table)
	 */
	public String getUid() {
		return uid;
	}

	/**
	 * Appends the fields after the ones already there; null entries are skipped.
	 */
	public void addFormFields(Vector<ScheduledTaskField> newfields) throws Exception {
		if (newfields == null)
			return;
		for (ScheduledTaskField field : newfields) {
			if (field != null)
				fields.add(field);
		}
	}

	public void removeAllFields() {
		fields.clear();
	}

	/**
	 * @return a copy of the form fields, in the order they were added
	 */
	public List<ScheduledTaskField> listFormFields() {
		return new Vector<ScheduledTaskField>(fields);
	}

	/**
	 * Runs the task for one trigger. The base task has nothing to run, so it fails the job;
	 * every concrete task overrides this.
	 */
	public void execute(StackFrame stackframe) throws JobExecutionException, Exception {
		log.error("execute() is not implemented by task:" + uid + " (" + getClass().getName() + ")");
		throw new JobExecutionException("Task " + name + " (" + uid + ") has no implementation to execute");
	}

	public String toString() {
		return getClass().getSimpleName() + "[" + uid + ":" + name + "]";
	}
}
