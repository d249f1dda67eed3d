package com.fe.email;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;

/**
 * Fills an HTML mail template: each [[key]] becomes the value of key in the map (missing or null
 * gives ""). The subject is the text of the template's &lt;title&gt;.
 */
public class TemplateParser {
	private String template = null;
	private Map data = null;
	private String message = null;

	public TemplateParser(String template, Map data) {
		this.template = template;
		this.data = data;
	}

	/**
	 * @return the template with its placeholders filled
	 */
	public String parseTemplate() {
		StringBuffer filled = new StringBuffer();
		Matcher m = Pattern.compile("\\[\\[(.*?)\\]\\]", Pattern.DOTALL).matcher(template);
		while (m.find()) {
			Object value = data == null ? null : data.get(m.group(1));
			m.appendReplacement(filled, Matcher.quoteReplacement(value == null ? "" : value.toString()));
		}
		m.appendTail(filled);
		message = filled.toString();
		return message;
	}

	/**
	 * @return the title of the filled template, "" when it has none
	 */
	public String getSubject() {
		return Jsoup.parse(message == null ? parseTemplate() : message).title();
	}
}
