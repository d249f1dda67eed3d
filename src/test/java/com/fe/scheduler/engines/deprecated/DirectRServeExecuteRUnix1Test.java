package com.fe.scheduler.engines.deprecated;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fe.scheduler.StackFrame;
import com.fe.scheduler.rscript.RScript;
import com.fe.scheduler.rserve.ConnectionPool;

import java.util.HashMap;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * An R script run directly on the Rserve of scripts/services.sh, its result read back as XML.
 */
public class DirectRServeExecuteRUnix1Test {

	private DirectRServeExecuteRUnix1 task = new DirectRServeExecuteRUnix1("direct", "direct");

	/** The runs left their R session detached in the pool: attached and closed, its R process ends. */
	@AfterClass
	public static void closeSession() throws Exception {
		ConnectionPool.getRSession().attach().close();
	}

	@Test
	public void resultComesBackAsXml() throws Exception {
		RScript rscript = new RScript("s_v <- c(2, 3, 5)\nsum(s_v) * 10");
		task.execute(new StackFrame(new HashMap(), rscript));
		assertEquals("<double>100.0</double>", rscript.getResultXML());
	}

	@Test
	public void initCodeRunsFirstAndStringsAreEscaped() throws Exception {
		// the init code sets the option warn to 1 (R's default is 0)
		RScript rscript = new RScript("list(getOption('warn'), 'a<b & c')");
		task.execute(new StackFrame(new HashMap(), rscript));
		assertEquals("<array><double>1.0</double><integer>1</integer><string>a&lt;b &amp; c</string></array>", rscript.getResultXML());
	}

	@Test
	public void rErrorEndsInExceptionAndTaskLog() throws Exception {
		StackFrame frame = new StackFrame(new HashMap(), new RScript("stop('boom')"));
		try {
			task.execute(frame);
			fail("no exception");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Error:"));
			assertEquals(e.getMessage().substring("Error:".length()), frame.getTasklog());
		}
	}
}
