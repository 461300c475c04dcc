package com.dorbevan.host;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Stand-in for the Turing chat API (POST www.tuling123.com/openapi/api, TuringChat): the JSON body's
 * key, info (the question) and loc (the city) give {"code":100000,"text":...}. The text is the
 * weather of the loc city (or of a city the question names) for today and the next days in the
 * API's form "北京:12/15 周二,0-6° 多云;..." when the question is about the weather, the time or the
 * date for those questions, else the answer of the first matching row of chat/answers.tsv, else a
 * reply that repeats the question. No key: code 40001; no info: 40002; a body that is not JSON:
 * 40007.
 */
final class TuringEndpoint implements Backend.Endpoint {

	private static final String[] WEEK = {"一", "二", "三", "四", "五", "六", "日"};
	private static List<String[]> answers;

	@Override
	public Backend.Answer answer(Backend.Request request) throws IOException {
		JSONObject in;
		try {
			in = new JSONObject(request.body);
		} catch (JSONException e) {
			return reply(40007, "亲爱的，当前请求数据格式有误");
		}
		if (in.optString("key").isEmpty()) {
			return reply(40001, "亲爱的，key不对哦");
		}
		String info = in.optString("info").trim();
		if (info.isEmpty()) {
			return reply(40002, "请求内容info为空");
		}
		return reply(100000, text(info, in.optString("loc")));
	}

	private static String text(String info, String loc) throws IOException {
		LocalDateTime now = LocalDateTime.now();
		if (info.contains("天气") || info.contains("下雨") || info.contains("下雪") || info.contains("气温")) {
			String city = WeatherEndpoint.cityName(loc == null ? "" : loc);
			for (String named : WeatherEndpoint.cities()) {
				if (info.contains(named)) {
					city = named;
				}
			}
			if (WeatherEndpoint.weatherOf(city, now.toLocalDate()) == null) {
				return city.isEmpty() ? "你在哪个城市呢？告诉我城市，我再帮你查天气。" : "暂时查不到" + city + "的天气。";
			}
			StringBuilder text = new StringBuilder(city).append(':');
			for (int i = 0; i < 3; i++) {
				LocalDate day = now.toLocalDate().plusDays(i);
				String[] w = WeatherEndpoint.weatherOf(city, day);
				text.append(i == 0 ? "" : ";").append(day.getMonthValue()).append('/').append(day.getDayOfMonth())
						.append(" 周").append(WEEK[day.getDayOfWeek().getValue() - 1]).append(',').append(w[0]).append("° ")
						.append(WeatherEndpoint.words(w[1]));
				if (!w[2].equals(w[1])) {
					text.append("转").append(WeatherEndpoint.words(w[2]));
				}
			}
			return text.toString();
		}
		if (info.matches(".*(几点|时间|几时).*")) {
			return String.format("现在是%d点%02d分。", now.getHour(), now.getMinute());
		}
		if (info.matches(".*(几号|日期|星期几|礼拜几|周几|哪天).*")) {
			return String.format("今天是%d年%d月%d日，星期%s。", now.getYear(), now.getMonthValue(), now.getDayOfMonth(),
					WEEK[now.getDayOfWeek().getValue() - 1]);
		}
		for (String[] row : answers()) {
			if (Pattern.compile(row[0]).matcher(info).find()) {
				return row[1];
			}
		}
		return "“" + info + "”这个我还不太懂，换个说法试试？";
	}

	private static Backend.Answer reply(int code, String text) {
		JSONObject out = new JSONObject();
		try {
			out.put("code", code);
			out.put("text", text);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return Backend.Answer.json(out.toString());
	}

	/** The rows of chat/answers.tsv: {pattern, answer}. */
	private static synchronized List<String[]> answers() throws IOException {
		if (answers == null) {
			List<String[]> rows = new ArrayList<String[]>();
			for (String line : lines("chat/answers.tsv")) {
				rows.add(line.split("\t"));
			}
			answers = rows;
		}
		return answers;
	}

	private static List<String> lines(String name) throws IOException {
		InputStream in = TuringEndpoint.class.getClassLoader().getResourceAsStream(name);
		if (in == null) {
			throw new IOException("no " + name + " on the class path");
		}
		List<String> lines = new ArrayList<String>();
		BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		try {
			String line;
			while ((line = r.readLine()) != null) {
				if (!line.startsWith("#") && !line.trim().isEmpty()) {
					lines.add(line);
				}
			}
		} finally {
			r.close();
		}
		return lines;
	}
}
