/*
 * Reads an .xls workbook sheet by sheet and passes each sheet's date, contract titles and data
 * rows to two listener callbacks. processFile opens the file and reports every sheet name through
 * sheetsBegin, then, for each sheet that has a row 0, parses a dd/MM/yy string from cell A1 and
 * collects the string titles found in row 0 from column 2 on. When the sheet listener's excecute
 * returns true, each row from index 2 becomes a list of Contracts, one per numeric cell under a
 * title, and is passed with its column-0 text to the row listener. sheetsEnd runs after the last
 * sheet.
 */
package com.fe.xls;

import com.fe.data.Contract;
import com.fe.xls.listener.CurrentRowListener;
import com.fe.xls.listener.CurrentSheetListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class XLSCurrentDataReader {
	private File file;
	private int sheetscount=0;
	
	/**
	 * Zero-based POI indexes. The date and the titles share row 0, so the null check on the date
	 * row also guarantees that getContractTitles finds its row.
	 */
	private static int CONTRACT_TITLE_ROW=0;
	private static int CONTRACT_TITLE_CELL_START_AT=2;
	private static int CONTRACT_FIELD_CELL=0;
	private static int DATA_ROW_START_AT=2;
	private static int CURRENT_DATE_ROW=0;
	private static int CURRENT_DATE_COL=0;
	
	
	public XLSCurrentDataReader(File file){
		this.file=file;
	}
	
	public void processFile(CurrentSheetListener currentSheetListener,CurrentRowListener currentRowListener) throws Exception{
		InputStream in=new FileInputStream(file);
		HSSFWorkbook workbook=new HSSFWorkbook(in);
		sheetscount=workbook.getNumberOfSheets();
		String[] sheetname=new String[workbook.getNumberOfSheets()];
		for(int i=0;i<workbook.getNumberOfSheets();i++){
			sheetname[i]=workbook.getSheetName(i);
		}
		currentSheetListener.sheetsBegin(file.getPath(), sheetname);
		for(int i=0;i<workbook.getNumberOfSheets();i++){
			HSSFSheet sheet=workbook.getSheetAt(i);
			// A sheet with no row 0 is skipped without calling the sheet listener.
			if(sheet.getRow(CURRENT_DATE_ROW)==null) continue;
			
			// The date is null when A1 is empty or not text; malformed text throws ParseException
			// out of processFile.
			Date cdate=getCurrentDate(sheet);
			
			Vector ctitles=getContractTitles(sheet);
			boolean continuesheet=currentSheetListener.excecute(cdate,workbook.getSheetName(i),ctitles,i);
			if(continuesheet){
				// Row 1 is never read, because data begins at index 2.
				for(int r=DATA_ROW_START_AT;r<=sheet.getLastRowNum();r++){
					HSSFRow row=sheet.getRow(r);
					if(row==null) continue;
					HSSFCell cell=row.getCell(CONTRACT_FIELD_CELL);
					String fieldname=null;
					if(cell!=null){
						// getStringCellValue throws on a numeric cell, which leaves fieldname
						// null.
						try{
							fieldname=cell.getStringCellValue();
						}catch (Exception e) {
						}
					}
					Vector contracts=getContracts(row,ctitles,cdate);
					
					boolean continuerow=currentRowListener.excecuteContinue(workbook.getSheetName(i), fieldname, contracts, r);
					if(!continuerow){
						// stop reading the rest of this sheet
						r=sheet.getLastRowNum()+1;  
					}
				}
			
			}
		}
		currentSheetListener.sheetsEnd();	
		
		in.close();
	}

	
	
	private Vector getContracts(HSSFRow row,Vector titles,Date cdate){
		Vector v=new Vector();
		// Caps the scan at one column per title. With 3 titles and getLastCellNum 10, last is
		// min(10, 5) = 5, so columns 2 to 4 are read; with getLastCellNum 4, only columns 2 and 3
		// are read.
		int last=(row.getLastCellNum()>(CONTRACT_TITLE_CELL_START_AT+titles.size()))?CONTRACT_TITLE_CELL_START_AT+titles.size():row.getLastCellNum();
		for(int i=CONTRACT_TITLE_CELL_START_AT;i<last;i++){
			HSSFCell cell=row.getCell(i);
			// Column i pairs with title i-2 by its position in the vector; cells that are blank or
			// text yield no Contract.
			if((cell!=null)&&(cell.getCellType()==HSSFCell.CELL_TYPE_NUMERIC) && (i-CONTRACT_TITLE_CELL_START_AT)<titles.size() && titles.get(i-CONTRACT_TITLE_CELL_START_AT)!=null){
				Contract c=new Contract();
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
		// Only string cells become titles, and skipped cells leave no placeholder in the vector.
		for(int i=CONTRACT_TITLE_CELL_START_AT;i<row.getLastCellNum();i++){
			HSSFCell cell=row.getCell(i);
			if((cell!=null)&&(cell.getCellType()==HSSFCell.CELL_TYPE_STRING)){
				v.add(cell.getStringCellValue());
				
			}
		}
		return v;
	}
	
	private Date getCurrentDate(HSSFSheet sheet) throws Exception{
		// The two-digit year pattern accepts text such as "05/03/24" as day 5, month 3.
		SimpleDateFormat df=new SimpleDateFormat("dd/MM/yy");
		Date date=null;
		HSSFCell cell=sheet.getRow(CURRENT_DATE_ROW).getCell(CURRENT_DATE_COL);
		if((cell!=null)&&(cell.getCellType()==HSSFCell.CELL_TYPE_STRING)){
			String s=cell.getStringCellValue();
			date=df.parse(s);
			
		}
		return date;
	}

}
