package com.fe.scheduler.pluggin;

/**
 * Describes a scheduler plug-in: the id it is registered under (SchedulerPlugginRegister, and the
 * field type of the form field that embeds it), a display name and a description.
 */
public class PlugginData {

	private String pluggin_in = null;
	private String name = null;
	private String description = null;

	public PlugginData(String pluggin_in, String name, String description) {
		this.pluggin_in = pluggin_in;
		this.name = name;
		this.description = description;
	}

	public String getPluggin_in() {
		return pluggin_in;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
