package com.fe.util;

import com.fe.Config;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/**
 * Pages of the wiki (setting wiki_url, the wiki's index.php).
 */
public class WikiRFunctionManual {

	/**
	 * @return the HTML of the wiki page's content
	 */
	public String getWikiHTML(String page) throws Exception {
		URL url = new URL(Config.getString("wiki_url") + "?action=render&title=" + URLEncoder.encode(page, "UTF-8"));
		try (InputStream in = url.openStream()) {
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		}
	}
}
