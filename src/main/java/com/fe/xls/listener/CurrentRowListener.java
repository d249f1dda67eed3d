package com.fe.xls.listener;

import java.util.Vector;

/**
 * Row callback with the field name as text and contracts held in a Vector.
 */
public interface CurrentRowListener {
	boolean excecuteContinue(String sheetName,String field, Vector contracts,int rowindex)throws Exception;
}
