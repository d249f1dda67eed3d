/*
 * Starts an embedded R engine through JRI, waits until it is ready, and evaluates a printing loop
 * and a data load. It then ends the engine. A version mismatch is only reported, and execution
 * goes on.
 */
package com.fe.test;

import org.rosuda.JRI.REXP;
import org.rosuda.JRI.Rengine;

public class RTest {
	
	private static Rengine re = null;
	
	public static void main(String[] args) {
	    if (!Rengine.versionCheck()) {
	      System.err.println("** Version mismatch - Java files don't match library version.");
	    }	 
	    TextConsole tc = new TextConsole();
	    tc.setConsole(false);

	    // The engine is held in a static field and is created only if none exists yet.
	    if (re == null){
	        re = new Rengine(args, false, tc);
	        tc.setConsole(true);
	    }
	    if (!re.waitForR()) {
	      System.out.println("Cannot load R");
	      return;
	    }
	
	    try {
	      REXP x;
          
	      x=re.eval("for (i in 1:5) {print(\"ttttt \");Sys.time(); }");
	      System.out.println("x:"+x);
	      // The false argument asks eval not to convert the result into a Java-side value.
	      x=re.eval("data(iris)",false);
		      
	    } catch (Exception ex) {
    	  System.out.println("EX:"+ex);
	      ex.printStackTrace();
	    }
	
	    System.out.println("Now the console is yours ... have fun");
	
	    re.end();
	  }



}
