package com.fe.xls.listener;

import java.util.TreeMap;

/**
 * Row callback with the field name as text and contracts held in a TreeMap.
 */
public interface CurrentFundamentalRowListener {
	boolean excecuteContinue(String sheetName,String field, TreeMap contracts ,int rowindex)throws Exception;
}
