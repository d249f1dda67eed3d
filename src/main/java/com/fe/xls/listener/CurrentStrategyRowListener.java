package com.fe.xls.listener;

import java.util.TreeMap;

/**
 * Row callback with the field name as text and strategies held in a TreeMap.
 */
public interface CurrentStrategyRowListener {
	boolean excecuteContinue(String sheetName,String field, TreeMap strategies ,int rowindex)throws Exception;
}
