/*
 * Stand-in for Bloomberg's Java API (com.bloomberglp.blpapi). The real library is not served by
 * any package registry, so this small replacement, written only from the calls made in
 * com.fe.connectbl, lets the project's code compile and run here against a local data file.
 * See Session.java for the data file format.
 */
package com.bloomberglp.blpapi;

import java.time.LocalDate;
import java.util.Calendar;
import java.util.GregorianCalendar;

/** A date value, as returned by Element.getElementAsDate; the code only calls calendar(). */
public final class Datetime {
	private final LocalDate date;

	Datetime(LocalDate date) {
		this.date = date;
	}

	/** The date at midnight, local time zone. */
	public Calendar calendar() {
		return new GregorianCalendar(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
	}

	@Override
	public String toString() {
		return date.toString();
	}
}
