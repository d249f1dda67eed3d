/*
 * Checks, without a database or a running scheduler, how SchedulerEngineUtils turns the six
 * trigger fields into a Quartz cron string. It also checks that job names change with the
 * scheduler id and the trigger index, and that plug-ins are found by name, with null for an
 * unknown name.
 */
package com.fe.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fe.scheduler.pluggin.SchedulerBloombergPlugin;
import com.fe.scheduler.pluggin.SchedulerPlugginRegister;

import org.junit.Test;

/**
 * The rules the engine schedules by, and the plug-in lookup.
 */
public class SchedulerEngineTest {

	@Test
	public void cronExpressionsFromTriggerFields() {
		SchedulerEngineUtils utils = new SchedulerEngineUtils();
		// (second, minute, hour, week, day, month) -> "second minute hour day month week"
		assertEquals("0 30 18 ? * MON-FRI", utils.generateCronExpr("0", "30", "18", "MON-FRI", "?", "*"));
		// Day 15 with week "*" puts "?" in the week position, since Quartz needs one of
		// day-of-month and day-of-week to be "?".
		assertEquals("0 0 12 15 * ?", utils.generateCronExpr("0", "0", "12", "*", "15", "*"));
		// With a week value and day "*", the day becomes "?", and the empty month becomes "*".
		assertEquals("0 0 6 ? * 2", utils.generateCronExpr("0", "0", "6", "2", "*", ""));
		// Null and empty fields become "*", except the week, which becomes "?".
		assertEquals("0 * * * * ?", utils.generateCronExpr("0", null, "", null, null, null));
	}

	@Test
	public void jobNamesAreUniquePerSchedulerAndTrigger() {
		SchedulerEngine engine = new SchedulerEngine();
		String first = engine.generateUniqueJobName("Prices", "rscript", 7, 0);
		assertNotEquals(first, engine.generateUniqueJobName("Prices", "rscript", 7, 1));
		assertNotEquals(first, engine.generateUniqueJobName("Prices", "rscript", 8, 0));
	}

	@Test
	public void pluginLookupByName() {
		assertTrue(SchedulerPlugginRegister.getPluggin("BloombergPluggin") instanceof SchedulerBloombergPlugin);
		assertNull(SchedulerPlugginRegister.getPluggin("nosuchpluggin"));
	}
}
