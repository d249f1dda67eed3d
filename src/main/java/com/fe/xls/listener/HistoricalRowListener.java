/*
 * Per-row callback; returning false stops reading the rest of the current sheet.
 */
package com.fe.xls.listener;

import java.util.Date;
import java.util.Vector;

public interface HistoricalRowListener {
	boolean excecuteContinue(String sheetName, Date date, Vector contracts,
			int rowindex) throws Exception;
}
