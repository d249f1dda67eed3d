/*
 * Serves the EditArea R syntax definition, r.js, with the [[myfunctions]] placeholder replaced by
 * the names of all stored R functions. doGet reads the file from the web application's directory,
 * collects the names from RFunctionDB, builds a quoted, comma-separated list and passes it to
 * replacePlaceHolders before writing the result as JavaScript.
 */
package com.fe.servlet;

import com.fe.client.RFunctionMgmt;
import com.fe.db.RFunctionDB;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the EditArea R syntax file with the stored R function names filled in.
 */
public class RSyntaxServlet extends HttpServlet {

	/**
	 * Reads r.js, replaces the [[myfunctions]] placeholder with the quoted function names and writes the result.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		String servletContextPath = request.getSession().getServletContext().getRealPath("");			
		String rsyntaxFilePath = servletContextPath + File.separator + "editarea_0_8_2" + File.separator + "reg_syntax" + File.separator + "r.js";
		response.setContentType("application/javascript");

		BufferedReader br = new BufferedReader(new FileReader(rsyntaxFilePath));					
		String line;
		String rsyntax = "";

		while ((line = br.readLine()) != null) {
			// Lines are rejoined with \r\n whatever line endings the file uses.
			rsyntax += line + "\r\n";
		}
		
		RFunctionDB rfunctionDB = RFunctionDB.getRFunctionDB();
		String allFunctionNamesStr = "";
		try {
			@SuppressWarnings("unused")
			RFunctionMgmt rfunctionMgmt = new RFunctionMgmt(request);
			rfunctionDB.connectDB(RFunctionMgmt.getDBName());
			List<String> allFunctionNames = rfunctionDB.listAllRFunctionNames();
			for (String fnName: allFunctionNames) {
				String fnNameQuoted = "'" + fnName + "'";
				// Names are joined with commas and no trailing comma: names a and b give 'a','b',
				// and an empty list gives an empty string.
				allFunctionNamesStr += allFunctionNamesStr.equals("") ? fnNameQuoted : "," + fnNameQuoted;
			}
		} catch (Exception e) {
			// Any database error is only printed, and the names collected so far, possibly none,
			// are still substituted.
			e.printStackTrace();			
		} finally {
			// closeDB is attempted on every path, and its own failures are ignored.
			try { rfunctionDB.closeDB(); } catch (Exception dbe) {};
		}
		
		String rsyntaxProcessed = replacePlaceHolders(rsyntax, "myfunctions", allFunctionNamesStr); // string with all defined functions
				
		br.close();

		OutputStream outStream = response.getOutputStream();
		// getBytes encodes the text with the platform default charset.
		outStream.write(rsyntaxProcessed.getBytes());
		outStream.flush();
	}

	private String replacePlaceHolders(String str, String placeHolder,
			String replaceWith) {
		// Matches a [[name]] token whose name has only letters and dots, capturing the name.
		Pattern pattern = Pattern.compile("\\[\\[([a-zA-Z.]+)\\]\\]");
		Matcher matcher = pattern.matcher(str);
		StringBuffer buffer = new StringBuffer();
		while (matcher.find()) {
			String group = matcher.group(1);
			if (group.equals(placeHolder)) {
				// quoteReplacement makes $ and \ in the names literal. A null replacement becomes
				// an empty string.
				matcher.appendReplacement(buffer, Matcher
						.quoteReplacement(replaceWith == null ? "" : replaceWith));
			}
		}
		// Tokens with another name are not replaced. They are copied unchanged, either by the next
		// appendReplacement or by appendTail.
		matcher.appendTail(buffer);
		return buffer.toString();
	}
}
