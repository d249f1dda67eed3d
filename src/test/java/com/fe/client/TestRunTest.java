package com.fe.client;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

/**
 * The debug buffer of the diagnostics bean keeps the newest messages up to its size.
 */
public class TestRunTest {

	@Test
	public void debugBufferKeepsTheNewestUpToItsSize() throws Exception {
		TestRun bean = new TestRun();
		bean.test_setoadBalancerDebug(3);
		try {
			for (int i = 0; i < 5; i++)
				Debugger.addDebugMsg("m" + i, null);
			List<?> msgs = bean.test_getoadBalancerDebugMsg(10);
			assertEquals(3, msgs.size());
			assertEquals(true, ((String) msgs.get(0)).endsWith(":m2"));
			assertEquals(true, ((String) msgs.get(2)).endsWith(":m4"));
		} finally {
			bean.test_setoadBalancerDebug(0);
		}
	}
}
