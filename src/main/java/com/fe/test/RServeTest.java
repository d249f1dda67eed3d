/*
 * Starts an Rserve process with the configured command and keeps trying to connect while it comes
 * up. When a connection is made, it evaluates an R script. In all cases the connection is shut
 * down and the process destroyed at the end.
 */
package com.fe.test;

import com.fe.Config;

import java.util.TreeMap;

import org.rosuda.REngine.REXP;
import org.rosuda.REngine.Rserve.RConnection;

public class RServeTest{
    public static void main(String[] args) {
    	RConnection conn = null;
    	Process rserve = null;
    	try{
    		rserve = Runtime.getRuntime().exec(Config.getString("rserve_start_cmd"));
    		
    		TreeMap failures = new TreeMap();
    		
    		// Tries up to 20 times, 500 ms apart (about 10 seconds), while the started Rserve
    		// comes up. Failures are counted per distinct message.
    		for(int i =0;conn == null && i<20;i++){
    			try{
                    conn = new RConnection();
    			}catch(Exception e){
    				String msg = e.getMessage();
    				// Example: three failed attempts with the same message leave that message
    				// mapped to 3.
    				if(failures.keySet().contains(msg)){
    					int cnt = ((Integer)failures.get(msg)).intValue();
    					cnt = cnt+1;
    					failures.put(msg, cnt);
    				}else
    					failures.put(msg	, 1);
    			}
    			try{Thread.sleep(500);}catch(Exception e){}
    			
    		}
    		if (conn != null) {
    			String sourceCmd = "source(\"\\\\10.153.64.10\\Public\\Libs\\Rinit.r\")";
    			String cmd = "try(source(\"c:\\\\rnd\\\\rserveTest\\\\test.R\"),silent=TRUE)";    			
    			// try(..., silent=TRUE) makes an error inside the script come back as a try-error
    			// value instead of failing parseAndEval.
    			REXP result = conn.parseAndEval(cmd); 
    			System.out.println("x1:"+result);
    		}
           
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}finally{
    		if (conn != null){
    			try{
                   // Shutting down the server through the connection comes first; destroy() below
                   // then ends the started process.
                   conn.shutdown();
    			}catch(Exception ex1){ex1.printStackTrace(); }
    		}
    		if (rserve != null)
    			rserve.destroy(); 		
    		Runtime.getRuntime().gc();
    	}
    	try{Thread.sleep(200);}catch (Exception e){}
     
    }

}
