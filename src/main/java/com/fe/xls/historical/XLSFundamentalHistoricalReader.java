/*
 * Reads a workbook the same way its parent strategy-sheet reader does, only passing the file to
 * it.
 */
package com.fe.xls.historical;

import java.io.File;

public class XLSFundamentalHistoricalReader extends XLStrgyContractHistoricalReader {

	public XLSFundamentalHistoricalReader(File file) {
		super(file);
	}

}
