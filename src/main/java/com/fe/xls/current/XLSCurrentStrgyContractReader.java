/*
 * Reads a binary Excel workbook through Apache POI for sheets whose row 0 holds the sheet date in
 * column 0 and commodity names from column 2, and whose row 1 holds contract titles from column 2.
 * processFile announces every sheet name and skips sheets missing either header row. It stops at
 * the first sheet whose two header lists differ in length. Once the sheet listener accepts a
 * sheet, each data row from row 3 goes to the row listener as a field name plus Strategy objects
 * keyed by commodity name. Text cells become contracts as well as numbers.
 */
package com.fe.xls.current;

import com.fe.data.Strategy;
import com.fe.xls.listener.CurrentSheetListener;
import com.fe.xls.listener.CurrentStrategyRowListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class XLSCurrentStrgyContractReader {
 private File file;
 private int sheetscount = 0;
 private static int CONTRACT_TITLE_ROW =1;
 private static int COMMODITYNAME_ROW =0;
 private static int CONTRACT_TITLE_CELL_START_AT =2;
 private static int COMMODITYNAME_CELL_START_AT =2;
 private static int CONTRACT_FIELD_CELL =0;
 private static int DATA_ROW_START_AT =3;
 private static int CURRENT_DATE_ROW = 0;
 private static int CURRENT_DATE_COL = 0;
 private Logger log = Logger.getLogger(XLSCurrentStrgyContractReader.class);
 public XLSCurrentStrgyContractReader(File file)
 {
  this.file =file;
 }
 public void processFile(CurrentSheetListener listener, CurrentStrategyRowListener rowlistener) throws Exception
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
   boolean isMisMatch=false;
   HSSFSheet sheet = workbook.getSheetAt(s);
   // Both header rows must exist, because getContractTitles and getCommodityNames call
   // getLastCellNum on them without checking, and getCurrentDate reads row 0.
   if(sheet.getRow(COMMODITYNAME_ROW)==null || sheet.getRow(CONTRACT_TITLE_ROW)==null)
    continue;
   // The commodity scan starts at column 2, so this date cell in row 0, column 0 never enters the
   // commodity list.
   cdate=getCurrentDate(sheet);
   Vector contracttitle=getContractTitles(sheet);
   Vector commoditytitle=getCommodityNames(sheet);
   log.debug("currrent :"+cdate);
   // title and commodity rows out of step: stop processing further sheets
   if(contracttitle.size()!=commoditytitle.size())
   {
    // Setting s to the sheet count ends the outer loop. isMisMatch is tested first on the next
    // line, so getSheetName is never called with this out-of-range index. Sheets already handled
    // stay reported, and sheetsEnd still runs.
    s=workbook.getNumberOfSheets();
    isMisMatch=true;
   }
   if(!isMisMatch && listener.excecute(cdate,workbook.getSheetName(s), contracttitle,s))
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
    		   // field null then, and the row is still passed on.
    		   try
    		   {
    			   field=cell.getStringCellValue();
    		   }
    		   catch(Exception err)
    		   {
    		   }
    	   }
        TreeMap<String, Strategy> contracts;
	      
	      // Each Strategy in this map carries the sheet date read above.
	      contracts=getContracts(row,contracttitle,commoditytitle,cdate);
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
  * colLimit takes the smaller of getLastCellNum and 2 plus the title count, so with 4 titles and
  * getLastCellNum 12 only columns 2 to 5 are read. Position k of both header lists applies to
  * column 2+k. Each entry is keyed by commodity name, so a repeated name keeps only the rightmost
  * column, and iteration follows commodity-name order.
  */
 private TreeMap<String,Strategy> getContracts(HSSFRow row, Vector ctitle, Vector cname,Date cdate)
 {
  TreeMap<String,Strategy> contracts = new TreeMap<String,Strategy>();
  Strategy contract;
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
      contract = new Strategy();
      contract.setCdate(cdate);
      contract.setName((String)ctitle.get(j-CONTRACT_TITLE_CELL_START_AT));
      contract.setValue(cell.getNumericCellValue());
      contracts.put((String)cname.get(j-CONTRACT_TITLE_CELL_START_AT),contract);
     }
     
    }
    // A cell has one type, so at most one of the two branches runs per column. Text cells pass
    // their string through setSvalue, and setValue is never called for them.
    if(cell.getCellType()==HSSFCell.CELL_TYPE_STRING)
    {
     if((cell.getStringCellValue()!=null) && ((j-CONTRACT_TITLE_CELL_START_AT)<ctitle.size() && ctitle.get(j-CONTRACT_TITLE_CELL_START_AT)!=null))
     {
      contract = new Strategy();
      contract.setCdate(cdate);
      contract.setName((String)ctitle.get(j-CONTRACT_TITLE_CELL_START_AT));
      contract.setSvalue(cell.getStringCellValue());
      contracts.put((String)cname.get(j-CONTRACT_TITLE_CELL_START_AT),contract);
     }
     
    }
   }
  }
  
  return contracts;
 }
 /**
  * Non-text header cells are dropped without a placeholder, so a gap shifts later titles one
  * column left in getContracts.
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
  * Row 0 is scanned from column 2, leaving out the date cell in column 0.
  */
 private Vector getCommodityNames(HSSFSheet sheet) throws Exception
 {
  Vector titles = new Vector();
  HSSFCell cell;
  HSSFRow row = sheet.getRow(COMMODITYNAME_ROW);
  for (int j=COMMODITYNAME_CELL_START_AT; j< row.getLastCellNum();j++)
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
  * spreadsheet date, and any other cell or a missing one gives null. processFile has already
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
    log.debug("raw date1:"+raw);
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
