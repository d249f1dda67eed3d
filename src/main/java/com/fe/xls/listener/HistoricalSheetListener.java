/*
 * sheetsBegin precedes everything, excecute returning true lets a sheet's rows be read, and
 * sheetsEnd comes last.
 */
package com.fe.xls.listener;

import java.util.Vector;

public interface HistoricalSheetListener {
	public boolean excecute(String sheetName, Vector titles ,int sheetIndex)throws Exception;
	public void sheetsBegin(String fileName ,String[] sheetnames)throws Exception;
	public void sheetsEnd() throws Exception;

}
