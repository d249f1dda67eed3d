/*
 * A sample console command that echoes the value of its i (input) option. getOptions declares what
 * the CommandLine passed to executeValidCommand can hold, and the header and footer frame the help
 * text from showHelp.
 */
package com.fe.p2p.websocket.cmd;

import com.fe.p2p.websocket.CommandAbstract;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public class Example extends CommandAbstract{

	/* (non-Javadoc)
	 * @see com.fe.p2p.websocket.CommandAbstract#executeValidCommand(org.apache.commons.cli.CommandLine, java.lang.String)
	 */
	@Override
	public String executeValidCommand(CommandLine cmd, String args) {
		String output = "";
		try {
			// Without i the reply is a notice followed by the showHelp text, not an error.
			if(cmd.hasOption("i"))
				output = "Command processed with i:" + cmd.getOptionValue("i") ;
			else
				output = "required minimum parameters," + showHelp() ;
		}
		catch(Exception e) {
			output = e.getMessage();
		}
		
		return output;
	}

	/* (non-Javadoc)
	 * @see com.fe.p2p.websocket.CommandAbstract#getHeader()
	 */
	@Override
	public String getHeader() {
		return "Trace communication between scheduler server and peers ";
	}

	/* (non-Javadoc)
	 * @see com.fe.p2p.websocket.CommandAbstract#getFooter()
	 */
	@Override
	public String getFooter() {
		return "----this is fotter";
	}

	/* (non-Javadoc)
	 * @see com.fe.p2p.websocket.CommandAbstract#getOptions()
	 */
	@Override
	public Options getOptions() {
		Options options = new Options();
		
		options.addOption("i", "input", true, "input file");
		// Marks i as required in the Options; the else branch above still answers a CommandLine
		// that lacks it.
		options.getOption("i").setRequired(true);
		return options;
	}

}
