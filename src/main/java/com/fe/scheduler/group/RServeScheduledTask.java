/*
 * Runs a user R script on an Rserve process that it launches for each run. The script from stack
 * frame key "rscript" is written after the lines of the file named by setting r_script_init into a
 * temp .R file. Then a connection is polled for, run context is assigned as R variables, console
 * and message output are sinked to a temp log file, and the file is sourced inside try. The log
 * text becomes the frame's console message, and the connection and the process are shut down in
 * finally. getMyFields supplies the form fields, including two building-block fields from
 * getAdditionalRScriptField.
 */
package com.fe.scheduler.group;

import com.fe.Config;
import com.fe.p2p.P2PService;
import com.fe.scheduler.ScheduledTask;
import com.fe.scheduler.ScheduledTaskField;
import com.fe.scheduler.SchedulerExePlanLogs;
import com.fe.scheduler.StackFrame;
import com.fe.scheduler.exception.ExceptionPeerUnknown;
import com.fe.scheduler.exception.ExceptionRScriptNullError;
import com.fe.scheduler.exception.ExceptionRServeWindowsFailure;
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
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.quartz.JobExecutionException;
import org.rosuda.REngine.REXP;
import org.rosuda.REngine.Rserve.RConnection;
import org.rosuda.REngine.Rserve.RSession;

/**
 * Executes R script thru rserve
 */

public class RServeScheduledTask extends ScheduledTask {

	private Logger log = Logger.getLogger(RServeScheduledTask.class);
	private StackFrame stackframe = null;
	private static RConnection rcon = null;
	private static RSession session = null;

	/**
	 * The task of the group itself (uid "rscript4rserve").
	 */
	public RServeScheduledTask() {
		// Delegates so both constructors register the same form fields.
		this("R Script (RServe)", "rscript4rserve");
	}

