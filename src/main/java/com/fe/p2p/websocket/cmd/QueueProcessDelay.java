/*
 * Reads or sets the static DELAY_QUEUE_PROCESSING value in LoadBalancingHSQLLayerDB, which is
 * shown in milliseconds. With s the value is parsed and assigned, and the reply is empty on
 * success. Without s the current value is returned.
 */
package com.fe.p2p.websocket.cmd;

import com.fe.p2p.websocket.CommandAbstract;
import com.fe.scheduler.balance.hsqldb.LoadBalancingHSQLLayerDB;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public class QueueProcessDelay extends CommandAbstract{

	@Override
	public String executeValidCommand(CommandLine cmd, String args) {
		String output = "";
		if(cmd.hasOption("s")) {
			try {
				// Non-numeric input such as "abc" throws NumberFormatException; the old value is
				// kept and its message is returned.
				LoadBalancingHSQLLayerDB.DELAY_QUEUE_PROCESSING = Integer.parseInt(cmd.getOptionValue("s"));
			}
			catch(Exception e) {
				output = "Error, " + e.getMessage(); 
			}
		}
		else {
			output = LoadBalancingHSQLLayerDB.DELAY_QUEUE_PROCESSING +" ms";
		}
		
		return output;
	}

	@Override
	public Options getOptions() {
		Options options = new Options();
		
		options.addOption("s", "set", true, "Set number of milliseconds to process each item in the queue");
		return options;
	}

	@Override
	public String getHeader() {
		return "Show/Set queue processing delay ";
	}

	@Override
	public String getFooter() {
		return "";
	}

}
