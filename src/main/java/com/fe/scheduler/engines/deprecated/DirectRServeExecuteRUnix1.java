/*
 * Runs a scheduled task's R script on an Rserve session and keeps a small XML form of its result.
 * execute copies the configured init file and then the script into a temporary .R file, evaluates
 * that file on a session from ConnectionPool, and stores the result XML on the stack frame. toXML
 * renders the returned value, and escape protects string content inside it. On failure the message
 * goes to the frame's task log, the error is reported, and it is thrown again.
 */
package com.fe.scheduler.engines.deprecated;

import com.fe.Config;
import com.fe.client.ClientErrorMgmt;
import com.fe.scheduler.StackFrame;
import com.fe.scheduler.group.RServeScheduledTask;
import com.fe.scheduler.rserve.ConnectionPool;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Random;

import org.apache.log4j.Logger;
import org.quartz.JobExecutionException;
import org.rosuda.REngine.REXP;
import org.rosuda.REngine.RList;
import org.rosuda.REngine.Rserve.RConnection;
import org.rosuda.REngine.Rserve.RSession;

/**
 * 
This implementation uses rServer for the execution
 *
 */
public class DirectRServeExecuteRUnix1 extends RServeScheduledTask{
    
	private Logger log = Logger.getLogger(DirectRServeExecuteRUnix1.class);
	/**
	 * Set from the argument at the start of each execute call, so it holds the most recent frame.
	 */
	private StackFrame stackframe=null;
		
	public DirectRServeExecuteRUnix1(String task_name,String scheduled_task_identifier ) {
		super(task_name,scheduled_task_identifier);
	}

	/**
	 * @throws Exception 
	 * @throws JobExecutionException 
	 */
	@Override
	public void execute(StackFrame stackframe)  throws JobExecutionException,Exception
		{ this.stackframe=stackframe;
		
		Map data=stackframe.getData();
		
		if(stackframe.getRscript()==null)
		throw new JobExecutionException("Script failed as StackFrame doesn't containt RScript object");
		
		String script=stackframe.getRscript().getScript();
		
		if(script==null)
			throw new JobExecutionException("Task Failed because no R script found or empty");
		
		// An empty script skips the whole run, and execute returns normally without touching
		// Rserve.
		if(script!=null && !script.equals(""))
		try
		{
		log.debug("R init source file initiated.");
		
		BufferedReader br=new BufferedReader(new StringReader(script));
		
		String tempdir= System.getProperty("java.io.tmpdir");
		
		//write the R script to a temp file
		File tempf=new File(tempdir+File.separator+"rscript"+ new SimpleDateFormat("mmddyyy_hh_mmss_").format(new Date())+ new Random().nextInt()+ ".R");  
		BufferedWriter bw=new BufferedWriter(new FileWriter(tempf));
		
		// The init file named by config key r_script_init is copied first, so its definitions
		// exist before the task script runs; blank lines are dropped from both files.
		BufferedReader inBr=new BufferedReader(new FileReader(Config.getString("r_script_init")));
		String tempText="";
		while( (tempText=inBr.readLine())!=null)
		 {
			if(tempText!=null && !tempText.equals(""))	
				bw.write(tempText+"\n");
		 }
		inBr.close();
		
		log.debug("R init source file initiated.");
		
	
		//append the script
		tempText="";
		while( (tempText=br.readLine())!=null)
			{
				if(tempText!=null && !tempText.equals(""))	
					bw.write(tempText+"\n");
			}
		
		bw.close();
		br.close();

		// Each backslash is doubled so the path survives inside the R string literal built below;
		// for example, C:\tmp\x.R becomes C:\\tmp\\x.R.
		String filename=tempf.getPath().replaceAll("\\\\","\\\\\\\\");
	    
		RConnection c=null;
		try
		{
		log.debug("before opening session----<");
		RSession rs= ConnectionPool.getRSession();
		log.debug("rs:"+rs);
		
			c = rs.attach();
			
			
			if(c!=null)
			{
				log.debug("c:"+c.isConnected());
				
				// The session id is read only for debug logging and does not affect the run.
				REXP rSessionId=c.eval(".r_session_id");
				if(rSessionId!=null)
				{
					log.debug(".r_session_id:"+rSessionId.asString());
				}
		
					// The result XML is stored before the checks below, so the frame holds it even
					// when the run then fails.
					// the temp file: the init code, then the script
					REXP rexp = c.parseAndEval("try(eval(parse(file=\""+filename+"\")),silent=TRUE)");
				
					stackframe.getRscript().setResultXML(toXML(rexp));
					
				    log.debug("Script from temp file Evaluated");
					
					log.debug("x1:"+rexp);
					// Because the eval is wrapped in try(..., silent=TRUE), an R error comes back
					// as a value of class try-error instead of an Rserve exception, and its text
					// becomes the exception message.
					if(rexp!=null  && rexp.inherits("try-error"))
					{
						throw new Exception("Error in R Script: "+rexp.asString());
					}	
					else if(rexp==null)//error
					{
						throw new Exception("R script:"+data.get("name")+" failed");
					}
					
					//set the logs
					
					stackframe.setTasklog(null);
				
				}
					tempf.delete();
			}
				catch(Exception e)
				{
					// The message is kept as the task log and rethrown with an Error: prefix; the
					// outer catch then reports it and throws it again.
					stackframe.setTasklog(e.getMessage());
					//throw error message
					throw new Exception("Error:"+e.getMessage());
				}
				finally
				{
					// This runs on success and on failure, handing the detached session back to
					// the pool; c stays null if attach was never reached or returned null.
					if(c!=null)
						ConnectionPool.done(c.detach());
					
					Runtime.getRuntime().gc();
				}
			
			// A 200 ms pause follows each run, and an interrupt during it is swallowed.
			try{Thread.sleep(200);}catch(Exception e){}
			
			}//try block ends
		catch(Exception e)
		{
		
			ClientErrorMgmt.reportError(e,null);
			throw e;
		}
		
		}
	
	/**
	 * Each type check is independent, so a value passing several adds several elements; inside a
	 * list, only REXP elements that are numeric, string or integer appear, and any others are
	 * dropped.
	 */
	private String toXML(REXP rexp) throws Exception {
		String xml="";
		
		if(rexp.isNumeric())
			xml+="<double>"+rexp.asDouble()+"</double>";
		
		if(rexp.isInteger())
				xml+="<integer>"+rexp.asInteger()+"</integer>";
		
		
		if(rexp.isList()) {
			RList list = rexp.asList();
			xml+="<array>";
				for(Object r:list) {
					if(r instanceof REXP) {
						if(((REXP)r).isNumeric())
								xml+="<double>"+((REXP)r).asDouble()+"</double>";
						if(((REXP)r).isString())
								xml+="<string>"+escape(((REXP)r).asString())+"</string>";
						if(((REXP)r).isInteger())
								xml+="<integer>"+((REXP)r).asInteger()+"</integer>";
					};
				}
		xml+="</array>";
		}
		
			if(rexp.isString())
				xml+="<string>"+escape(rexp.asString())+"</string>";
			
		return xml;
	}

	/**
	 * Markup characters of a string, the ampersand first, so the result XML stays well formed.
	 */
	private static String escape(String s) {
		return s == null ? null : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

}
