/*
 * Runs R scripts inside the JVM through one static JRI engine that instances of this class and its
 * subclasses share, creating it on first use. execute and executeScript both hold the class lock
 * and bind the stack frame to the engine. Each copies the script, minus blank lines, into a temp
 * file, sources it, and treats a null result as failure. execute also runs the configured init
 * file, sets context variables, sinks console output into a temp log that is copied into the
 * frame, collects connection ids and builds a traceback error. Static helpers cache the R version
 * and required package versions, and do nothing when p2p.ignorejri is true.
 */
package com.fe.scheduler.group;

import com.fe.Config;
import com.fe.client.ClientErrorMgmt;
import com.fe.p2p.P2PService;
import com.fe.scheduler.MyRengine;
import com.fe.scheduler.MyRengineCallbacks;
import com.fe.scheduler.ScheduledTask;
import com.fe.scheduler.ScheduledTaskField;
import com.fe.scheduler.SchedulerExePlanLogs;
import com.fe.scheduler.StackFrame;
import com.fe.scheduler.exception.ExceptionPeerUnknown;
import com.fe.scheduler.exception.ExceptionRScriptNullError;
import com.fe.scheduler.exception.ExceptionRscriptError;
import com.fe.scheduler.exception.SchedulerException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.jfree.util.Log;
import org.quartz.JobExecutionException;
import org.rosuda.JRI.REXP;

/**
 * R scripts execution based on JRI package
 */
public class RScriptScheduledTask extends ScheduledTask {
	private Logger log = Logger.getLogger(RScriptScheduledTask.class);
	/**
	 * One engine for all instances; created lazily by whichever method first needs it, and
	 * replaced when executeScript receives restart 1.
	 */
	protected static MyRengine re = null;

	/**
	 * Frame of the run in progress; each execute or executeScript call overwrites it, so it only
	 * reflects the latest run.
	 */
	protected  StackFrame stackframe = null;

	/**
	 * The task of the group itself (uid "rscript").
	 */
	public RScriptScheduledTask() {
		this("R Script (REngine)", "rscript");
	}

