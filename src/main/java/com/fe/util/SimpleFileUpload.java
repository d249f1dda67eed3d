/*
 * Saves the raw body of an HTTP request to a new file in the configured upload folder and replies
 * with a small status body. The file gets a random 20-character name, and the reply returns that
 * name. A failure to create or write the file sets status 500.
 */
package com.fe.util;

import com.fe.Config;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

public class SimpleFileUpload {
  private HttpServletRequest request;
  private HttpServletResponse response;
 
  public SimpleFileUpload(HttpServletRequest request, HttpServletResponse response) {
    this.request = request;
    this.response = response;
  }
 
  public void process() throws Exception {

    PrintWriter out = null;
      InputStream is = null;
      try {
          out = response.getWriter();
      } catch (IOException ex) {
      }
      // This header value is replaced below by the random name, so the client's file name is never
      // used on disk.
      String fileName = request.getHeader("X-File-Name");
      System.out.println("getParameters:" + request.getParameter("testname"));
      
      try {
            is = request.getInputStream();

            // generate dummy filename
            fileName = new RandomString(20).nextString();
            // The name is appended straight to the folder string, so the configured folder must
            // end with a path separator. mkdirs() creates any missing parent directories.
            String folder = Config.getString("upload_folder");
            new File(folder).mkdirs();
            FileOutputStream fos = new FileOutputStream(new File(folder + fileName));
            try {
                // Streams the whole request body into the file; the finally block closes the file
                // even when copying fails.
                IOUtils.copy(is, fos);
            } finally {
                fos.close();
            }

            response.setContentType("application/json");
            response.setStatus(HttpServletResponse.SC_OK);
            out.print("{success:true,filename:'" + fileName + "'}");
      } catch (FileNotFoundException fnfe) {
            // FileNotFoundException is a subclass of IOException, so it has to be caught first;
            // both cases give the same reply.
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
          out.print("{success: false}");
      } catch (IOException ioe) {
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
          out.print("{success: false}");
      } finally {
      try {
          is.close();
      } catch (IOException ioe) {
      }
    }

    // Runs after the status and body are set, whether the upload succeeded or failed.
    out.flush();
    out.close();
  }
}
