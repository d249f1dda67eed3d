/*
 * Adds nothing to the strategy-sheet reader; constructing it just hands over the file.
 */
package com.fe.xls.historical;

import java.io.File;

public class XLSModelHistoricalReader extends XLStrgyContractHistoricalReader {

	public XLSModelHistoricalReader(File file) {
		super(file);
	}

}
