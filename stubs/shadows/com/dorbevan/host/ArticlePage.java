package com.dorbevan.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Backend stand-in endpoint for the articles the app shows in its web views (mp.weixin.qq.com/s/ID,
 * or /s?__biz=…&mid=…&idx=…&sn=ID, its signature sn as the id): an article listed in weixin/articles.tsv (stubs/resources) is a plain page with its title saying
 * what it is; any other is missing (404).
 */
final class ArticlePage implements Backend.Endpoint {

	private static final String ARTICLES = "weixin/articles.tsv";

	@Override
	public Backend.Answer answer(Backend.Request request) throws IOException {
		String id = request.path.equals("/s") ? request.params.get("sn")
				: request.path.startsWith("/s/") ? request.path.substring("/s/".length()) : null;
		String title = title(id);
		if (title == null) {
			return new Backend.Answer(404, "text/plain; charset=utf-8", "no article " + id);
		}
		return Backend.Answer.html("<html><head><title>" + title + "</title></head><body><p>" + title
				+ ": the article " + id + " of " + request.host + ", served by the backend stand-in.</p></body></html>");
	}

	/** The title of the article with that id, or null when the list has none. */
	private static String title(String id) throws IOException {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				ArticlePage.class.getClassLoader().getResourceAsStream(ARTICLES), StandardCharsets.UTF_8))) {
			String line;
			while ((line = in.readLine()) != null) {
				String[] f = line.split("\t");
				if (!line.startsWith("#") && f.length == 2 && f[0].equals(id)) {
					return f[1];
				}
			}
		}
		return null;
	}
}
