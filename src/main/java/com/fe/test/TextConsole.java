/*
 * Implements JRI's R main-loop callbacks over standard input and output. R's prompts and reads go
 * through one buffered reader of System.in, and R's output goes to System.out unless
 * setConsole(false) turns it off. Busy notices and history saving and loading are ignored.
 */
package com.fe.test;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.rosuda.JRI.RMainLoopCallbacks;
import org.rosuda.JRI.Rengine;

/**
 * JRI console on standard input/output. With the console off, R's output is not printed.
 */
public class TextConsole implements RMainLoopCallbacks {

	private boolean console = true;
	private BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

	public void setConsole(boolean console) {
		this.console = console;
	}

	public void rWriteConsole(Rengine re, String text, int oType) {
		if (console)
			System.out.print(text);
	}

	public void rBusy(Rengine re, int which) {
	}

	public String rReadConsole(Rengine re, String prompt, int addToHistory) {
		// The prompt is printed even with the console off.
		System.out.print(prompt);
		try {
			String line = in.readLine();
			// R takes the line with its newline; at end of input null is passed back.
			return line == null ? null : line + "\n";
		} catch (Exception e) {
			return null;
		}
	}

	public void rShowMessage(Rengine re, String message) {
		System.out.println(message);
	}

	public String rChooseFile(Rengine re, int newFile) {
		// A newFile of 0 asks for a file to open, any other value for one to create.
		String line = rReadConsole(re, newFile == 0 ? "File to open: " : "File to create: ", 0);
		return line == null ? null : line.trim();
	}

	public void rFlushConsole(Rengine re) {
		System.out.flush();
	}

	public void rSaveHistory(Rengine re, String filename) {
	}

	public void rLoadHistory(Rengine re, String filename) {
	}
}
