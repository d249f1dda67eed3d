package com.fe.client;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.Test;

/**
 * The weather file loader copies each file before it loads it; a copy that cannot be written
 * must fail, so that no partial file is loaded.
 */
public class TestClientTest {

	@Test
	public void copyThatCannotBeWrittenFails() throws Exception {
		File source = File.createTempFile("weather", ".txt");
		source.deleteOnExit();
		try (FileWriter w = new FileWriter(source)) {
			w.write("01/01|00|1.0|2.0\n");
		}
		Method copyFile = TestClient.class.getDeclaredMethod("copyFile", File.class, File.class);
		copyFile.setAccessible(true);
		boolean failed = false;
		try {
			// writes to /dev/full fail as on a full disk
			copyFile.invoke(new TestClient(), source, new File("/dev/full"));
		} catch (InvocationTargetException ex) {
			failed = true;
		}
		assertTrue(failed);
	}
}
