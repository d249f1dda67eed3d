/*
 * Shows or edits two static lists in CommunicationTrace: the peers whose traffic is traced and the
 * classes whose traffic is ignored. Options p and c each take a comma-separated list of tokens,
 * +name to add and -name to remove, which evalOption applies in order directly to the shared
 * lists. With no options the command prints both lists instead.
 */
package com.fe.p2p.websocket.cmd;

import com.fe.p2p.msg.CommunicationTrace;
import com.fe.p2p.websocket.CommandAbstract;

import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public class PeerTrace extends CommandAbstract{

	@Override
	public String executeValidCommand(CommandLine cmd, String args) {
		String output = "";
		
		output = output + evalOption(cmd, 'p', CommunicationTrace.PEERS, "Peer(s) updated\n"); 
		output = output + evalOption(cmd, 'c', CommunicationTrace.IGNORE_CLASS, "Ignore Class Stack updated \n"); 
		
		// Counts the options actually given on this call; if either was given, only the
		// confirmation messages are returned and the listing is skipped.
		if(cmd.getOptions().length == 0) {
			output = output + "Peers tracking:\n";
			for(String s : CommunicationTrace.PEERS) {
				output = output + "  " + s + "\n";
			}
			output = output + "Classes ignored:\n";
			for(String s : CommunicationTrace.IGNORE_CLASS) {
				output = output + "  " + s + "\n";
			}
		}
		
		return output;
	}
	
	/**
	 * Changes names in place. For example, "+peer1,-peer2" adds peer1 if it is absent and removes
	 * peer2. A repeated add such as +a,+a stores a only once, and tokens starting with neither +
	 * nor - are ignored. okmsg is returned whenever the option has a value, even if no token
	 * changed the list.
	 */
	private  String evalOption(CommandLine cmd, char opt, @SuppressWarnings("rawtypes") List names, String okmsg) {
		String output = "";
		
		
		if(cmd.hasOption(opt) && cmd.getOptionValue(opt) != null) {
			StringTokenizer st = new StringTokenizer(cmd.getOptionValue(opt), ",");
			while(st.hasMoreElements()) {
				String s = st.nextToken();
				if(s.startsWith("+") &&  !names.contains(s.replace("+", "")))
					names.add(s.replace("+", ""));
				// substring(1) drops only the leading minus, so -peer2 removes exactly "peer2".
				if(s.startsWith("-")) 
					names.remove(s.substring(1));
			}
			output = okmsg;
		}
		
		return output;
	}

	/* (non-Javadoc)
	 * @see com.fe.p2p.websocket.CommandAbstract#getOptions()
	 */
	@Override
	public Options getOptions() {
		Options options = new Options();
		
		options.addOption("p", "peer", true, "Add/remove peer into communication trace, to add peers + and remove - example: -p +" +
				"peer1.example,-peer2.example");
		options.addOption("c", "class", true, "Put class into ignore classes stack, so that any communication from that wll be ignored " +
				", to add class into ignore + and remove - example: -c +TenderSchedulerTask,-SendTask");
		
		return options;
	}

	@Override
	public String getHeader() {
		return "Show/Set criteria for tracking server and peer communication";
	}

	@Override
	public String getFooter() {
		return "";
	}

}
