/*
 * Runs the fixed command line "trace -a" through CommandMain.validate and prints the string it
 * returns. The websocket console applies the same check to each message it receives.
 */
package com.fe.p2p.websocket;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;

public class CommandTest {

	private String command;

	public CommandTest(String command) {
		super();
		this.command = command;
	}

	public static void main(String[] args) {
		String val = new CommandMain("trace -a").validate();
		System.out.println("val:" + val);

	}

	@SuppressWarnings("static-access")
	private static Options createOptions() {
		final Options options = new Options();
		options.addOption("h", "help", false, "print this message and exit");

		options.addOption("i", "input", true, "input file");

		// The -i option is required and -h is optional, so a commons-cli parse without -i fails.
		options.getOption("i").setRequired(true);
		options.getOption("h").setRequired(false);
		return options;
	}

	private static void showHelp(final Options options) {
		final HelpFormatter helpFormatter = new HelpFormatter();
		// Prints usage under the name trace, then exits the JVM with status -1.
		helpFormatter.printHelp("trace", options);
		System.exit(-1);
	}

}
