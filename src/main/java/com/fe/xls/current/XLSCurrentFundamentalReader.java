/*
 * Reads a binary Excel workbook through Apache POI and reports its numbers to two listeners, one
 * per sheet and one per data row. processFile first announces every sheet name. A sheet whose
 * top-left cell holds text is then handled as follows: its commodity names (row 0) and contract
 * titles (row 1) are read, and the sheet listener decides whether to go on. If it does, each data
 * row from row 3 becomes a map of contracts keyed by commodity name and goes to the row listener,
 * which can stop the sheet early. Each row carries its own date in column 0, so the sheet listener
 * gets a null date.
 */
package com.fe.xls.current;

import com.fe.data.Contract;
import com.fe.data.Strategy;
import com.fe.xls.listener.CurrentFundamentalRowListener;
import com.fe.xls.listener.CurrentSheetListener;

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

public class XLSCurrentFundamentalReader {
 private File file;
 private int sheetscount = 0;
 /**
  * Layout, zero-based: row 0 holds the field name in column 0 and commodity names from column 2,
  * row 1 holds contract titles from column 2, and data rows start at row 3 with their date in
  * column 0.
  */
 private static int CONTRACT_TITLE_ROW =1;
 private static int COMMODITYNAME_ROW =0;
 private static int CONTRACT_TITLE_CELL_START_AT =2;
 private static int COMMODITYNAME_CELL_START_AT =2;
 private static int CONTRACT_DATE_CELL =0;
 
 private static int DATA_ROW_START_AT =3;
 private static int CURRENT_FIELD_ROW = 0;
 private static int CURRENT_FIELD_COL = 0;
 private Logger log = Logger.getLogger(XLSCurrentFundamentalReader.class);
 public XLSCurrentFundamentalReader(File file)
 {
  this.file =file;
 }
 public void processFile(CurrentSheetListener listener, CurrentFundamentalRowListener rowlistener) throws Exception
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
  // All names are announced before any sheet is read, including sheets that are skipped later.
  listener.sheetsBegin(file.getName(), sheetnames);
  for (int s=0;s<workbook.getNumberOfSheets();s++)
  {
   boolean isMisMatch=false;
   HSSFSheet sheet = workbook.getSheetAt(s);
   // A missing or non-text cell at row 0, column 0 gives null, and the whole sheet is then skipped
   // without any listener call.
   String currentField=getCurrentField(sheet);
   if(currentField!=null)
   {
   // Both lists hold only text cells, with no placeholder for gaps. getContracts applies position
   // k of each list to column 2+k, so a blank or non-text header cell shifts every later title one
   // column left.
   Vector contracttitle=getContractTitles(sheet);
   Vector commoditytitle=getCommodityNames(sheet);
   log.debug("currrent :"+currentField);
   // title and commodity rows out of step: stop processing further sheets
   if(contracttitle.size()!=commoditytitle.size())
   {
    // Setting s to the sheet count ends the outer loop after this pass. isMisMatch is tested first
    // on the next line, so getSheetName is never called with this out-of-range index. Sheets
    // already handled stay reported, and sheetsEnd still runs.
    s=workbook.getNumberOfSheets();
    isMisMatch=true;
   }
   // A false return from the sheet listener skips this sheet's rows but not later sheets.
   if(!isMisMatch && listener.excecute(null,workbook.getSheetName(s), contracttitle,s))
   {
	   // Rows 0 and 1 are headers and row 2 is never read; the test uses <= because getLastRowNum
	   // is an index, not a count.
	   for(int i=DATA_ROW_START_AT; i<= sheet.getLastRowNum();i++)
       {
    	   row = sheet.getRow(i);
    	   if(row==null)
    		   continue;
        
        TreeMap<String, Contract> contracts;
	      // Every contract in the row gets this date, which is null when the date cell is missing
	      // or neither text nor numeric.
	      cdate=getCurrentDate(row.getCell(CONTRACT_DATE_CELL));
	      contracts=getContracts(row,contracttitle,commoditytitle,cdate);
	      if(!rowlistener.excecuteContinue(workbook.getSheetName(s),currentField,contracts, i))
	   	   {
	   	    //exit current sheetrow
	   	    i=sheet.getLastRowNum()+1;
	   	   }
       }
   }
   }
  }
  listener.sheetsEnd();
  input.close();
 }
 /**
  * colLimit takes the smaller of getLastCellNum and the header width, so with 3 titles and
  * getLastCellNum 10 only columns 2, 3 and 4 are read. Only numeric cells become contracts, each
  * keyed by the commodity name at the same list position. A repeated commodity name therefore
  * keeps only the rightmost column, and the map iterates in commodity-name order.
  */
 private TreeMap<String,Contract> getContracts(HSSFRow row, Vector ctitle, Vector cname,Date cdate)
 {
  TreeMap<String,Contract> contracts = new TreeMap<String,Contract>();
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
      // Strategy rows: the fundamental tables are written with the SVal calls
      contract = new Strategy();
      contract.setCdate(cdate);
      contract.setName((String)ctitle.get(j-CONTRACT_TITLE_CELL_START_AT));
      contract.setValue(cell.getNumericCellValue());
      contracts.put((String)cname.get(j-CONTRACT_TITLE_CELL_START_AT),contract);
     }
     
    }
   }
  }
  return contracts;
 }
 /**
  * Row 1 must exist, since getLastCellNum is called on it directly; processFile only ensures that
  * row 0 exists.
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
  * Scanning from column 2 keeps the field name in column 0 of the same row out of this list.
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
 
 
 private String getCurrentField(HSSFSheet sheet) throws Exception
 {
  String current = null;
  HSSFCell cell;
  HSSFRow row = sheet.getRow(CURRENT_FIELD_ROW);
  if(row!=null)
  {
   cell = row.getCell(CURRENT_FIELD_COL);
   if(cell!=null)
   {
    if(cell.getCellType()==HSSFCell.CELL_TYPE_STRING)
    {
     current=cell.getStringCellValue();
    }
   }
  }
  return current;
 }
 
 /**
  * Text must be day/month/two-digit year, or a ParseException ends processFile. Numeric cells are
  * read as spreadsheet dates, and a missing cell or any other cell type gives null.
  */
 private Date getCurrentDate(HSSFCell cell) throws Exception
 {
  
  Date currentDate=null;
  String raw;
  
   if(cell==null)
    return null;
   if(cell.getCellType()==HSSFCell.CELL_TYPE_STRING)
   {
    raw=cell.getStringCellValue();
    log.debug("raw date1:"+raw);
    // With the yy pattern, SimpleDateFormat places a two-digit year within 80 years before and 20
    // years after the time of parsing. Its default lenient mode rolls an out-of-range day or month
    // forward instead of failing.
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy");
    currentDate = dateFormat.parse(raw);
   }
   else if (cell.getCellType()==HSSFCell.CELL_TYPE_NUMERIC)
   {
    currentDate = cell.getDateCellValue();
   }
  
  return currentDate;
 }
}
