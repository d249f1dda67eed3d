/*
 * JRI main-loop callbacks for an R engine, used to collect R error output into the running script.
 * Console output of type 1 is added to the error text of the RScript held by the engine's current
 * stack frame. Console input is read from standard input, and file choice uses an AWT dialog.
 * Other callbacks do nothing or only log. rWriteConsole casts the engine to MyRengine, so these
 * callbacks need a MyRengine instance.
 */
package com.fe.scheduler;

import com.fe.scheduler.rscript.RScript;

import java.awt.FileDialog;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;
import org.rosuda.JRI.RMainLoopCallbacks;
import org.rosuda.JRI.Rengine;

	public class MyRengineCallbacks4RScript implements RMainLoopCallbacks
	{
		private Logger log = Logger.getLogger(MyRengineCallbacks4RScript.class);
		
	    public void rWriteConsole( Rengine re, String s, int oType )
	      {
	    	// only error output is collected into the running script
	    	if(oType==1) {
	    		log.debug("rWriteConsole(): oType:"+oType+" Msg:"+s);
	    		externalLog((MyRengine)re,s);
	    	}  
	      }

	    public void   rBusy(Rengine re, int which)
	      { 
	      }

	    public String rReadConsole(Rengine re, String prompt, int addToHistory)
	      {
	        try {
	          String s=new BufferedReader(new InputStreamReader(System.in)).readLine();
	          log.debug("rReadConsole():s");
	          // readLine strips the line ending, so a newline is added back; null at end of stream
	          // and an empty string are returned as they are.
	          return (s==null||s.length()==0)?s:s+"\n";
	        } catch (Exception e) {
	          System.out.println("jriReadConsole exception: "+e.getMessage());
	        }
	        // Reached only after an exception, so R receives null.
	        return null;
	      }

	    public void   rShowMessage(Rengine re, String message)
	      {
	    	log.debug("rShowMessage:"+message);
	      }

	    public String rChooseFile(Rengine re, int newFile)
	      {
	        FileDialog fd = new FileDialog(new Frame(), (newFile==0)?"Select a file":"Select a new file", (newFile==0)?FileDialog.LOAD:FileDialog.SAVE);
	        fd.show();
	        String res=null;
	        if (fd.getDirectory()!=null) res=fd.getDirectory();
	        // Directory and name are joined without a separator, e.g. "/tmp/" + "a.txt" gives
	        // "/tmp/a.txt"; if only one is non-null, that one alone is returned.
	        if (fd.getFile()!=null) res=(res==null)?fd.getFile():(res+fd.getFile());
	        return res;
	      }

	    public void   rFlushConsole (Rengine re) {
	    }

	    public void   rLoadHistory  (Rengine re, String filename) {
	    }

	    public void   rSaveHistory  (Rengine re, String filename) {
	    }

	    /**
	     * Drops the message when there is no stack frame or script; later messages are joined by
	     * newlines, e.g. "a" then "b" gives "a\nb".
	     */
	    public void externalLog(MyRengine re, String error) {
	    	if(re.getStackFrame()==null) return;
	    	if(re.getStackFrame().getRscript()==null) return;
	    	RScript script = re.getStackFrame().getRscript();
	    	if(script.getError()==null) {
	    		script.setError(error);
	    	} else {
	    		script.setError(script.getError()+"\n"+error);
	    	}
	    }
	}
