/*
 * Drives SimpleFileUpload without a servlet container, using dynamic proxies for the request and
 * the response. The request gives only a stream over a small CSV body, and the response gives only
 * a writer and records the status. After process(), the test matches the answer for a
 * twenty-character file name. It then reads that file from the configured upload folder, compares
 * its content and deletes it.
 */
package com.fe.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fe.Config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * upload.jsp's call: the posted body is saved in the upload folder under the name it answers.
 */
public class SimpleFileUploadTest {

	@Test
	public void postedBodyIsSavedUnderTheAnsweredName() throws Exception {
		final ByteArrayInputStream body = new ByteArrayInputStream("a,b\n1,2\n".getBytes(StandardCharsets.UTF_8));
		final ServletInputStream in = new ServletInputStream() {
			public int read() { return body.read(); }
			// isFinished turns true once every byte has been read, so a reader that checks it
			// stops at the end of the body.
			public boolean isFinished() { return body.available() == 0; }
			public boolean isReady() { return true; }
			public void setReadListener(ReadListener l) { }
		};
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { HttpServletRequest.class },
				(p, m, a) -> m.getName().equals("getInputStream") ? in : null);
		StringWriter answer = new StringWriter();
		final PrintWriter out = new PrintWriter(answer);
		// A one-element array lets the lambda record the status, since a captured local variable
		// cannot be reassigned.
		final int[] status = new int[1];
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { HttpServletResponse.class }, (p, m, a) -> {
					if (m.getName().equals("getWriter"))
						return out;
					if (m.getName().equals("setStatus"))
						status[0] = (Integer) a[0];
					return null;
				});

		new SimpleFileUpload(request, response).process();

		assertEquals(200, status[0]);
		Matcher m = Pattern.compile("\\{success:true,filename:'(\\w{20})'\\}").matcher(answer.toString());
		assertTrue(answer.toString(), m.matches());
		// The folder setting is joined directly to the name, so it must end with a path separator
		// for this to find the file.
		File saved = new File(Config.getString("upload_folder") + m.group(1));
		assertEquals("a,b\n1,2\n", FileUtils.readFileToString(saved, StandardCharsets.UTF_8));
		saved.delete();
	}
}