	public RScriptScheduledTask(String name, String uid) {
		super(name, uid);
		// Field setup errors are printed rather than thrown, so subclass constructors still
		// complete.
		try {
			addFormFields( getMyFields() );
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Cached by getRVersionFirstTime; null means not probed yet, or probing was skipped because
	 * p2p.ignorejri is true, and then every getter call retries.
	 */
	private static String rVersion = null;
	private static boolean jriCompatible = false;

	/**
	 * Pipe-separated "PEER=<computer name>|name=version|..." string built by updatePackageVersion;
	 * it stays null until an evaluation returns a result.
	 */
	private static String packageVersions = null;

	/**
	 * @return the R version
	 */
	public static String getRVersion() {
		// Probes on first use, which may start the shared engine as a side effect.
		if (rVersion == null) getRVersionFirstTime();
		return rVersion;
	}

	public static String getRPackageVersion(){
		if( packageVersions == null){
			updatePackageVersion();
		}
		return packageVersions;
	}

	/**
	 * @return the jriCompatible
	 */
	public static boolean getJRICompatible() {
		if (rVersion == null)
			getRVersionFirstTime();

		return jriCompatible;
	}

	private static void getRVersionFirstTime() {

		// With JRI disabled by configuration, no engine is created and rVersion and jriCompatible
		// keep their previous values.
		if (Config.getString("p2p.ignorejri") != null && Config.getString("p2p.ignorejri").equalsIgnoreCase("true"))
			return;

		if (re == null)
			re = new MyRengine(null, false, new MyRengineCallbacks());

		rVersion = "[unknown]";
		// The version string is split on spaces. Only the four-token form yields a version, taken
		// as the third token; any other shape leaves "[unknown]".
		StringTokenizer st = new StringTokenizer(re.eval("R.version.string").asString(), " ");
		if (st.countTokens() == 4) { // e.g. {R, version, x.y.z, (date)}
			st.nextToken();
			st.nextToken();
			rVersion = st.nextToken();
		}

		// jriCompatible just mirrors MyRengine.versionCheck, independent of the parsed version
		// string.
		if (MyRengine.versionCheck()) {
			jriCompatible = true;
		} else {
			jriCompatible = false;
		}

	}

	public static void updatePackageVersion(){

		if (Config.getString("p2p.ignorejri") != null && Config.getString("p2p.ignorejri").equalsIgnoreCase("true"))
			return;

		if (re == null)
			re = new MyRengine(null, false, new MyRengineCallbacks());

		// the folder holding the two package lists (setting r_package_lists, ends with a separator)
		String libs = Config.getString("r_package_lists");
		// Builds the union of package names from the first column of both list files; libs is
		// prefixed directly to each file name.
		re.eval("necessaryRemote2 <- c(as.character(read.table(file='" + libs + "mandatoryExternalPackages.txt')[,1]),as.character(read.table(file='" + libs + "mandatory4ecapPackages.txt')[,1]))");
		re.eval("IP = installed.packages(); ");
		// Yields one "name=version" string per installed package that appears in the required
		// list; required packages that are not installed are simply absent.
		REXP packages = re.eval("paste(as.character(IP[, 'Package'])[as.character(IP[, 'Package']) %in% necessaryRemote2], as.character(IP[, 'Version'])[as.character(IP[, 'Package']) %in% necessaryRemote2], sep=\"=\");");
		if( packages != null ){
			String[] pairs = packages.asStringArray();
			
			// Example: with required packages a 1.0 and b 2.1 installed on host, the result is
			// "PEER=host|a=1.0|b=2.1".
			String versions = "PEER="+P2PService.getComputerName();
			
			for( int i=0;i<pairs.length;i++){
				versions += "|" + pairs[i];
			}
			packageVersions = versions;
			
		}
	}

	public void executeScript(StackFrame stackframe) throws JobExecutionException, Exception {
		// Locks the class object, the same lock as execute, so only one script at a time uses the
		// shared static engine across all instances.
		synchronized (RScriptScheduledTask.class) {

		if (Config.getString("p2p.ignorejri") != null && Config.getString("p2p.ignorejri").equalsIgnoreCase("true"))
			throw new Exception("JRI is not enalbed");

		this.stackframe = stackframe;

		Map map = stackframe.getData();

		String script = (String) map.get("script");
		// restart is dereferenced whenever an engine already exists, so callers must supply it in
		// that case.
		Number restart = (Number) map.get("restart");
		Number scriptId = (Number) map.get("script_id");

		if (script == null)
			throw new JobExecutionException("Task Failed because no R script found or empty");

		MyRengineCallbacks cb = new MyRengineCallbacks();

		// restart 1 ends the current engine and waits two seconds before a fresh one is created
		// below; any other value reuses the running engine and its R workspace.
		if(re != null && restart.intValue()==1){
			re.end();
			log.debug("interupting R thread....");
			re = null;
			try {
				Thread.sleep(2000);
			} catch (Exception e) {
			}
		}
		
		if (re == null) {
			log.debug("Rengine is null, creating one.......");
			re = new MyRengine(null, false, cb);
			// Binds this run's frame to the engine; it is cleared again only after a successful
			// source.
			re.setStackFrame(stackframe);
		} else {
			re.setStackFrame(stackframe);
		}

		// An empty script skips evaluation and the method returns normally.
		if (script != null && !script.equals("")) {
			try {

				BufferedReader brn = new BufferedReader(new StringReader(script));
				String tempdir = System.getProperty("java.io.tmpdir");

				// The name combines a formatted time with a random int so that successive runs are
				// unlikely to reuse a file.
				File rtempfile = new File(tempdir + File.separator + "rscript" + new SimpleDateFormat("mmddyyy_hh_mmss_").format(new Date())
						+ (new Random()).nextInt() + ".R" );

				BufferedWriter bwt = new BufferedWriter(new FileWriter(rtempfile));

				String l;
				// write the R script to temp file.
				while ((l = brn.readLine()) != null) {
					// Blank lines are dropped; all other lines keep their order.
					if (l != null && !l.equals("")) {
						bwt.write(l + "\n");
					}
				}
				bwt.close();
				brn.close();

				// Backslashes are doubled so a Windows path survives inside an R string literal,
				// e.g. C:\tmp\a.R becomes C:\\tmp\\a.R.
				String fpath = rtempfile.getPath().replaceAll("\\\\", "\\\\\\\\");

				REXP result = re.eval("source(\"" + fpath + "\")");

				log.debug("x1:" + result);

				// The file is deleted before result is checked, so a failed source also removes it.
				rtempfile.delete();
				
				// A null REXP from source is treated as the failure signal.
				if( result == null)
					throw new Exception("R script:"+map.get("name") + " failed");
				
				// Tasklog and engine frame are cleared only on success; on failure they keep this
				// run's state.
				stackframe.setTasklog(null);
				re.setStackFrame(null);
				
			} catch (Exception e) {
				// Errors are reported and then rethrown unchanged to the caller.
				ClientErrorMgmt.reportError(e,null);
				throw e;
			} 
		}

		log.debug("~~~~~~~~~~~R Script finishing execution..." );
		}
	}

	/**
	 * Runs under the class lock, as executeScript does, because re is static and shared by all
	 * instances.
	 */
	@Override
	public void execute(StackFrame stackframe) throws JobExecutionException, Exception {
		// Holds the class lock for the whole run so that no other task can touch the shared engine
		// in between.
		synchronized (RScriptScheduledTask.class) {

		log.debug("RScriptScheduledTask.execute() called");
		this.stackframe = stackframe;

		Map map = stackframe.getData();

		// id has to be present, because its intValue names the console log file and the plan log
		// below.
		Number id = (Number) map.get("id");
		String rscript = (String) map.get("rscript");
		
		log.debug("before starting R script log id:"+stackframe.getLogid());

		log.debug("~~~~~~~~~~R Script started excecuting...");

		if (rscript == null)
			throw new JobExecutionException("Task Failed because no R script found or empty");

		MyRengineCallbacks cb = new MyRengineCallbacks();

		if (re == null) {
			re = new MyRengine(null, false, cb);
			// setting stackframe data.
			re.setStackFrame(stackframe);
		} else {
			// setting stackframe data.
			re.setStackFrame(stackframe);
		}

		// reset the console output
		re.getRMainLoopCallback().setConsoleOutput(null);
		
		log.debug("R Engine initiated.");

		// An empty script skips all setup and evaluation, leaving the engine bound to this frame.
		if (rscript != null && !rscript.equals("")) {

			// Declared outside the try so the finally block can tell whether the console file path
			// was created; if a failure comes before that, no sink is undone.
			File consmsgfile = null;

			try {
				// init the init source file.
				BufferedReader brinit = new BufferedReader(new FileReader(Config.getString("r_script_init")));
				// temporary data like id for logging
				re.assign(".trigger_time",stackframe.getTrigger_time()+"");
				// These hidden R variables are set before the init file runs, so both it and the
				// script can read them; .connection_ids starts empty and is read back after the
				// script.
				re.assign(".scheduler_id", id + "");
				re.assign(".machine", P2PService.getComputerName());
				re.assign(".enginetype", "REngine");
				re.assign(".connection_ids", "");
				
				String l;
				// Each non-empty init line is passed to eval on its own, so every line of that
				// file must be a complete R expression.
				while ((l = brinit.readLine()) != null) {
					if (l != null && !l.equals("")) {
						re.eval(l);
					}
				}
				brinit.close();
				log.debug("R init source file initiated.");

				BufferedReader brn = new BufferedReader(new StringReader(rscript));
				String tempdir = System.getProperty("java.io.tmpdir");

				File rtempfile = new File(tempdir + File.separator + "rscript" + new SimpleDateFormat("mmddyyy_hh_mmss_").format(new Date())
						+ (new Random()).nextInt() + ".R" );
				BufferedWriter bwt = new BufferedWriter(new FileWriter(rtempfile));

				// write the R script to temp file.
				while ((l = brn.readLine()) != null) {
					if (l != null && !l.equals("")) {
						bwt.write(l + "\n");
					}
				}
				bwt.close();
				brn.close();

				log.debug("R written to temp file :"+rtempfile.getPath());
				
				String fpath = rtempfile.getPath().replaceAll("\\\\", "\\\\\\\\");

				// createTempFile only reserves a unique path named after id and trigger time; the
				// file is deleted at once so R's file(..., open = "wt") creates it afresh.
				consmsgfile = File.createTempFile(id.intValue() + "_" + stackframe.getTrigger_time(), ".log");
				String consmsgpath = consmsgfile.getPath();
				// Backslashes are doubled only when present, for the same R string literal reason
				// as fpath.
				if (consmsgpath.contains("\\"))
					consmsgpath = consmsgpath.replaceAll("\\\\", "\\\\\\\\");
				// now delete it
				consmsgfile.delete();
				log.debug("---- deleting ff:"+consmsgpath);

				String fileass = "file(\""+consmsgpath+"\", open = \"wt\");";
				log.debug("file assign------fileass:"+fileass);
				
				// Both standard output and messages of the script are diverted into that file
				// until the finally block undoes the sinks.
				re.eval(".console_msg_zz<-" + fileass);
				re.eval("sink(.console_msg_zz)");
				re.eval("sink(.console_msg_zz, type = \"message\")");

				log.debug("----sink----");
				new SchedulerExePlanLogs(id.intValue(), stackframe.getTrigger_time()).log("REngine starting..", 0);

				String logdir = Config.getString("r_script_console_logs");

				// Console output is also mirrored to logdir + id + "_" + trigger time + ".log"
				// when r_script_console_logs names an existing directory; because logdir is
				// concatenated directly, it needs a trailing separator.
				if (logdir != null && (new File(logdir)).isDirectory()) {
					File consoleoutf = new File(logdir + id + "_" + stackframe.getTrigger_time() + ".log");
					re.getRMainLoopCallback().setConsoleOutput(consoleoutf);
				}

				REXP result = re.eval("source(\"" + fpath + "\")");
				// Connection ids are read even after a failed source; errors here are only logged
				// and do not affect the result check below.
				try{
					// extract the active connection ids from R engine
					REXP connectionIds = re.eval("as.character(.connection_ids)");
					log.debug("~~~~~~~~~~~~~~x5:" + connectionIds.rtype);
					log.debug("~~~~~~~~~~~~~~x5:asString:" + connectionIds.asStringArray());

					String[] ids = connectionIds.asStringArray();
					if (ids != null) {
						for (int i = 0; i < ids.length; i++) {
							// Null and blank ids are skipped; the rest are added to the frame's
							// connection id collection.
							if (ids[i] != null && !ids[i].equals("")) {
								stackframe.getDbConnectionIds().add(ids[i]);
							}
						}
					}
				} catch (Exception e) {
					log.error("Error:"+e.getMessage());
				}

				log.debug("Script from temp file Evaluated");
				
				log.debug("x1:" + result);

				// If the temp script cannot be deleted now, deletion is deferred until JVM exit.
				if (!rtempfile.delete())
					rtempfile.deleteOnExit();

				if (result == null) { // something wrong
					// A character .Traceback leads to ExceptionRscriptError with a formatted
					// stack; any other type leads to ExceptionRScriptNullError with only the
					// script name.
					REXP traceback = re.eval("as.character(.Traceback)");
					if (traceback.rtype == REXP.STRSXP) {
						String[] trace = traceback.asStringArray();
						String rTracebackMsg = "\n----Error stack----";
						
						// The last entry is skipped and the rest are written from index length-2
						// down to 0, with i+1 dashes. For [f, g, h], the message gets "\n-->g" and
						// then "\n->f". Entries starting with eval.with.vis are left out, and
						// fewer than two entries leave only the header.
						if( trace.length >= 2){
							 for( int i=trace.length-2; i >=0 ;i--){
								 if(!trace[i].startsWith("eval.with.vis")){
									 //add the level of "-"
									 String preline = "";
									 preline ="\n-";
									 for(int j=0;j<i;j++) preline += "-";
									 
									 preline =preline + ">";
									 preline = preline + trace[i] ;
									 rTracebackMsg += preline;
								 }
							 }
						}			
						
						// The stack goes to the callback log, and the thrown message also appends
						// the frame's tasklog when one was recorded.
						cb.externalLog(re, rTracebackMsg);
						String message = "";
						if (stackframe.getTasklog() != null) {
							message = rTracebackMsg + "\n" + stackframe.getTasklog();
						} else {
							message = (rTracebackMsg);
						}
						throw new ExceptionRscriptError("R Script Error:" + message);
					} else {
						throw new ExceptionRScriptNullError("R script:" + map.get("name") + " failed");
					}
				}
				// Success clears the tasklog and frame binding, and then the cached package
				// versions are refreshed.
				stackframe.setTasklog(null);
				re.setStackFrame(null);

				// refresh the package versions
				updatePackageVersion();	
					
			} catch(SchedulerException e){
				// Scheduler exceptions pass through unchanged. Any other failure, including I/O on
				// the init or temp files, is wrapped in ExceptionPeerUnknown carrying only its
				// message.
				throw e;
			} catch (Exception e) {
				throw new ExceptionPeerUnknown("RserveScheduleedTask: Error:" + e.getMessage());
			}finally{
				
				if (consmsgfile != null) {
					// cancel sink binding, on success and failure alike, and close the file, so the
					// shared engine keeps no diversion or connection of this run.
					re.eval("sink(type = \"message\")");
					re.eval("sink()");
					re.eval("close(.console_msg_zz)");
				}

				// The file exists only if R created it through the connection; its whole text
				// becomes the frame's console message, and then it is removed.
				if( consmsgfile != null && consmsgfile.exists()){
					//set the data to stackframe from file.
					FileInputStream fis = new FileInputStream(consmsgfile);
					try {
						stackframe.setConsole_message(IOUtils.toString(fis));
					} catch (Exception e) {
						log.error("error while accessing the file, Error:"+e.getMessage());
					} finally {
						fis.close();
					}
					// delete the file here.
					consmsgfile.delete();
				}
			}
		}
		if( re == null ){
			re.end();
			re = null;
		}
		
		log.debug("~~~~~~~~~~~R Script finishing execution..." );
		}
	}

	/**
	 * The field list is rebuilt on each call, so a subclass's getMyFields override takes effect;
	 * failures are reported through the jfree Log class, not this class's logger.
	 */
	@Override
	public List<ScheduledTaskField> listFormFields() {
		super.removeAllFields();
		try {
			super.addFormFields( getMyFields() );
		} catch (Exception e) {
			Log.error("Error in refreshing fields");
		}

		return super.listFormFields();
	}

	/**
	 * Yields the code-injection parameter on the codeinject form and the script field, followed by
	 * the trigger fields. Subclasses can override it to change what the constructor and
	 * listFormFields register.
	 */
	protected Vector<ScheduledTaskField> getMyFields(){
		Vector<ScheduledTaskField> set = new Vector<ScheduledTaskField>();

		ScheduledTaskField writeonly = new ScheduledTaskField();
		writeonly.setShortname("rscript_param");
		writeonly.setFieldlabel("");
		writeonly.setFieldtype("rscript_param");
		writeonly.setPlacementform("codeinject");
		set.add(writeonly);
		
		ScheduledTaskField field = new ScheduledTaskField();
		field.setShortname("rscript");
		field.setFieldtype("rscript");
		set.add(field);
		
		set.addAll( getAdditionalRScriptField() );

		return set;
	}
	
	/**
	 * Both trigger fields are plain text boxes placed on the buildingblock form.
	 */
	public Vector<ScheduledTaskField> getAdditionalRScriptField(){
		Vector<ScheduledTaskField> set = new Vector<ScheduledTaskField>();
		
		ScheduledTaskField  bld = new ScheduledTaskField();
		bld.setShortname("trigger_commodity");
		bld.setFieldlabel("Trigger Building Block");
		bld.setFieldtype("textbox");
		bld.setFineprint("Building block which fixing time defines the trigger time for Zero-day lag indicators e.g: CL,C,JNso");
		bld.setPlacementform("buildingblock");
		set.add(bld);

		ScheduledTaskField  fre = new ScheduledTaskField();
		fre.setShortname("trigger_frequency");
		fre.setFieldlabel("Trigger Frequency");
		fre.setFieldtype("textbox");
		fre.setFineprint("Specific Intervals: 1/3 (starting at 1 and every 3 minutes)");
		fre.setPlacementform("buildingblock");
		set.add(fre);
				
		return set;
	}

	/**
	 * combined the code: header + injected + tail, used for inject code
	 * @return the combined code
	 */
	public static String codeInjectConcatenate( String header, String tail, String injected ) throws Exception{
		
		// Null or empty parts are left out, and the parts keep the order header, injected, tail.
		// For example, header "a", injected null and tail "t" give "## Default Header Code
		// ##\na\n## --------------------## \nt\n".
		String ret = "";
 
		if ( header != null && !header.equals("") ){
			ret += "## Default Header Code ##\n";
			ret += header + "\n";
			ret += "## --------------------## \n";
		}
		
		if( injected != null && !injected.equals("")){
			ret += "\n\n## Injected Code ##\n";
			ret += injected + "\n";
			ret += "## --------------## \n";
		}
		
		if ( tail != null && !tail.equals("") ){
			ret += tail + "\n";
		}
		
		return ret;
	}

}
