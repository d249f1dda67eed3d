package com.fe.test.rhino;

import java.io.InputStream;
import java.net.URL;

import org.apache.commons.io.IOUtils;

/**
 * Handed to scripts as "MyWebBrowser": fetches a web page for a script.
 */
public class MyWebBrowser {

	public MyWebBrowser() {
	}

	/**
	 * @return the content of the page at url, read as UTF-8
	 */
	public String open(String url) throws Exception {
		InputStream is = new URL(url).openStream();
		try {
			return IOUtils.toString(is, "UTF-8");
		} finally {
			is.close();
		}
	}
}
