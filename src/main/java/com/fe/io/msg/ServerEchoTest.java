/*
 * Echo callback for timing a round trip. executeAtPeer stamps peertime and stores the environment
 * variables as text, while callBack logs counter and the milliseconds elapsed since starttime. The
 * caller must set starttime before the exchange.
 */
package com.fe.io.msg;

import com.fe.io.request.IOServerRequestCallback;

import java.util.Date;

import org.apache.log4j.Logger;

public class ServerEchoTest extends IOServerRequestCallback{
	private Logger log=Logger.getLogger(ServerEchoTest.class);
	private long starttime=0;
	private long peertime=0;
	private String env=null;
	private long counter=0;
	
	
	
	public long getCounter() {
		return counter;
	}
	public void setCounter(long counter) {
		this.counter = counter;
	}
	public String getEnv() {
		return env;
	}
	public void setEnv(String env) {
		this.env = env;
	}
	public long getStarttime() {
		return starttime;
	}
	public long getPeertime() {
		return peertime;
	}
	public void setStarttime(long starttime) {
		this.starttime = starttime;
	}
	public void setPeertime(long peertime) {
		this.peertime = peertime;
	}	
		
	@Override
	public void executeAtPeer (){
		System.out.println("executeAtPeer()");
		setPeertime(new Date().getTime());	
		setEnv(System.getenv().toString());
	}
		
	@Override
	public void callBack(){
		// If starttime was never set it stays 0, and elapsed becomes the current epoch time in
		// milliseconds.
		long elapsed=new Date().getTime()-starttime;
		log.debug(counter+" -:"+elapsed);
	}	
}
