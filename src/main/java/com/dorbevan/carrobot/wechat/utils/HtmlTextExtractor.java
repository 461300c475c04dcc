/*
 * Converts HTML to plain text: Jsoup parses the markup and gathers its text, then any HTML4
 * entities still present are unescaped.
 */
package com.dorbevan.carrobot.wechat.utils;

import org.apache.commons.lang3.StringEscapeUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class HtmlTextExtractor {

	public static String toPlainText(String htmlText) {
		Document doc = Jsoup.parse(htmlText);
		return StringEscapeUtils.unescapeHtml4(doc.text());
	}
	
}
