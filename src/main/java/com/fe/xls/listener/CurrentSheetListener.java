package com.fe.xls.listener;

import java.util.Date;
import java.util.Vector;

/**
 * Sheet callbacks where sheetsBegin's first argument is the file name.
 */
public interface CurrentSheetListener {
	 boolean excecute(Date date,String sheetName,Vector content,int sheetIndex) throws Exception;
	 void sheetsBegin(String fileName,String[] sheetnames)throws Exception;
	 void sheetsEnd()throws Exception;

}
