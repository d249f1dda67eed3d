/*
 * Echoes the body of a POST request back to the caller as plain text. init stores the real
 * filesystem path of the temp_files_uploaded directory in a static field shared by all instances,
 * and doPost reads the whole request stream as lines, joins them and prints them to the response
 * writer. When reading fails, the status becomes 500 and the text {success: false} is written
 * instead.
 */
package com.fe.servlet;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

public class FileUploader extends HttpServlet {

	private static final long serialVersionUID = 6748857432950840322L;
	private static final String DESTINATION_DIR_PATH = "temp_files_uploaded";
	private static String realPath;

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		// The trailing slash is added so a file name can be appended directly to this path.
		realPath = getServletContext().getRealPath(DESTINATION_DIR_PATH) + "/";
	}

	@SuppressWarnings("unchecked")
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException{
		PrintWriter out = null;
		Iterator<String> lineIt = null;
		StringBuilder singleString = null;
		InputStream in = null;
		
		try { out = response.getWriter(); } catch (IOException e) { log(FileUploader.class.getName() + "has thrown an exception: " + e.getMessage()); }
		
		request.getHeader("X-File-Name");
		
		try {
			in = request.getInputStream();
			// readLines splits on \n or \r\n and decodes with the platform default charset.
			List<String> lines = IOUtils.readLines(in);
			singleString = new StringBuilder();
			lineIt = lines.iterator();
			while(lineIt.hasNext()){
				// Each line gets a \n ending, so the echo normalises line breaks: a body "a\r\nb"
				// is returned as "a\nb\n".
				singleString.append(lineIt.next() + "\n");
			}
			
			response.setContentType("text/plain");
			response.setStatus(javax.servlet.http.HttpServletResponse.SC_OK);
			out.print(singleString);
		} catch (FileNotFoundException e) {
			response.setStatus(javax.servlet.http.HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			out.print("{success: false}");
			log(FileUploader.class.getName() + "has thrown an exception: " + e.getMessage());
		} catch (IOException e) {
			response.setStatus(javax.servlet.http.HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			out.print("{success: false}");
			log(FileUploader.class.getName() + "has thrown an exception: " + e.getMessage());
		} finally {
			// Closing runs on both success and failure, and a failure to close is ignored.
			try { in.close(); } catch (IOException e) {}
		}
		
		
		// The writer is flushed and closed after either the success or the error output.
		out.flush();
		out.close();
	}
}
