package com.fe.p2p;

import java.net.InetAddress;

import org.apache.log4j.Logger;

/**
 * Facts about this peer.
 */
public class P2PService {

	private static Logger log = Logger.getLogger(P2PService.class);

	/**
	 * @return the name of this peer: the host name of the machine
	 */
	public static String getComputerName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			log.error("Error while reading the host name", e);
			return "localhost";
		}
	}
}
