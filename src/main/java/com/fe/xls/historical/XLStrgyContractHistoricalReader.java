/*
 * Reads every sheet of a binary .xls workbook through POI. Row 0 holds a commodity label, row 1
 * holds strategy titles from column 2 on, column 0 holds each row's date, and rows from index 3 on
 * hold values. The sheet listener first gets all sheet names, then the commodity and titles of
 * each sheet that has both header rows, and decides whether that sheet's rows are read. Each read
 * row becomes a list of Strategy objects for the row listener, which can stop the current sheet
 * early, and sheetsEnd follows the last sheet.
 */
package com.fe.xls.historical;

import com.fe.data.Strategy;
import com.fe.xls.listener.HistoricalRowListener;
import com.fe.xls.listener.HistoricalStrategySheetListener;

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

public class XLStrgyContractHistoricalReader {
	private File file;
	private int sheetscount = 0;
	private static int STRATEGY_COMMODITY_ROW = 0;
	private static int STRATEGY_TITLE_ROW = 1;
	private static int STRATEGY_TITLE_CELL_START_AT = 2;
	private static int STRATEGY_DATE_CELL = 0;
	/**
	 * Row 2, between the title row and the first data row, is never read.
	 */
	private static int DATA_ROW_START_AT = 3;

	private Logger log = Logger
			.getLogger(XLStrgyContractHistoricalReader.class);

	public XLStrgyContractHistoricalReader(File file) {
		this.file = file;
	}

	public void processFile(HistoricalStrategySheetListener strategyListener,
			HistoricalRowListener rowListener) throws Exception {
		try {
			// open the xls file
			InputStream is = new FileInputStream(this.file);
			// run it thru POI
			HSSFWorkbook workbook = new HSSFWorkbook(is);
			// Kept for getSheetscount, which reports the count from the latest processFile call.
			sheetscount = workbook.getNumberOfSheets();
			String[] sheetsname = new String[workbook.getNumberOfSheets()];
			for (int idx = 0; idx < workbook.getNumberOfSheets(); idx++) {
				sheetsname[idx] = workbook.getSheetName(idx);
			}
			strategyListener.sheetsBegin(this.file.getName(), sheetsname);

			for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
				HSSFSheet sheet = workbook.getSheetAt(i);
				// Both header rows must exist; a sheet lacking either gets no excecute call,
				// though its name was already announced in sheetsBegin.
				if (sheet.getRow(STRATEGY_COMMODITY_ROW) == null || sheet.getRow(STRATEGY_TITLE_ROW) == null)
					continue;
				String commodity = getCommodidty(sheet);
				Vector strategyTitles = getStrategyTitles(sheet);
				// The same flag is reused below to hold the row listener's answer.
				boolean continueProcess = strategyListener.excecute(commodity, workbook.getSheetName(i), strategyTitles, i);
				if (continueProcess) {
					for (int rowidx = DATA_ROW_START_AT; rowidx <= sheet
							.getLastRowNum(); rowidx++) {
						HSSFRow row = sheet.getRow(rowidx);
						if (row == null)
							continue;
						HSSFCell cellDate = row.getCell(STRATEGY_DATE_CELL);
						Date cellrowDate = null;
						if (cellDate != null) {
							// An unreadable date leaves the date null, and the row is still passed
							// on.
							try {
								cellrowDate = cellDate.getDateCellValue();
							} catch (Exception ex) {
								
							}

						}
						Vector contracts = getStrategies(row, strategyTitles, cellrowDate);
						log.debug("contracts:" + contracts);
						continueProcess = rowListener.excecuteContinue(workbook.getSheetName(i),
								cellrowDate, contracts, rowidx);
						// Moving the index past the last row ends this sheet only; the outer loop
						// carries on with the next sheet.
						if (!continueProcess)
							rowidx = sheet.getLastRowNum() + 1;
					}
				}
			}
			strategyListener.sheetsEnd();
			is.close();
		} catch (Exception ex) {
			throw ex;
		}
	}

	public int getSheetscount() {
		return sheetscount;
	}

	/**
	 * Pairs each data cell with the title at the same offset from column 2 and stops at the
	 * shorter of the row and the title list. For example, with 4 titles and getLastCellNum 10,
	 * endcell is 6 and cells 2 to 5 are read. Numeric cells fill value and string cells fill
	 * svalue. Other cell types produce nothing, so the result can be shorter than the title list.
	 */
	private Vector getStrategies(HSSFRow row, Vector strategies,
			Date cellrowDate) {
		Vector v = new Vector();
		
		int endcell = row.getLastCellNum()>(STRATEGY_TITLE_CELL_START_AT+strategies.size())?
				STRATEGY_TITLE_CELL_START_AT+strategies.size():row.getLastCellNum();
		for (int cellIdx = STRATEGY_TITLE_CELL_START_AT; cellIdx < endcell; cellIdx++) {

			HSSFCell cell = row.getCell(cellIdx);

			if (cell != null) {
				if (cell.getCellType() == HSSFCell.CELL_TYPE_NUMERIC
						&& cellIdx - STRATEGY_TITLE_CELL_START_AT < strategies.size()
						&& strategies.get(cellIdx
								- STRATEGY_TITLE_CELL_START_AT) != null) {
					Strategy e = new Strategy();
					e.setCdate(cellrowDate);
					e.setName((String) strategies.get(cellIdx
							- STRATEGY_TITLE_CELL_START_AT));
					e.setValue(cell.getNumericCellValue());
					v.add(e);
				}
				if (cell.getCellType() == HSSFCell.CELL_TYPE_STRING
						&& cell.getStringCellValue() != null
						&& cellIdx - STRATEGY_TITLE_CELL_START_AT < strategies.size()
						&& strategies.get(cellIdx
								- STRATEGY_TITLE_CELL_START_AT) != null) {
					Strategy e = new Strategy();
					e.setCdate(cellrowDate);
					e.setName((String) strategies.get(cellIdx
							- STRATEGY_TITLE_CELL_START_AT));
					e.setSvalue(cell.getStringCellValue());
					v.add(e);
				}

			}
		}
		return v;
	}

	/**
	 * Returns the first string cell in row 0 from column 2 on, so the label may sit above any
	 * strategy column. Later string cells never replace it, and the result is null when there is
	 * none.
	 */
	private String getCommodidty(HSSFSheet sheet) {
		String commodity = null;
		int error = 0;
		HSSFRow row = sheet.getRow(STRATEGY_COMMODITY_ROW);
		for (int cellIdx = STRATEGY_TITLE_CELL_START_AT; cellIdx < row
				.getLastCellNum(); cellIdx++) {
			HSSFCell cell = row.getCell(cellIdx);
			if (cell != null && cell.getCellType() == HSSFCell.CELL_TYPE_STRING
					&& cell.getStringCellValue() != null) {
				if (commodity == null) {
					commodity = cell.getStringCellValue();
				} else {
					if (commodity.trim().equals(cell.getStringCellValue())) {
					} else {
					}
				}
			}
		}
		if (error != 0)
			commodity = null;
		return commodity;
	}

	/**
	 * Only string cells are kept and the list has no gaps, so data column 2+k pairs with the k-th
	 * string title found, not necessarily the cell directly above it.
	 */
	private Vector getStrategyTitles(HSSFSheet sheet) throws Exception {
		Vector v = new Vector();
		HSSFRow row = sheet.getRow(STRATEGY_TITLE_ROW);
		for (int cellIdx = STRATEGY_TITLE_CELL_START_AT; cellIdx < row
				.getLastCellNum(); cellIdx++) {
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
