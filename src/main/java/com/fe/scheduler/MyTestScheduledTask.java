/*
 * A sample scheduled task, labelled "My Test Task" with short name "mytask". At construction it
 * registers four form fields: a dropdown, radio buttons, a checkbox and a textarea. When run, it
 * logs the stack frame's data and then holds its thread for 20 seconds. execute is synchronized,
 * so overlapping runs on one instance wait for each other.
 */
package com.fe.scheduler;

import java.util.Vector;

import org.apache.log4j.Logger;
import org.quartz.JobExecutionException;

public class MyTestScheduledTask extends ScheduledTask {
	private Logger log = Logger.getLogger(MyTestScheduledTask.class); 
	
	public MyTestScheduledTask() {
		super("My Test Task","mytask");
		// Exceptions from addFormFields are printed and swallowed, so the task is still created,
		// possibly without fields.
		try {
			addFormFields(getMyFields());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public synchronized void execute(StackFrame stackframe) throws JobExecutionException {
		log.debug("task has been executed: data:"+stackframe.getData());
		wait(20);
	}
	
	// busy-waits for the given number of seconds
	private void wait(int waitseconds) {
		long start_time = System.currentTimeMillis();
		while(true) {
			// The limit is computed in int milliseconds, e.g. 20 gives 20000; the loop spins the
			// CPU instead of sleeping.
			if((System.currentTimeMillis() - start_time) >= (waitseconds*1000)) {
				break;
			}
		}
	}
	
	private Vector<ScheduledTaskField> getMyFields() {
		Vector myfields = new Vector();

		ScheduledTaskField field = new ScheduledTaskField();
		field.setShortname("selectoption");
		field.setFieldlabel("Select Option");
		field.setFieldtype("dropdown");
		// Entries are separated by "|", and here each pairs a number and a label with "~"; the
		// radio entries have no "~".
		field.setFieldoptions("1~Option1|2~Option2|3~Option3");

		ScheduledTaskField field2 = new ScheduledTaskField();
		field2.setShortname("type");
		field2.setFieldlabel("Type");
		field2.setFieldtype("radio");
		field2.setFieldoptions("Securities|Contract");

		ScheduledTaskField field3 = new ScheduledTaskField();
		field3.setShortname("emailme");
		field3.setFieldlabel("Email Me");
		// Checkbox and textarea fields get no options.
		field3.setFieldtype("checkbox");

		ScheduledTaskField field4 = new ScheduledTaskField();
		field4.setShortname("comments");
		field4.setFieldlabel("Comments");
		field4.setFieldtype("textarea");
		
		myfields.add(field);
		myfields.add(field2);
		myfields.add(field3);
		myfields.add(field4);
		return myfields;
	}
	
}
