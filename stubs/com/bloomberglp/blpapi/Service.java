/*
 * Stand-in for Bloomberg's Java API (com.bloomberglp.blpapi). The real library is not served by
 * any package registry, so this small replacement, written only from the calls made in
 * com.fe.connectbl, lets the project's code compile and run here against a local data file.
 * See Session.java for the data file format.
 */
package com.bloomberglp.blpapi;

/** An opened service; only "//blp/refdata" exists, with its two request operations. */
public class Service {
	static final String REFDATA = "//blp/refdata";
	static final String HISTORICAL = "HistoricalDataRequest";
	static final String REFERENCE = "ReferenceDataRequest";

	private final String name;

	Service(String name) {
		this.name = name;
	}

	public Request createRequest(String operation) {
		if (!HISTORICAL.equals(operation) && !REFERENCE.equals(operation)) {
			throw new NotFoundException("Service " + name + " has no operation " + operation);
		}
		return new Request(operation);
	}
}
