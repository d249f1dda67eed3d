/*
 * Two empty hooks, before and after, that take a pipe message event and do nothing.
 */
package com.fe.p2p.listener;

import net.jxta.pipe.PipeMsgEvent;

public class IncomingMessageCallBack {

	public void before(PipeMsgEvent event) {

	}

	public void after(PipeMsgEvent event) {

	}
}
