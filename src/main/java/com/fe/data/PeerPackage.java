package com.fe.data;

import java.util.Date;

/**
 * An R package installed on a peer, with its version and when it was last checked.
 */
public class PeerPackage {

	private String packagename;

	private String version;

	private Date lastchecked;

	public PeerPackage() {
	}

	public String getPackagename() {
		return packagename;
	}

	public String getVersion() {
		return version;
	}

	public Date getLastchecked() {
		return lastchecked;
	}
}
