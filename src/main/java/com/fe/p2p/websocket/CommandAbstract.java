package com.fe.p2p.websocket;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;

/**
 * A console command (the classes of package cmd). CommandMain parses the command line against
 * getOptions() and hands the result to executeValidCommand.
 */
public abstract class CommandAbstract {

	/**
	 * Runs the command with its parsed options; args is the text after the command name.
	 * 
	 * @return the text answered to the console
	 */
	public abstract String executeValidCommand(CommandLine cmd, String args);

	public abstract String getHeader();

	public abstract String getFooter();

	public abstract Options getOptions();

	/**
	 * @return the name the command is typed with
	 */
	public String getCommand() {
		return CommandMain.getCommandName(getClass());
	}

	/**
	 * @return the usage of the command: its name, header, options and footer
	 */
	public String showHelp() {
		StringWriter out = new StringWriter();
		PrintWriter pw = new PrintWriter(out);
		new HelpFormatter().printHelp(pw, HelpFormatter.DEFAULT_WIDTH, getCommand(), getHeader(), getOptions(),
				HelpFormatter.DEFAULT_LEFT_PAD, HelpFormatter.DEFAULT_DESC_PAD, getFooter(), true);
		pw.flush();
		return out.toString();
	}
}