	public RServeScheduledTask(String name, String uid) {
		super(name, uid);
		try {
			addFormFields(getMyFields());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void execute(StackFrame stackframe) throws JobExecutionException,
			Exception {

		this.stackframe = stackframe;
		Map data = stackframe.getData();
		// id must be present: a missing value reaches id.intValue() inside the try below and ends
		// as ExceptionPeerUnknown.
		Number id = (Number) data.get("id");

		String rscript = (String) data.get("rscript");

		log.debug("before starting R script log id:" + stackframe.getLogid());

		log.debug("~~~~~~~~~~R Script started excecuting...");

		// Null is rejected; an empty string passes here but fails the test below, so execute then
		// returns without starting Rserve.
		if (rscript == null)
			throw new JobExecutionException(
					"Task Failed because no R script found or empty");

		File temp = null;

		// try to connect with Rserve
		log.debug("R Engine initiated.");

		BufferedWriter bw = null;
		BufferedReader br = null;
		if (rscript != null && !rscript.equals("")) {

			log.debug("R init source file initiated.");
			br = new BufferedReader(new StringReader(rscript));

			String tempdirectory = System.getProperty("java.io.tmpdir");

			// The name joins "rscript", a formatted date, a random int (which can be negative) and
			// ".R", placed in java.io.tmpdir.
			temp = new File(tempdirectory
					+ File.separator
					+ "rscript"
					+ new SimpleDateFormat("mmddyyy_hh_mmss_")
							.format(new Date())
					+ new Random().nextInt()
					+ ".R");

			bw = new BufferedWriter(new FileWriter(temp));
			// The init file is read first so its definitions exist before the user's lines run;
			// this is outside the try, so a missing init file propagates unwrapped.
			br = new BufferedReader(new FileReader(Config
					.getString("r_script_init")));

			String line;
			// Blank lines are dropped and each kept line ends with "\n".
			while ((line = br.readLine()) != null) {
				if (line != null && !line.equals(""))
					bw.write(line + "\n");
			}

			br.close();

			log.debug("R init source file initiated.");

			br = new BufferedReader(new StringReader(rscript));

			while ((line = br.readLine()) != null) {
				if (line != null && !line.equals(""))
					bw.write(line + "\n");
			}
			bw.close();
			br.close();

			log.debug("R written to temp file :" + temp.getPath());

			// Doubles every backslash so the path survives inside an R string literal, e.g.
			// C:\tmp\a.R becomes C:\\tmp\\a.R.
			String path = temp.getPath().replaceAll("\\\\", "\\\\\\\\");

			Process rserve = null;
			RConnection c = null;

			String addedlogs = "";

			File consmsgfile = null;

			// One run at a time: every run connects to the Rserve on the default port and shuts it
			// down at its end, which would end it under another run too.
			synchronized (RServeScheduledTask.class) {
			try {

				// Rserve is started by the command of the setting rserve_start_cmd for this run
				// only. The process is destroyed in finally.
				rserve = Runtime.getRuntime().exec(Config.getString("rserve_start_cmd"));

				// Counts each distinct connection failure message; the TreeMap keeps them sorted
				// for the final error text.
				TreeMap failures = new TreeMap();
				
				
				int attempts=0;
				// Polls up to 20 times with a 500 ms sleep each (about 10 s), since the launched
				// Rserve needs time before it accepts connections; the sleep also follows a
				// successful attempt.
				while (c == null) {

					try {
						c = new RConnection();
					} catch (Exception trex) {
						String message = trex.getMessage();
						if (failures.keySet().contains(message)) {
							int count = (Integer) failures.get(message);
							count++;
							failures.put(message, count);
						} else
							failures.put(message, 1);
					}

					try {
						Thread.currentThread().sleep(500);
					} catch (Exception esleep) {

					}
					
					// The 20th failed attempt stops the loop with c still null.
					if(++attempts>=20){
						break;
					}
				}

				if (c == null) {
					String logmsg = "";
					for (Object message : failures.keySet()) {
						int count = (Integer) failures.get(message);
						// Messages are joined with no separator, and a count appears only when
						// above one, e.g. a message seen 20 times appears as "msg(20)".
						logmsg += message + ((count > 1) ? "(" + count + ")" : "");
					}

					throw new ExceptionRServeWindowsFailure(
							"Couldn't start RServ Connection! Error MSG:"
									+ logmsg);

				}

				// These dot-prefixed R variables expose run context to the script; trigger time
				// and id arrive as strings.
				c.assign(".trigger_time", stackframe.getTrigger_time() + "");
				c.assign(".scheduler_id", id + "");
				c.assign(".machine", P2PService.getComputerName());
				c.assign(".enginetype", "RServe");
				c.assign(".connection_ids", "");

				new SchedulerExePlanLogs(id.intValue(), stackframe
						.getTrigger_time()).log("RServe starting..", 0);

				// Only a unique name is wanted: the file is deleted at once so R's file(...,
				// open="wt") creates it, and finally reads it only if it then exists.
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

				// Both standard output and the message stream go to the same connection, so
				// finally captures all console output of the script.
				c.eval(".console_msg_zz<-" + fileass);
				c.eval("sink(.console_msg_zz)");
				c.eval("sink(.console_msg_zz, type = \"message\")");

				log.debug("----sink----");

				// path carries the doubled backslashes so it parses as an R string.
				REXP result = c.parseAndEval("try(source(\"" + path + "\"),silent=TRUE)");

				log.debug("Script from temp file Evaluated");
				log.debug("x1:" + result);
				log.debug("error messages:" + c.getLastError());

				// try(..., silent=TRUE) returns a try-error object instead of raising, so the R
				// error text comes from result.asString().
				if (result != null && result.inherits("try-error")) {
					throw new ExceptionRscriptError(result.asString());
				} else if (result == null)
					throw new ExceptionRScriptNullError(
							"Rscript Executed but unknown error message returned by RServe");

				// A null task log marks the run as successful.
				stackframe.setTasklog(null);

				// Sinks are removed message stream first, then output, the reverse of how they
				// were set.
				c.eval("sink(type = \"message\")");
				c.eval("sink()");

				temp.delete();

			} catch (SchedulerException e) {
				// Exceptions already of type SchedulerException pass unchanged; any other is
				// written to the task log and wrapped.
				throw e;
			} catch (Exception e) {
				stackframe.setTasklog(addedlogs + e.getMessage());
				throw new ExceptionPeerUnknown("RserveScheduleedTask: Error:"
						+ e.getMessage());
			} finally {

				// Runs on success and failure, so console output of a failed script still reaches
				// the stack frame.
				if (consmsgfile != null && consmsgfile.exists()) {
					FileInputStream inputStream = new FileInputStream(consmsgfile);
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

				// closing connection
				if (c != null) {
					// shutdown asks the server to stop; destroy then kills the launched process if
					// it is still alive.
					c.shutdown();
				}

				if (rserve != null) {
					rserve.destroy();
				}

				Runtime.getRuntime().gc();

			}
			}

			try {
				Thread.currentThread().sleep(200);
			} catch (java.lang.Exception esleep) {

			}
		}
	}

	protected Vector<ScheduledTaskField> getMyFields() {

		Vector<ScheduledTaskField> fields = new Vector<ScheduledTaskField>();

		ScheduledTaskField field = new ScheduledTaskField();
		// Fields are returned in this order: the "codeinject" parameter field, the script field,
		// then the building-block fields.
		field.setShortname("rscript_param");
		field.setFieldlabel("");
		field.setFieldtype("rscript_param");
		field.setPlacementform("codeinject");
		fields.add(field);
		ScheduledTaskField field1 = new ScheduledTaskField();
		field1.setShortname("rscript");
		field1.setFieldlabel("R Script");
		field1.setFieldtype("rscript");
		fields.add(field1);
		fields.addAll(getAdditionalRScriptField());
		return fields;
	}

	public Vector<ScheduledTaskField> getAdditionalRScriptField() {
		Vector<ScheduledTaskField> fields = new Vector<ScheduledTaskField>();

		// Both extra fields are textboxes placed on the "buildingblock" form.
		ScheduledTaskField fbb = new ScheduledTaskField();
		fbb.setShortname("trigger_commodity");
		fbb.setFieldlabel("Trigger Commodity");
		fbb.setFieldtype("textbox");
		fbb.setFineprint("Building block which fixing time defines the trigger time for Zero-day lag indicators e.g: CL,C,JNso");
		fbb.setPlacementform("buildingblock");
		fields.add(fbb);

		fbb = new ScheduledTaskField();
		fbb.setShortname("trigger_frequency");
		fbb.setFieldlabel("Trigger Frequency");
		fbb.setFieldtype("textbox");
		fbb.setFineprint("Specific Intervals: 1/3 (starting at 1 and every 3 minutes)");
		fbb.setPlacementform("buildingblock");
		fields.add(fbb);

		return fields;

	}
}
