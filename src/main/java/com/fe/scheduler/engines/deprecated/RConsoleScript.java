package com.fe.scheduler.engines.deprecated;

import com.fe.Config;
import com.fe.client.ClientErrorMgmt;
import com.fe.p2p.P2PService;
import com.fe.scheduler.SchedulerExePlanLogs;
import com.fe.scheduler.StackFrame;
import com.fe.scheduler.group.RScriptScheduledTask;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Random;

import org.apache.log4j.Logger;
import org.quartz.JobExecutionException;

/**
 * Runs the script through an external Rscript process, from a temp file holding the init code, run
 * variables and script.
 */
public class RConsoleScript extends RScriptScheduledTask
{
	private Logger log = Logger.getLogger(RConsoleScript.class);
protected StackFrame stackframe=null;

  /**
   * The task of the Rscript command (uid "rscript4console").
   */
  public RConsoleScript()
		{
		this("R Script (Rscript)","rscript4console");
		}

  public RConsoleScript
							(String task_name,
							String scheduled_task_identifier 
							) 
		{
		super(task_name,scheduled_task_identifier);
		}

@Override
public void execute(StackFrame stackframe)  throws JobExecutionException,Exception
		{
			log.debug("RScriptScheduledTask.execute() called");
			
			this.stackframe=stackframe;
			Map data=stackframe.getData();
			// "id" must be a Number, or the cast throws; it keys both plan log entries.
			Number id_number=(Number)data.get("id");
			String script=(String)data.get("rscript");
			log.debug("before starting R script log id:"+stackframe.getLogid());
			log.debug("~~~~~~~~~~R Script started excecuting...");
			
			if(script==null)
				throw new JobExecutionException("Task Failed because no R script found or empty");
			
			// A null script was rejected above; an empty one skips all work and returns normally.
			if(script!=null && !script.equals(""))
			try
			{
			BufferedReader inBr=new BufferedReader(new FileReader(Config.getString("r_script_init")));
			String tempText="";
			
		
			
			String tempdir= System.getProperty("java.io.tmpdir");
			
			
			//create file
			File tempf=new File(tempdir+File.separator+"rscript_console_"+ new SimpleDateFormat("mmddyyy_hh_mmss_").format(new Date())+ new Random().nextInt()+ ".R");  
			BufferedWriter bw=new BufferedWriter(new FileWriter(tempf));
			
			//copy the init code to the new file
			while( (tempText=inBr.readLine())!=null)
			 {
				if(tempText!=null && !tempText.equals(""))	
					bw.write(tempText+"\n");
			 }
			// Written after the init code and before the script, so the script can read these
			// variables.
			bw.write(".trigger_time=\""+stackframe.getTrigger_time()+"\";\n");
			bw.write(".scheduler_id=\""+id_number +"\";\n");
			bw.write(".machine=\""+ P2PService.getComputerName() +"\";\n");
			bw.write(".enginetype=\"RConsole\";\n");
			bw.write(".connection_ids=\""+ "" +"\";\n");
			
		
			//now write the main script
			BufferedReader br=new BufferedReader(new StringReader(script));
			//copy the script to the new file
			tempText="";
			while( (tempText=br.readLine())!=null)
			 {
				if(tempText!=null && !tempText.equals(""))	
					bw.write(tempText+"\n");
			 }
		
			//now close the stream
			bw.close();
			inBr.close();
			br.close();

			String filename=tempf.getPath();
			
			String commandline="Rscript "+filename;
		log.debug("----> executing command:"+commandline);
			// A plan log entry is written before the process starts, and another below with its
			// output.
			new SchedulerExePlanLogs(id_number.intValue(),stackframe.getTrigger_time()).log("RCMD starting..",0);
			// The path is one argument, so spaces in it stay; standard error is merged into the
			// output, so a script writing much of it does not block on a full pipe.
			Process p =new ProcessBuilder("Rscript",filename).redirectErrorStream(true).start();
			BufferedReader outbuff = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line="";
			String output="";
			// The loop ends when the process closes its output.
			while((line=outbuff.readLine())!=null)
			{
				log.debug("reading line:"+line);
				// Each line is preceded by a newline, so lines a and b give "\na\nb".
				output+="\n"+line;
			}
			
			log.debug("output:"+output);
			new SchedulerExePlanLogs(id_number.intValue(),stackframe.getTrigger_time()).log("--output--\n"+output,0);
			stackframe.setTasklog(output);
			// A nonzero exit status fails the task, with the output as its message.
			if(p.waitFor()!=0)
				throw new Exception("Rscript exit status:"+p.exitValue()+output);
			
			    log.debug("Script from temp file Evaluated");
					
			} //try block ends
		catch(Exception e)
			{
				// Every failure is reported and then rethrown to the scheduler.
				ClientErrorMgmt.reportError(e,null);
				throw e;
			}
			
}


}
