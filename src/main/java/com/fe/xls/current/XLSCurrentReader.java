/*
 * Reads a binary Excel workbook through Apache POI and reports it to two listeners. The sheet
 * listener receives every sheet name, then each sheet's date and contract titles. The row listener
 * receives each data row as a field name plus a list of contracts, and can stop a sheet early by
 * returning false. In this layout the date and the titles share row 0, with the date in column 0
 * and the titles from column 2; data begins at row 2, so row 1 is never read.
 */
package com.fe.xls.current;

import com.fe.data.Contract;
import com.fe.data.Strategy;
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

public class XLSCurrentReader {
 private File file;
 private int sheetscount = 0;
 private static int CONTRACT_TITLE_ROW =0;
 private static int CONTRACT_TITLE_CELL_START_AT =2;
 /**
  * Column 0 of each data row holds the field name passed to the row listener.
  */
 private static int CONTRACT_FIELD_CELL =0;
 private static int DATA_ROW_START_AT =2;
 private static int CURRENT_DATE_ROW = 0;
 private static int CURRENT_DATE_COL = 0;
 public XLSCurrentReader(File file)
 {
  this.file =file;
 }
 public void processFile(CurrentSheetListener listener, CurrentRowListener rowlistener) throws Exception
 {
  InputStream input = new FileInputStream(file);
  HSSFWorkbook workbook = new HSSFWorkbook(input);
  
  sheetscount = workbook.getNumberOfSheets();
  String sheetnames[] = new String[workbook.getNumberOfSheets()];
  for(int i=0; i<sheetnames.length; i++)
  {
   sheetnames[i]=workbook.getSheetName(i);
  }
  
  Date cdate;
  HSSFRow row;
  HSSFCell cell;
  listener.sheetsBegin(file.getName(), sheetnames);
  for (int s=0;s<workbook.getNumberOfSheets();s++)
  {
   HSSFSheet sheet = workbook.getSheetAt(s);
   // Skipping here matters because getCurrentDate and getContractTitles both dereference row 0
   // without a null check.
   if(sheet.getRow(CURRENT_DATE_ROW)==null)
    continue;
   // There is one date per sheet, and every contract built from this sheet carries it.
   cdate=getCurrentDate(sheet);
   Vector contracttitle=getContractTitles(sheet);
   
   if(listener.excecute(cdate,workbook.getSheetName(s), contracttitle,s))
   {
	   
	   for(int i=DATA_ROW_START_AT; i<= sheet.getLastRowNum();i++)
       {
    	   row = sheet.getRow(i);
    	   if(row==null)
    		   continue;
    	   String field;
    	   cell = row.getCell(CONTRACT_FIELD_CELL);
    	   field =null;
    	   if(cell!=null)
    	   {
    		   // getStringCellValue throws for cell types such as numbers. The empty catch leaves
    		   // field null in that case, and the row is still passed on.
    		   try
    		   {
    			   field=cell.getStringCellValue();
    		   }
    		   catch(Exception err)
    		   {
    		   }
    	   }
        Vector contracts;
	      
	      // The list is empty when no column in range holds a number.
	      contracts=getContracts(row,contracttitle,cdate);
	      if(!rowlistener.excecuteContinue(workbook.getSheetName(s),field,contracts, i))
	   	   {
	   	    //exit current sheetrow
	   	    i=sheet.getLastRowNum()+1;
	   	   }
       }
   }
    
  }
  listener.sheetsEnd();
  input.close();
 }
 /**
  * Returns contracts in column order, one Strategy per numeric cell from column 2 up to the
  * smaller of getLastCellNum and 2 plus the title count. Title position k names column 2+k, so a
  * blank header cell shifts later titles left. Non-numeric cells are dropped, so the list can be
  * shorter than the titles.
  */
 private Vector getContracts(HSSFRow row, Vector ctitle, Date cdate)
 {
  Vector contracts = new Vector();
  Contract contract;
  HSSFCell cell;
  int colLimit;
  if(row.getLastCellNum()>CONTRACT_TITLE_CELL_START_AT+ctitle.size())
  	colLimit=CONTRACT_TITLE_CELL_START_AT+ctitle.size();
  else
   colLimit=row.getLastCellNum();
  for (int j=CONTRACT_TITLE_CELL_START_AT; j< colLimit; j++)
  {
   cell = row.getCell(j);
   if(cell!=null)
   {
    if(cell.getCellType()==HSSFCell.CELL_TYPE_NUMERIC)
    {
     if((j-CONTRACT_TITLE_CELL_START_AT)<ctitle.size() && ctitle.get(j-CONTRACT_TITLE_CELL_START_AT)!=null)
     {
      // Strategy rows, so that model tables (SVal calls) take them as well as the numeric ones
      contract = new Strategy();
      contract.setCdate(cdate);
      contract.setName((String)ctitle.get(j-CONTRACT_TITLE_CELL_START_AT));
      contract.setValue(cell.getNumericCellValue());
      contracts.add(contract);
     }
     
    }
   }
  }
  return contracts;
 }
 /**
  * Row 0 is scanned from column 2 so that the date in column 0 stays out of the titles.
  */
 private Vector getContractTitles(HSSFSheet sheet) throws Exception
 {
  Vector titles = new Vector();
  HSSFCell cell;
  HSSFRow row = sheet.getRow(CONTRACT_TITLE_ROW);
  for (int j=CONTRACT_TITLE_CELL_START_AT; j< row.getLastCellNum();j++)
  {
   cell = row.getCell(j);
   if(cell!=null)
   {
    if(cell.getCellType()==HSSFCell.CELL_TYPE_STRING)
    {
     titles.add(cell.getStringCellValue());
    }
   }
  }
  return titles;
 }
 
 
 
 
 /**
  * Text is parsed as dd/MM/yy, and a ParseException ends processFile. A numeric cell is read as a
  * spreadsheet date, and any other cell or a missing one gives null. The caller has already
  * checked that row 0 exists.
  */
 private Date getCurrentDate(HSSFSheet sheet) throws Exception
 {
  
  Date currentDate=null;
  String raw;
  HSSFCell cell = sheet.getRow(CURRENT_DATE_ROW).getCell(CURRENT_DATE_COL);
  if(cell!=null)
  {
   if(cell.getCellType()==HSSFCell.CELL_TYPE_STRING)
   {
    raw=cell.getStringCellValue();
    // With the yy pattern, SimpleDateFormat places a two-digit year within 80 years before and 20
    // years after the time of parsing.
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy");
    currentDate = dateFormat.parse(raw);
   }
   else if (cell.getCellType()==HSSFCell.CELL_TYPE_NUMERIC)
   {
    currentDate = cell.getDateCellValue();
   }
  }
  return currentDate;
 }
}
