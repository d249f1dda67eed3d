package com.fe.scheduler.rscript;

/**
 * An R script sent to an engine for direct execution, with what came back: the result as XML
 * and the error output R wrote while running it (errors are appended line by line).
 */
public class RScript {

	private String script = null;
	private String error = null;
	private String resultXML = null;

	public RScript(String script) {
		this.script = script;
	}

	public String getScript() {
		return script;
	}

	/**
	 * @return the error output collected so far, or null when R reported none
	 */
	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public String getResultXML() {
		return resultXML;
	}

	public void setResultXML(String resultXML) {
		this.resultXML = resultXML;
	}
}
