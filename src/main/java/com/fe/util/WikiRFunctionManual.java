package com.fe.util;

import com.fe.Config;

import java.net.URLEncoder;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * Reads pages of the wiki (Config wiki_url), e.g. the manual page of an R function.
 */
public class WikiRFunctionManual {

	/**
	 * @param page title of the wiki page
	 * @return the HTML of the page's content, as the wiki renders it
	 * @throws Exception when the wiki does not answer with the page
	 */
	public String getWikiHTML(String page) throws Exception {
		GetMethod get = new GetMethod(Config.getString("wiki_url") + "index.php?action=render&title=" + URLEncoder.encode(page, "UTF-8"));
		try {
			int status = new HttpClient().executeMethod(get);
			if (status != 200)
				throw new Exception("Wiki page " + page + " not read, HTTP status " + status);
			return get.getResponseBodyAsString();
		} finally {
			get.releaseConnection();
		}
	}
}
