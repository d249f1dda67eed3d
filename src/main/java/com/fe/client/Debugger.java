/*
 * Keeps recent debug messages in one static MyVector shared by all callers; nothing is recorded
 * until maxDebugMsg is set above zero.
 */
package com.fe.client;

import com.fe.util.MyVector;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

public class Debugger {
	private static MyVector debugmsg = new MyVector();

	public static int maxDebugMsg = 0; // this is the default

	/**
	 * Each message gets an "HH:mm:ss SSS :" time prefix and, when errorstr is given, a "|errorstr"
	 * suffix. setMaxSize runs on every add, so a changed limit applies from the next message.
	 */
	public static void addDebugMsg(String msg, String errorstr) {
		if (maxDebugMsg > 0) {
			if (errorstr != null) {
				msg += "|" + errorstr;
			}
			debugmsg.setMaxSize(maxDebugMsg);
			SimpleDateFormat dt = new SimpleDateFormat("HH:mm:ss SSS ");
			debugmsg.add(dt.format(new Date()) + " :" + msg);
		}
	}

	public static Vector getDebugMsg() {
		return debugmsg;
	}
}
