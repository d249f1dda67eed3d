/*
 * Runs an R script on a pooled Unix Rserve session instead of launching a server per run. The R
 * code is built in memory from the init file's lines, when that file exists, followed by the
 * script's lines. A session comes from RServeConnectionPool and its connection is reused or
 * attached. Run details are recorded on the session, context variables are assigned, output is
 * sinked to a temp log, a history entry is appended to .r_scripts and the code is evaluated with
 * parse and eval inside try. Finally removes the sinks, copies the console output into the frame
 * and returns the session to the pool; errors are reported to ClientErrorMgmt and rethrown.
 */
package com.fe.scheduler.group;

import com.fe.Config;
import com.fe.client.ClientErrorMgmt;
import com.fe.p2p.P2PService;
import com.fe.scheduler.SchedulerExePlanLogs;
import com.fe.scheduler.StackFrame;
import com.fe.scheduler.exception.ExceptionRScriptNullError;
import com.fe.scheduler.exception.ExceptionRServeUnixFailure;
import com.fe.scheduler.exception.ExceptionRscriptError;
import com.fe.scheduler.exception.ExceptionUnixPeerUnknown;
import com.fe.scheduler.exception.SchedulerException;
import com.fe.scheduler.rserve.RServeConnectionPool;
import com.fe.scheduler.rserve.RServeSession;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.quartz.JobExecutionException;
import org.rosuda.REngine.REXP;
import org.rosuda.REngine.Rserve.RConnection;

/**
 * Executes R script through unix rserve environment
 */

public class RServeUnixTask extends RServeScheduledTask {

	private Logger log = Logger.getLogger(RServeUnixTask.class);
	private StackFrame stackframe = null;

	/**
	 * Used as the uid by the no-argument constructor.
	 */
	public static final String ENGINE_NAME = "rscript4rserveunix";

	/**
	 * The task of the group itself (uid ENGINE_NAME).
	 */
	public RServeUnixTask() {
		this("R Script (RServe Unix)", ENGINE_NAME);
	}

	public RServeUnixTask(String name, String uid) {
		// The superclass constructor registers the form fields, so this task shows the same
		// fields.
		super(name, uid);
	}

