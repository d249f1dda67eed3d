/*
 * Reads every sheet of a binary .xls workbook through POI. Row 0 holds column titles from column 2
 * on, column 0 holds each row's date, and rows from index 2 on hold numeric values. The sheet
 * listener first receives all sheet names, then decides per sheet whether that sheet's rows are
 * read. The row listener gets each row's list of Contract objects and can stop the current sheet
 * early, and sheetsEnd follows the last sheet.
 */
package com.fe.xls.historical;

import com.fe.data.Contract;
import com.fe.xls.listener.HistoricalRowListener;
import com.fe.xls.listener.HistoricalSheetListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class XLSMarketHistoricalReader {
	private File file;
	private int sheetscount = 0;
	private static int CONTRACT_TITLE_ROW = 0;
	private static int CONTRACT_TITLE_CELL_START_AT = 2;
	private static int CONTRACT_DATE_CELL = 0;
	/**
	 * Indexes are zero-based POI positions, so row 1, between the title row and the first data
	 * row, is never read.
	 */
	private static int DATA_ROW_START_AT = 2;
	private Logger log = Logger.getLogger(XLSMarketHistoricalReader.class);

	public XLSMarketHistoricalReader(File file) {
		this.file = file;
	}

	public void processFile(HistoricalSheetListener listener, HistoricalRowListener rowListener) throws Exception {

		log.debug("processFile() called");
		// open the xls file
		InputStream is = new FileInputStream(this.file);
		log.debug("xls file stream opened for " + this.file);
		// run it thru POI
		HSSFWorkbook workbook = new HSSFWorkbook(is);
		// Kept so getSheetscount reports the count from the latest processFile call; it stays zero
		// before any call.
		sheetscount = workbook.getNumberOfSheets();
		log.debug("before sheet begin, # of sheets:" + sheetscount);
		String[] sheetsname = new String[workbook.getNumberOfSheets()];
		for (int idx = 0; idx < workbook.getNumberOfSheets(); idx++) {
			sheetsname[idx] = workbook.getSheetName(idx);
		}
		// Every sheet name is announced here, including sheets later skipped for lacking a title
		// row.
		listener.sheetsBegin(this.file.getName(), sheetsname);
		log.debug("sheet begin listner excecuted");

		for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
			HSSFSheet sheet = workbook.getSheetAt(i);
			// A sheet with no title row gets no excecute call at all.
			if (sheet.getRow(CONTRACT_TITLE_ROW) == null)
				continue;

			Vector titles = getContractTitles(sheet);
			if (listener.excecute(workbook.getSheetName(i), titles, i)) {
				log.debug("sheet execution starts, sheetname:" + workbook.getSheetName(i));
				for (int rowidx = DATA_ROW_START_AT; rowidx <= sheet.getLastRowNum(); rowidx++) {
					HSSFRow row = sheet.getRow(rowidx);
					if (row == null)
						continue;
					HSSFCell cellDate = row.getCell(CONTRACT_DATE_CELL);
					Date cellrowDate = null;
					if (cellDate != null) {
						// A date cell that POI cannot read as a date leaves the date null, and the
						// row is still passed to the row listener.
						try {
							cellrowDate = cellDate.getDateCellValue();
						} catch (Exception ex) {

						}

					}
					Vector contracts = getContracts(row, titles, cellrowDate);
					boolean continueProcess = rowListener.excecuteContinue(workbook.getSheetName(i), cellrowDate, contracts, rowidx);
					// Pushing the index past the last row ends this sheet only; the outer loop
					// still offers later sheets to the listener.
					if (!continueProcess)
						rowidx = sheet.getLastRowNum() + 1;
				}
			}
		}
		listener.sheetsEnd();
		is.close();
	}

	public int getSheetscount() {
		return sheetscount;
	}

	/**
	 * Builds one Contract per numeric cell, named by the title at the same offset from column 2.
	 * endCell caps the scan at the shorter of the row and the title list: with 3 titles and
	 * getLastCellNum 7 (one past the last cell), endCell is 5 and cells 2 to 4 are read.
	 */
	private Vector getContracts(HSSFRow row, Vector contractTitle, Date cellrowDate) {
		Vector v = new Vector();
		int endCell = row.getLastCellNum()>(CONTRACT_TITLE_CELL_START_AT+contractTitle.size())?
							CONTRACT_TITLE_CELL_START_AT+contractTitle.size():row.getLastCellNum();
		for (int cellIdx = CONTRACT_TITLE_CELL_START_AT; cellIdx < endCell; cellIdx++) {

			HSSFCell cell = row.getCell(cellIdx);

			if (cell != null) {
				if (cell.getCellType() == HSSFCell.CELL_TYPE_NUMERIC
						&& cellIdx - CONTRACT_TITLE_CELL_START_AT < contractTitle.size()
						&& contractTitle.get(cellIdx - CONTRACT_TITLE_CELL_START_AT) != null) {
					Contract e = new Contract();
					e.setCdate(cellrowDate);
					e.setName((String) contractTitle.get(cellIdx - CONTRACT_TITLE_CELL_START_AT));
					e.setValue(cell.getNumericCellValue());
					v.add(e);

				}

			}

		}
		return v;
	}

	/**
	 * Only string cells are kept and the list has no gaps, so data column 2+k pairs with the k-th
	 * string title found, not necessarily the cell directly above it.
	 */
	private Vector getContractTitles(HSSFSheet sheet) throws Exception {
		Vector v = new Vector();
		HSSFRow row = sheet.getRow(CONTRACT_TITLE_ROW);
		for (int cellIdx = CONTRACT_TITLE_CELL_START_AT; cellIdx < row.getLastCellNum(); cellIdx++) {
			HSSFCell cell = row.getCell(cellIdx);
			if (cell != null) {
				if (cell.getCellType() == HSSFCell.CELL_TYPE_STRING) {
					v.add(cell.getStringCellValue());
				}
			}

		}
		return v;
	}

}
