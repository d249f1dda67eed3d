package com.fe.scheduler.queue;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The queue pick demo on the queues of the setting scheduler_queues.
 */
public class TestQueueStackTest {

	@Test
	public void picksIdleSlotsInUidOrder() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(bytes, true, "UTF-8"));
		try {
			TestQueueStack.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String[] lines = bytes.toString("UTF-8").split("\n");
		// the first idle slot is taken, so the next query finds the second one
		assertEquals("::rserve uid:rserve0 ", lines[0]);
		assertEquals("::rserve uid:rserve1 ", lines[2]);
		assertEquals("----->rserve uid:rserve1  supportedtaskuids:rscript4rserveunix,rscript4rservelow,rscript4weather peer:testpeer.example running:false",
				lines[lines.length - 1]);
	}
}
