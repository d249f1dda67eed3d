/*
 * Reads an .xls workbook of dated history rows and passes each sheet's titles and rows to two
 * listener callbacks. processFile reports all sheet names through sheetsBegin, skips sheets
 * without a title row, and gathers string titles from row 0 starting at column 2. When the sheet
 * listener accepts a sheet, each row from index 2 supplies a date from column 0 and one Contract
 * per numeric cell under a title, and these go to the row listener, which can end the sheet early.
 * sheetsEnd follows the last sheet.
 */
package com.fe.xls;

import com.fe.data.Contract;
import com.fe.xls.listener.HistoricalRowListener;
import com.fe.xls.listener.HistoricalSheetListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Vector;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class XLSHistoricalReader {
	private File file;
	private int sheetscount=0;
	
	private static int CONTRACT_TITLE_ROW=0;
	private static int CONTRACT_TITLE_CELL_START_AT=2;
	private static int CONTRACT_DATE_CELL=0;
	private static int DATA_ROW_START_AT=2;
	
	
	public XLSHistoricalReader(File file){
		this.file=file;
	}
	public void processFile(HistoricalSheetListener historicalSheetListener,HistoricalRowListener historicalRowListener) throws Exception{
		InputStream in=new FileInputStream(file);
		HSSFWorkbook workbook=new HSSFWorkbook(in);
		sheetscount=workbook.getNumberOfSheets();
		String[] sheetname=new String[workbook.getNumberOfSheets()];
		for(int i=0;i<workbook.getNumberOfSheets();i++){
			sheetname[i]=workbook.getSheetName(i);
		}
		historicalSheetListener.sheetsBegin(file.getPath(), sheetname);
		for(int i=0;i<workbook.getNumberOfSheets();i++){
			HSSFSheet sheet=workbook.getSheetAt(i);
			// Without this check getContractTitles would dereference a null row.
			if(sheet.getRow(CONTRACT_TITLE_ROW)==null) continue;
			Vector ctitles=getContractTitles(sheet);
			boolean continuesheet=historicalSheetListener.excecute(workbook.getSheetName(i),ctitles,i);
			if(continuesheet){
				// Row 1 lies between the titles and the data and is never read.
				for(int r=DATA_ROW_START_AT;r<=sheet.getLastRowNum();r++){
					HSSFRow row=sheet.getRow(r);
					if(row==null) continue;
					HSSFCell cell=row.getCell(CONTRACT_DATE_CELL);
					Date cdate=null;
					if(cell!=null){
						try{
							// This throws on a text cell; the exception is swallowed, so cdate
							// stays null and the row's contracts carry a null date.
							cdate=cell.getDateCellValue();
						}catch (Exception e) {
						}
					}
					Vector contracts=getContracts(row,ctitles,cdate);
					
					boolean continuerow=historicalRowListener.excecuteContinue(workbook.getSheetName(i), cdate, contracts, r);
					if(!continuerow){
						// stop reading the rest of this sheet
						r=sheet.getLastRowNum()+1;  
					}
				}
			
			}
		}
		historicalSheetListener.sheetsEnd();	
		
		in.close();
	}

	
	/**
	 * Holds the count from the latest processFile call, or 0 before any call.
	 */
	public int getSheetscount() {
		return sheetscount;
	}
	
	private Vector getContracts(HSSFRow row,Vector titles,Date cdate){
		Vector v=new Vector();
		// Stops at whichever is smaller, the row's end or column 2 plus the title count; with 4
		// titles and getLastCellNum 12, columns 2 to 5 are scanned.
		int last=(row.getLastCellNum()>(CONTRACT_TITLE_CELL_START_AT+titles.size()))?CONTRACT_TITLE_CELL_START_AT+titles.size():row.getLastCellNum();
		for(int i=CONTRACT_TITLE_CELL_START_AT;i<last;i++){
			HSSFCell cell=row.getCell(i);
			if((cell!=null)&&(cell.getCellType()==HSSFCell.CELL_TYPE_NUMERIC) && (i-CONTRACT_TITLE_CELL_START_AT)<titles.size() && titles.get(i-CONTRACT_TITLE_CELL_START_AT)!=null){
				Contract c=new Contract();
				// Every Contract of a row carries the same date, possibly null.
				c.setCdate(cdate);
				c.setName((String)titles.get(i-CONTRACT_TITLE_CELL_START_AT));
				c.setValue(cell.getNumericCellValue());
				v.add(c);
			}
		}
		
		return v;
	}
	
	
	private Vector getContractTitles(HSSFSheet sheet) throws Exception{
		Vector v=new Vector();
		HSSFRow row=sheet.getRow(CONTRACT_TITLE_ROW);
		// getLastCellNum is -1 for a row without cells, so the loop is skipped and an empty vector
		// results.
		for(int i=CONTRACT_TITLE_CELL_START_AT;i<row.getLastCellNum();i++){
			HSSFCell cell=row.getCell(i);
			if((cell!=null)&&(cell.getCellType()==HSSFCell.CELL_TYPE_STRING)){
				v.add(cell.getStringCellValue());
				
			}
		}
		return v;
	}

}
