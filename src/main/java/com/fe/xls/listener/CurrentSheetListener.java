package com.fe.xls.listener;

import java.util.Date;
import java.util.Vector;

/**
 * Sheet callbacks where sheetsBegin's first argument is named commodidty, not fileName.
 */
public interface CurrentSheetListener {
	 boolean excecute(Date date,String sheetName,Vector content,int sheetIndex) throws Exception;
	 void sheetsBegin(String commodidty,String[] sheetnames)throws Exception;
	 void sheetsEnd()throws Exception;

}
