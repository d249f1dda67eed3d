/*
 * Serves client requests for two strategy datasets, allocation and indicator. Each public method
 * picks its database by the name that a HistoricalStrgy*Data object reports through getDB.
 * Contract lists, field-table lists and daily reports all go through shared helpers that take that
 * name, open a UtilDB, query it and close it: the inherited generateContracts and
 * generateAllContracts, and the local dailyData and getFieldTables. Imports first check that the
 * source object finds at least one file and only then start its process. Every public method
 * reports a failure to ClientErrorMgmt together with its arguments, then rethrows the same
 * exception.
 */
package com.fe.client;

import com.fe.db.SuperDB;
import com.fe.db.UtilDB;
import com.fe.migrate.current.CurrentStrgyAllocationData;
import com.fe.migrate.current.CurrentStrgyIndicatorData;
import com.fe.migrate.historical.HistoricalStrgyAllocationData;
import com.fe.migrate.historical.HistoricalStrgyIndicatorData;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class StrategyMgmt extends MigrationMgmt {

	private Logger log = Logger.getLogger(StrategyMgmt.class);

	/**
	 * With allCommoditiesSelected the dateQuery, commodities and commString drive
	 * generateAllContracts. Otherwise only fieldTable is used and the other three arguments are
	 * ignored.
	 */
	public String genAllocationContracts(String fieldTable, boolean allCommoditiesSelected, String dateQuery, Vector commodities, String commString) throws Exception {
		String contracts = null;
		try {
			if (allCommoditiesSelected) {
				// A data object is built here only to learn the database name, and getDB's value
				// decides which schema the contracts are read from.
				contracts = generateAllContracts(new HistoricalStrgyAllocationData(this).getDB(), fieldTable, dateQuery, commodities, commString);
			} else {
				contracts = generateContracts(new HistoricalStrgyAllocationData(this).getDB(), fieldTable);
			}
		} catch (Exception ex) {
			// The context string carries every argument, so the report shows which request failed.
			// Rethrowing the original exception lets the caller still handle it.
			ClientErrorMgmt
					.reportError(ex, "fieldtable:" + fieldTable + ",allCommoditiesSelected:" + allCommoditiesSelected + ",dateQuery:" + dateQuery + ",commodities:" + commodities
							+ ",commString:" + commString);
			throw ex;
		}
		return contracts;
	}

	/**
	 * This is the same branch as genAllocationContracts but against the indicator database: with
	 * allCommoditiesSelected the last three arguments feed generateAllContracts, otherwise only
	 * fieldTable is used.
	 */
	public String genIndicatorContracts(String fieldTable, boolean allCommoditiesSelected, String dateQuery, Vector commodities, String commString) throws Exception {
		String contracts = null;
		try {
			if (allCommoditiesSelected) {
				contracts = generateAllContracts(new HistoricalStrgyIndicatorData(this).getDB(), fieldTable, dateQuery, commodities, commString);
			} else {
				contracts = generateContracts(new HistoricalStrgyIndicatorData(this).getDB(), fieldTable);
			}
		} catch (Exception ex) {
			ClientErrorMgmt
					.reportError(ex, "fieldtable:" + fieldTable + ",allCommoditiesSelected:" + allCommoditiesSelected + ",dateQuery:" + dateQuery + ",commodities:" + commodities
							+ ",commString:" + commString);
			throw ex;
		}
		return contracts;
	}

	/**
	 * Returns true only after startProcess completes. An empty file list raises an exception
	 * inside the try, so it is reported by the catch like any other failure and then rethrown.
	 */
	public boolean importIndicatorCurrentData() throws Exception {
		CurrentStrgyIndicatorData currentData = new CurrentStrgyIndicatorData(this);
		try {
			if (currentData.getFiles().length > 0) {
				currentData.startProcess();
				return true;
			} else {
				throw new Exception("Importing Current data failed. No source files found!");
			}
		} catch (Exception ex) {
			ClientErrorMgmt.reportError(ex, null);
			throw ex;
		}
	}

	public boolean importAllocationCurrentData() throws Exception {
		CurrentStrgyAllocationData currentData = new CurrentStrgyAllocationData(this);
		try {
			if (currentData.getFiles().length > 0) {
				currentData.startProcess();
				return true;
			} else {
				throw new Exception("Importing Current data failed. No source files found!");
			}
		} catch (Exception ex) {
			ClientErrorMgmt.reportError(ex, null);
			throw ex;
		}
	}

	/**
	 * ignoreDupCheck is inverted into chkDup, so passing false asks startProcess to check for
	 * duplicates. The method either returns true or throws.
	 */
	public boolean importAllocationHistoryData(boolean ignoreDupCheck) throws Exception {
		boolean chkDup = !ignoreDupCheck;
		HistoricalStrgyAllocationData historicalData = new HistoricalStrgyAllocationData(this);
		try {
			setMessageClientServe("Processing...");
			if (historicalData.getFiles().length > 0) {
				setMessageClientServe("Processing...");
				historicalData.startProcess(chkDup);
			} else {
				throw new Exception("Importing historical data failed. No source files found!");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			ClientErrorMgmt.reportError(ex, "ignoreDupCheck:" + ignoreDupCheck);
			throw ex;
		}
		return true;
	}

	/**
	 * Indicator twin of importAllocationHistoryData: the flag is inverted the same way, and an
	 * empty file list is reported and rethrown.
	 */
	public boolean importIndicatorHistoryData(boolean ignoreDupCheck) throws Exception {
		boolean chkDup = !ignoreDupCheck;
		HistoricalStrgyIndicatorData historicalData = new HistoricalStrgyIndicatorData(this);
		try {
			setMessageClientServe("Processing...");
			if (historicalData.getFiles().length > 0) {
				setMessageClientServe("Processing...");
				historicalData.startProcess(chkDup);
			} else {
				throw new Exception("Importing historical data failed. No source files found!");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			ClientErrorMgmt.reportError(ex, "ignoreDupCheck:" + ignoreDupCheck);
			throw ex;
		}
		return true;
	}

	/**
	 * The report labels commodity as mtable. The private getFieldTables reports its own failures
	 * before rethrowing, so an error raised there is reported twice before it reaches the caller.
	 */
	public List getIndicatorFieldTables(String commodity) throws Exception {
		try {
			return getFieldTables(new HistoricalStrgyIndicatorData(this).getDB(), commodity);
		} catch (Exception ex) {
			ClientErrorMgmt.reportError(ex, "mtable:" + commodity);
			throw ex;
		}
	}

	public List getAllocationFieldTables(String commodity) throws Exception {
		try {
			return getFieldTables(new HistoricalStrgyAllocationData(this).getDB(), commodity);
		} catch (Exception ex) {
			ClientErrorMgmt.reportError(ex, "mtable:" + commodity);
			throw ex;
		}
	}

	/**
	 * Returns the HTTP session key under which the workbook is stored, not a file name. The caller
	 * must fetch the HSSFWorkbook from the session under that key.
	 */
	public String dailyAllocationData(String date, String startContract, String reportTitle, String fieldNames) throws Exception {
		String reportName = null;
		try {
			reportName = dailyData(new HistoricalStrgyAllocationData(this).getDB(), date, startContract, reportTitle, fieldNames);
		} catch (Exception ex) {
			ClientErrorMgmt.reportError(ex, "date:" + date + "contractname:" + startContract + ",datefomatted:" + reportTitle + ",fields:" + fieldNames);
			throw ex;
		}
		return reportName;
	}

	public String dailyIndicatorData(String date, String startContract, String reportTitle, String fieldNames) throws Exception {
		String reportName = null;
		try {
			reportName = dailyData(new HistoricalStrgyIndicatorData(this).getDB(), date, startContract, reportTitle, fieldNames);
		} catch (Exception ex) {
			ClientErrorMgmt.reportError(ex, "date:" + date + "contractname:" + startContract + ",datefomatted:" + reportTitle + ",fields:" + fieldNames);
			throw ex;
		}
		return reportName;
	}

	/**
	 * dailyStrategyData returns a TreeMap keyed by contract, whose values are TreeMaps from field
	 * key to value. The method collects the distinct field keys to fix one column per field, then
	 * writes two header rows, a label row and one row per contract.
	 */
	protected String dailyData(String db, String date, String startContract, String reportTitle, String fieldNames) throws Exception {
		SuperDB dbFactory = new SuperDB();
		UtilDB util = dbFactory.getUtilDB(db);
		util.connectDB(db);
		TreeMap dailyData = util.dailyStrategyData(util.connection(), date, startContract, fieldNames);
		// The connection is closed on both paths. An empty result is treated as an error rather
		// than producing an empty sheet.
		if (dailyData.size() == 0) {
			util.closeDB();
			throw new Exception("No data found!");
		}
		util.closeDB();
		Collection keysd = dailyData.values();
		// Keys are kept in the order first met while walking the contracts in sorted order, so
		// column i+3 always holds fieldsV.get(i). Example: contract A with {x|1, y|2} and contract
		// B with {x|1, z|3} give columns 3, 4 and 5 for x|1, y|2 and z|3.
		Vector fieldsV = new Vector();
		Iterator itv = keysd.iterator();
		while (itv.hasNext()) {
			TreeMap t = (TreeMap) itv.next();
			Set ks = t.keySet();
			Iterator itks = ks.iterator();
			while (itks.hasNext()) {
				String fields = (String) itks.next();
				if (!fieldsV.contains(fields)) {
					fieldsV.add(fields);
				}
			}
		}
		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFSheet sheet = wb.createSheet("worksheet1");
		int rowIndex = 0;
		// Row 0 holds the title in column 0 and the first half of each field key; row 1 holds the
		// second half. Column 2 carries the Commodity and Security labels, so field columns begin
		// at 3.
		HSSFRow titleRow = sheet.createRow(rowIndex);
		titleRow.createCell((short) 0).setCellValue(reportTitle);
		rowIndex++;
		HSSFRow row0 = sheet.createRow((short) rowIndex);
		HSSFCell caption1 = titleRow.createCell((short) 2);
		HSSFCell caption2 = row0.createCell((short) 2);
		caption1.setCellValue("Commodity");
		caption2.setCellValue("Security");

		// Field keys are "commodity|security"; split them over the two header rows
		for (int i = 0; i < fieldsV.size(); i++) {
			HSSFCell cell = titleRow.createCell((short) (i + 3));
			HSSFCell cell2 = row0.createCell((short) (i + 3));
			StringTokenizer st = new StringTokenizer((String) fieldsV.get(i), "|");
			// StringTokenizer skips empty tokens, so a key that yields anything other than two
			// non-empty parts, such as "a|b|c" or "|b", gets a column whose two header cells stay
			// blank.
			if (st.countTokens() == 2) {
				String caption = st.nextToken();
				String caption2value = st.nextToken();
				cell.setCellValue(caption);
				cell2.setCellValue(caption2value);
			}
		}

		rowIndex++;
		// Row 2 holds only the "Fields" label in column 0, so contract rows start at row 3.
		HSSFRow dataRow = sheet.createRow((short) rowIndex);
		HSSFCell dataCell = dataRow.createCell((short) 0);
		dataCell.setCellValue("Fields");

		Collection ctrs = dailyData.keySet();
		Iterator itctrs = ctrs.iterator();
		// Contracts are written in the outer TreeMap's sorted key order, with the contract name in
		// column 0.
		while (itctrs.hasNext()) {
			rowIndex++;
			String ctr = (String) itctrs.next();
			dataRow = sheet.createRow((short) rowIndex);
			dataCell = dataRow.createCell((short) 0);
			dataCell.setCellValue(ctr);
			TreeMap flds = (TreeMap) dailyData.get(ctr);
			Set fds = flds.keySet();
			Iterator itfds = fds.iterator();
			while (itfds.hasNext()) {
				Object fd = itfds.next();
				// Every key here was added to fieldsV above, so indexOf is never -1 and each value
				// lands under its own header.
				dataCell = dataRow.createCell((short) (fieldsV.indexOf(fd) + 3));
				// A null value leaves the created cell empty. Numbers become numeric cells, and
				// anything else is written as its toString text.
				if (flds.get(fd) != null) {
					if (flds.get(fd) instanceof Number) {
						dataCell.setCellValue(((Double) flds.get(fd)).doubleValue());
					} else {
						dataCell.setCellValue(flds.get(fd).toString());
					}
				}
			}
		}
		// The workbook is kept in the session rather than written out. Its key is "XLID_" followed
		// by a random double, for example XLID_0.4821, so each report gets its own attribute.
		HttpSession session = getRequest().getSession();
		String reportName = "XLID_" + Math.random();
		session.setAttribute(reportName, wb);
		return reportName;
	}

	/**
	 * Opens a UtilDB for the named database, lists the field tables for the commodity and closes
	 * it. Failures are reported here with the commodity and rethrown.
	 */
	private List getFieldTables(String db, String commodity) throws Exception {
		try {
			SuperDB dbFactory = new SuperDB();
			UtilDB util = dbFactory.getUtilDB(db);
			util.connectDB(db);
			List fieldTables = util.listFieldTables(util.connection(), commodity);
			util.closeDB();
			return fieldTables;
		} catch (Exception ex) {
			ClientErrorMgmt.reportError(ex, "mtable:" + commodity);
			throw ex;
		}
	}

}
