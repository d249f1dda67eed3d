/*
 * excecute also receives the sheet's commodity label, possibly null; returning false skips that
 * sheet's data rows.
 */
package com.fe.xls.listener;

import java.util.Vector;

public interface HistoricalStrategySheetListener {
	public boolean excecute(String commodity,String sheetName, Vector strategyTitles,int sheetIndex)throws Exception;
	public void sheetsBegin(String fileName,String[] sheetnames)throws Exception;
	public void sheetsEnd()throws Exception;
}
