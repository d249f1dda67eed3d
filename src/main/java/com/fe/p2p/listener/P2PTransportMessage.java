/*
 * Holds command name strings as public static fields; they aren't final, so any code can reassign
 * them.
 */
package com.fe.p2p.listener;

public class P2PTransportMessage {
	public static String COMMAND_STATUS = "STATUS";
	public static String COMMAND_STATISTICS = "STATISTICS";
	public static String COMMAND_R_PACKAGES = "R_PACKAGES";
	public static String COMMAND_R_PACKAGES_DATA = "R_PACKAGES_DATA";
	public static String COMMAND_PEER_QUEUE = "PEER_QUEUE";

}
