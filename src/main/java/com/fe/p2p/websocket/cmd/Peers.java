/*
 * Reports peers connected through ServerConnectionHandler. With p it looks up one connection by
 * name and prints its user, IP, connect time and seconds online. Without p it walks all
 * connections and prints user, IP and seconds online for each. Connect times are handled as epoch
 * milliseconds.
 */
package com.fe.p2p.websocket.cmd;

import com.fe.io.server.ServerConnection;
import com.fe.io.server.ServerConnectionHandler;
import com.fe.p2p.websocket.CommandAbstract;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public class Peers extends CommandAbstract{

	@Override
	public String executeValidCommand(CommandLine cmd, String args) {
		String output = "";
		if(cmd.hasOption("p")) {
			try {
				ServerConnection serverConnection = ServerConnectionHandler.getServerConnection(cmd.getOptionValue("p"));
				// Milliseconds since connect, integer-divided by 1000; for example, 125400 ms
				// gives 125 secs.
				long diff = (new Date().getTime() - serverConnection.getConnectedtime()) / 1000;
				// Day, abbreviated month, two-digit year and 24-hour time, followed by a trailing
				// space.
				SimpleDateFormat formatter = new SimpleDateFormat("dd MMM,yy HH:mm:ss ");
				Date date = new Date();
				date.setTime(serverConnection.getConnectedtime());
				output = output + serverConnection.getUser() + " (" + serverConnection.getIp() +") " +  formatter.format(date) +  "  - " +
						diff + " secs\n";
			}
			catch(Exception e) {
				// Any exception in the single-peer lookup is only printed to the error stream, so
				// the reply stays empty.
				e.printStackTrace();
			}
		}
		else {
		
			try {
				Iterator<ServerConnection> it = ServerConnectionHandler.getAllServerConnection();
				while(it.hasNext()) {
					ServerConnection serverConnection = it.next();
					long diff = (new Date().getTime() - serverConnection.getConnectedtime()) / 1000;
					output = output + serverConnection.getUser() + " (" + serverConnection.getIp() +")  " + diff + " secs\n";
				}
				// Output that is still empty after the loop means there were no connections, so a
				// fixed message is returned instead.
				if(output.equals(""))
					output = "No peers online now";
			}
			catch(Exception e) {
				output = "Error, " + e.getMessage(); 
			}
		}
		
		return output;
	}

	@Override
	public Options getOptions() {
		Options options = new Options();
		
		options.addOption("p", "peer", true, "Show online peer - example: -p peer3.example");
		return options;
	}

	@Override
	public String getHeader() {
		return "Show online peers";
	}

	@Override
	public String getFooter() {
		return "";
	}

}
