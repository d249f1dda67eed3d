package com.fe.xls.listener;

import java.util.TreeMap;

/**
 * Row callback with the date as text and strategies held in a TreeMap.
 */
public interface CurrentStrategyRowListener {
	boolean excecuteContinue(String sheetName,String date, TreeMap strategies ,int rowindex)throws Exception;
}
