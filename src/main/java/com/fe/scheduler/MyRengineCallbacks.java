package com.fe.scheduler;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.rosuda.JRI.RMainLoopCallbacks;
import org.rosuda.JRI.Rengine;

/**
 * JRI console callbacks of the scheduled R tasks: what R writes to its console is appended to
 * the console output file of the current run, when one is set. The engine runs on a server, so
 * R gets an empty line when it asks for input and no file when it asks to choose one.
 */
public class MyRengineCallbacks implements RMainLoopCallbacks {

	private Logger log = Logger.getLogger(MyRengineCallbacks.class);

	private volatile File consoleOutput = null;

	public MyRengineCallbacks() {
	}

	/**
	 * @param consoleOutput the file the console output goes to, or null for none
	 */
	public void setConsoleOutput(File consoleOutput) {
		this.consoleOutput = consoleOutput;
	}

	public void rWriteConsole(Rengine re, String text, int oType) {
		if (oType != 0)
			log.debug("rWriteConsole(): oType:" + oType + " Msg:" + text);
		write(text);
	}

	public void rBusy(Rengine re, int which) {
	}

	public String rReadConsole(Rengine re, String prompt, int addToHistory) {
		return "\n";
	}

	public void rShowMessage(Rengine re, String message) {
		log.debug("rShowMessage:" + message);
	}

	public String rChooseFile(Rengine re, int newFile) {
		return null;
	}

	public void rFlushConsole(Rengine re) {
	}

	public void rLoadHistory(Rengine re, String filename) {
	}

	public void rSaveHistory(Rengine re, String filename) {
	}

	/**
	 * Logs a message of the task about the run of the engine, and adds it to the engine's console
	 * output file.
	 */
	public void externalLog(MyRengine re, String message) {
		log.info("R engine " + re.getStackFrame() + ":" + message);
		if (re.getRMainLoopCallback() != null)
			re.getRMainLoopCallback().write(message + "\n");
	}

	private synchronized void write(String text) {
		File out = consoleOutput;
		if (out == null || text == null)
			return;
		try {
			FileUtils.writeStringToFile(out, text, "UTF-8", true);
		} catch (Exception e) {
			log.error("Error while writing the console output to:" + out + " e:" + e.getMessage());
		}
	}
}