	public void execute(StackFrame stackframe) throws JobExecutionException,
			Exception {

		this.stackframe = stackframe;
		Map data = stackframe.getData();
		String rscript = (String) data.get("rscript");
		Number id = (Number) data.get("id");

		// The data must hold "name"; without it toString throws before the script check and
		// outside the reporting try.
		String scriptname = stackframe.getData().get("name").toString();

		if (rscript == null)
			throw new JobExecutionException(
					"Task Failed because no R script found or empty");

		// An empty script returns without taking a session from the pool.
		if (rscript != null && !rscript.equals("")) {

			try {

				log.debug("R init source file initiated.");

				StringBuffer sb = new StringBuffer();

				BufferedReader br = null;

				log.debug("------------------<<<<r_script_init:"
						+ Config.getString("r_script_init"));

				// The init file is optional here: it is included only when the setting is set and
				// the file exists.
				if (Config.getString("r_script_init") != null
						&& new File(Config.getString("r_script_init")).exists()) {

					log.debug("including r_script_init");

					br = new BufferedReader(new FileReader(Config
							.getString("r_script_init")));

					String line;
					while ((line = br.readLine()) != null) {
						if (line != null && !line.equals(""))
							sb.append(line + "\n");
					}

					br.close();

					log.debug("R init source file initiated.");

				}

				// R command come from user
				br = new BufferedReader(new StringReader(rscript));

				String line;
				// Blank lines are dropped; each kept line ends with "\n".
				while ((line = br.readLine()) != null) {
					if (line != null && !line.equals(""))
						sb.append(line + "\n");
				}

				br.close();

				RConnection con = null;
				RServeSession rsession = null;

				File consmsgfile = null;

				try {

					log.debug("before opening session----:script name:"
							+ scriptname);

					try {

						// Any pool failure becomes ExceptionRServeUnixFailure, which the catch
						// below passes on unchanged.
						rsession = RServeConnectionPool.getRSession(null);
					} catch (Exception ema) {
						throw new ExceptionRServeUnixFailure(
								"Not able to get RSession from ConnectionPool!, Error:"
										+ ema.getMessage());
					}

					try {
						log.debug("+++++++attaches Rconnection from RServeSession....+++");
						// Reuses the connection stored on the session, otherwise attaches one
						// through getRsession().attach(), then stores it so later runs reuse it.
						con = (rsession.getRconnection() != null) ? rsession
								.getRconnection() : rsession.getRsession()
								.attach();
						rsession.setRconnection(con);

					} catch (Exception ema) {
						throw new ExceptionRServeUnixFailure(
								"Not able to attach connection to RSession!, Error:"
										+ ema.getMessage());

					}

					if (con == null)
						throw new ExceptionRServeUnixFailure(
								"Couldn't start RServ Connection!, Connection is null");

					log.debug("c:" + con.isConnected());
					// Marks the session as running this script, with scheduler id, trigger time,
					// start time in milliseconds and the current thread, before any R call.
					rsession.setScriptname(scriptname);
					rsession.setRunning(true);
					rsession.setScheduler_id(id.intValue());
					rsession.setTrigger_time(stackframe.getTrigger_time());
					rsession.setStarted_time(new java.util.Date().getTime());
					rsession.setThread(Thread.currentThread());

					new SchedulerExePlanLogs(id.intValue(), stackframe
							.getTrigger_time()).log(
							"RConnection process id:" + rsession.getProcessid()
									+ " Current Hits:"
									+ rsession.getNoexecutions(),
							0);

					// The same context variables as the Windows task; only .enginetype differs.
					con.assign(".trigger_time", stackframe.getTrigger_time()
							+ "");
					con.assign(".scheduler_id", id + "");
					con.assign(".machine", P2PService.getComputerName());
					con.assign(".enginetype", "RServeUnix");
					con.assign(".connection_ids", "");

					// Only a unique name is wanted: the file is deleted at once so R's file(...,
					// open="wt") creates it.
					consmsgfile = File.createTempFile(id.intValue() + "_"
							+ stackframe.getTrigger_time(), ".log");
					String consmsgpath = consmsgfile.getPath();
					if (consmsgpath.contains("\\"))
						consmsgpath = consmsgpath.replaceAll("\\\\", "\\\\\\\\");

					consmsgfile.delete();
					log.debug("---- deleting ff:" + consmsgpath);

					String fileass = "file(" + "\"" + consmsgpath + "\"" + ", open = "
							+ "\"wt\"" + ");";

					log.debug("file assign------fileass:" + fileass);

					con.eval(".console_msg_zz<-" + fileass);
					con.eval("sink(.console_msg_zz)");
					con.eval("sink(.console_msg_zz, type = \"message\")");

					log.debug("----sink----");

					// Save last executed R Scripts

					con.eval("if(length(.r_scripts)>12){ .r_scripts=.r_scripts[(length(.r_scripts)-10):length(.r_scripts)] }");
					// The trim just above needs .r_scripts to exist already in the session; above
					// 12 entries it keeps the last 11, e.g. 13 entries become entries 3 to 13, so
					// with the append the history stays at 12 or 13.
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyyMMdd_HHmmss");

					// Entry format is id|trigger time|yyyyMMdd_HHmmss, e.g. id 42 gives
					// "42|<trigger>|<stamp>".
					String scriptEntry = id + "|" + stackframe.getTrigger_time()
							+ "|" + sdf.format(new Date());

					con.eval(".r_scripts=append(.r_scripts,\""
							+ scriptEntry + "\")");

					// Read only for logging.
					REXP r_session_id = con.eval(".r_session_id");
					if (r_session_id != null) {
						log.debug(".r_session_id:" + r_session_id.asString());
					}

					// The code travels as the R string variable .tmp., so no script file and no
					// path escaping are needed.
					con.assign(".tmp.", sb.toString());
					log.debug("----script:----");
					log.debug(sb.toString());
					log.debug("-----:----");

					// parse(text=) turns the string into expressions and eval runs them; try with
					// silent=TRUE turns an R error into a try-error result.
					REXP result = con
							.parseAndEval("try(eval(parse(text=.tmp.)),silent=TRUE)");

					if (result != null && result.inherits("try-error")) {
						log.debug("r.asString:" + result.asString());
						throw new ExceptionRscriptError("Error in R Script: "
								+ result.asString());
					} else if (result == null)
						throw new ExceptionRScriptNullError(
								"Rscript Executed but unknown error message returned by RServe");

					// A null task log marks the run as successful.
					stackframe.setTasklog(null);

				} catch (SchedulerException e) {
					throw e;
				} catch (Exception e) {
					// Non-scheduler exceptions are logged to the task and wrapped.
					stackframe.setTasklog(e.getMessage());
					throw new ExceptionUnixPeerUnknown(
							"RServeUnixTask: Error:" + e.getMessage());
				} finally {

					// The sinks are removed and the file closed on success and failure alike, so
					// the pooled session keeps no diversion or connection of this run.
					if (consmsgfile != null) {
						// consmsgfile is set only after con is connected, so con is non-null here;
						// closing .console_msg_zz also releases the file handle in the long-lived
						// session.
						try {
							con.eval("sink(type = \"message\")");
							con.eval("sink()");
							con.eval("close(.console_msg_zz)");
						} catch (Exception e) {
							log.error("error while removing the sinks, Error:"
									+ e.getMessage());
						}
					}

					// Runs on success and failure, so console output of a failed script still
					// reaches the stack frame.
					if (consmsgfile != null && consmsgfile.exists()) {
						FileInputStream inputStream = new FileInputStream(
								consmsgfile);
						try {

							stackframe.setConsole_message(IOUtils.toString(inputStream));
						} catch (Exception e) {
							log.error("error while accessing the file, Error:"
									+ e.getMessage());
						} finally {
							inputStream.close();
						}
						consmsgfile.delete();
					}

					// Only a session with a connection is returned to the pool; an exception
					// thrown here replaces any exception from the try.
					if (con != null) {
						log.debug(" before releasing to pool:" + scriptname);
						try {
							// Release to Connection Pool
							rsession.finished(con);

							RServeConnectionPool.done(rsession);

							log
									.debug("-------attaches Rconnection from RServeSession....----");
						} catch (Exception e) {
							// The session's kill message, when set, is preferred as the error
							// text.
							if (rsession.getKillmessage() != null) {
								throw new ExceptionRServeUnixFailure(rsession
										.getKillmessage());
							} else {
								throw new ExceptionRServeUnixFailure(
										"Not able to detach RSession!, Error:"
												+ e.getMessage());
							}
						}
						log.debug(" after releasing to pool:" + scriptname);

					}

					Runtime.getRuntime().gc();

				}

				// A fixed 200 ms pause after each run.
				try {
					Thread.currentThread().sleep(200);
				} catch (java.lang.Exception esleep) {

				}

				log.debug(" end of execute() script :" + scriptname);
			} catch (Exception ef) {

				// Every exception from the block is reported before rethrow; the name and
				// null-script failures above are not.
				ClientErrorMgmt.reportError(ef, null);

				throw ef;
			}
		}
	}

}
