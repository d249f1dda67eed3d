/*
 * Appends one time-stamped line per call to a per-day log file in an "emails" subfolder of the
 * configured error log folder. Write failures are printed, not thrown.
 */
package com.fe.email;

import com.fe.Config;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EmailLogs {
	private static String nextLineChar="\r\n";
	
	public static void log (String msg){
		String msgL=(msg == null) ? "" : msg;
		String filename=Config.getString("log_error_folder");
		Date date = new Date();

		// The folder name is joined without a separator, so the configured value must end with
		// one.
		String folder = filename + "emails";
		if (!new File(folder).isDirectory()) new File(folder).mkdirs();
		
		// One file per calendar day; the file name carries day, month and year.
		String dateInFileName=new SimpleDateFormat("dd_MM_yyyy").format(date); 
		filename = folder + File.separator + dateInFileName + ".log";
		File logFile = new File(filename);
		try{
			// Append mode keeps earlier lines from the same day.
			FileWriter fw = new FileWriter(logFile, true);
			String line = new SimpleDateFormat("HH:mm:ss SSS").format(new Date()) + "  " + msgL;
			if (!logFile.exists()) 
				logFile.createNewFile();
			fw.append(line + nextLineChar);
			fw.flush();
			fw.close();
		} catch (Exception e){
			e.printStackTrace();
		}
	}
}
