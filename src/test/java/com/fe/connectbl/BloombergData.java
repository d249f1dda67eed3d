package com.fe.connectbl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;

/**
 * Writes the data file of the Bloomberg API stand-in for a test and points the setting
 * blpapi.datafile at it.
 */
public class BloombergData {

	/** The day n days before today, yyyy-MM-dd. */
	public static String daysAgo(int n) {
		return LocalDate.now().minusDays(n).toString();
	}

	/** Writes the lines (security,field,date,value) to target/name and uses that file. */
	public static void use(String name, String... lines) throws Exception {
		File file = new File("target", name);
		Files.write(file.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
		System.setProperty("blpapi.datafile", file.getPath());
	}
}
