package com.fe.scheduler;

/**
 * One input field of a task's form. The shortname is the key under which the value is stored in
 * scheduler_taskdata and handed to the task in the stack frame data; fieldtype is one of the
 * FlexiField TYPE_ values (e.g. "textbox", "dropdown", "rscript").
 */
public class ScheduledTaskField {

	private String shortname;
	private String fieldlabel;
	private String fieldtype;
	/**
	 * For dropdowns "value~label|value~label", for radios "label|label".
	 */
	private String fieldoptions;
	/**
	 * The part of the form the field is shown in (e.g. "codeinject", "buildingblock"); null for
	 * the main form.
	 */
	private String placementform;
	/**
	 * Help text shown under the field.
	 */
	private String fineprint;

	public ScheduledTaskField() {
	}

	public String getShortname() {
		return shortname;
	}

	public void setShortname(String shortname) {
		this.shortname = shortname;
	}

	public String getFieldlabel() {
		return fieldlabel;
	}

	public void setFieldlabel(String fieldlabel) {
		this.fieldlabel = fieldlabel;
	}

	public String getFieldtype() {
		return fieldtype;
	}

	public void setFieldtype(String fieldtype) {
		this.fieldtype = fieldtype;
	}

	public String getFieldoptions() {
		return fieldoptions;
	}

	public void setFieldoptions(String fieldoptions) {
		this.fieldoptions = fieldoptions;
	}

	public String getPlacementform() {
		return placementform;
	}

	public void setPlacementform(String placementform) {
		this.placementform = placementform;
	}

	public String getFineprint() {
		return fineprint;
	}

	public void setFineprint(String fineprint) {
		this.fineprint = fineprint;
	}

	public String toString() {
		return "ScheduledTaskField[" + shortname + ":" + fieldtype + "]";
	}
}
