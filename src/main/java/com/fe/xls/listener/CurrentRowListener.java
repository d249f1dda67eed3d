package com.fe.xls.listener;

import java.util.Vector;

/**
 * Row callback with the date as text and contracts held in a Vector.
 */
public interface CurrentRowListener {
	boolean excecuteContinue(String sheetName,String date, Vector contracts,int rowindex)throws Exception;
}
