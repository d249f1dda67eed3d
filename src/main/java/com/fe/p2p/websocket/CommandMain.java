package com.fe.p2p.websocket;

import com.fe.p2p.websocket.cmd.Example;
import com.fe.p2p.websocket.cmd.Help;
import com.fe.p2p.websocket.cmd.PeerTrace;
import com.fe.p2p.websocket.cmd.Peers;
import com.fe.p2p.websocket.cmd.QueueProcessDelay;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.ParseException;
import org.apache.log4j.Logger;

/**
 * One console command line, e.g. "delay -s 500": the first word names the command, the rest are
 * its options.
 */
public class CommandMain {

	private static Logger log = Logger.getLogger(CommandMain.class);

	/**
	 * The name each command is typed with.
	 */
	private static final Map<String, Class<? extends CommandAbstract>> COMMANDS = new LinkedHashMap<String, Class<? extends CommandAbstract>>();
	static {
		COMMANDS.put("help", Help.class);
		COMMANDS.put("peers", Peers.class);
		COMMANDS.put("trace", PeerTrace.class);
		COMMANDS.put("delay", QueueProcessDelay.class);
		COMMANDS.put("example", Example.class);
	}

	private String line;

	public CommandMain(String line) {
		this.line = line == null ? "" : line.trim();
	}

	/**
	 * Finds the command and runs it.
	 * 
	 * @return the command's answer; for an unknown command the list of commands, for options the
	 *         command does not take the error and the command's help
	 */
	public String validate() {
		String[] words = line.isEmpty() ? new String[] { "" } : line.split("\\s+");
		Class<? extends CommandAbstract> c = COMMANDS.get(words[0]);
		if (c == null) {
			return "Unknown command: " + words[0] + "\n" + new Help().executeValidCommand(null, "");
		}
		CommandAbstract command;
		try {
			command = c.getConstructor().newInstance();
		} catch (Exception e) {
			log.error("Error while creating command:" + words[0], e);
			return "Error, " + e.getMessage();
		}
		String args = line.substring(words[0].length()).trim();
		try {
			CommandLine cmd = new DefaultParser().parse(command.getOptions(), Arrays.copyOfRange(words, 1, words.length));
			return command.executeValidCommand(cmd, args);
		} catch (ParseException e) {
			return e.getMessage() + "\n" + command.showHelp();
		}
	}

	/**
	 * @return the name the command class is typed with, or its lower-case class name when it has
	 *         none
	 */
	public static String getCommandName(Class<?> commandClass) {
		for (Map.Entry<String, Class<? extends CommandAbstract>> e : COMMANDS.entrySet()) {
			if (e.getValue().equals(commandClass))
				return e.getKey();
		}
		return commandClass.getSimpleName().toLowerCase();
	}
}
