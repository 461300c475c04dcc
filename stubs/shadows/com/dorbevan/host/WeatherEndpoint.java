package com.dorbevan.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the weather service's endpoints on www.service.example (WeatherRequester):
 * ccs/weather/v1/get?city=&date=yyyyMMddHHmm answers the city's weather on the day asked from
 * weather/weather.tsv ({"status":"2000","data":[{temperature, weather, nightWeather}]}, the day's highest
 * temperature by day and its lowest at night);
 * ccs/traffic/v1/vehicle_limit?city= answers the last plate digits the city's rule
 * (weather/limits.tsv) keeps off the road on the day asked, today unless a date is given: none on
 * weekends ("2000" with an empty list), "2012" for a city with no rule. A city the tables do not
 * know answers status "4004".
 */
final class WeatherEndpoint implements Backend.Endpoint {

	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");

	/** city -> weekday (1..7) -> {"low-high", day code, night code} */
	private static Map<String, Map<Integer, String[]>> weather;
	/** city -> weekday (1..5) -> digits */
	private static Map<String, Map<Integer, String>> limits;

	private final boolean limit;

	WeatherEndpoint(boolean limit) {
		this.limit = limit;
	}

	@Override
	public Backend.Answer answer(Backend.Request request) throws IOException {
		String city = cityName(request.param("city", ""));
		String date = request.param("date", "");
		LocalDate day = date.length() >= 8 ? LocalDate.parse(date.substring(0, 8), DAY) : LocalDate.now();
		if (!weather().containsKey(city)) {
			return Backend.Answer.json("{\"status\":\"4004\",\"message\":\"unknown city\"}");
		}
		if (!limit) {
			// the day's highest temperature from 6:00 to 18:59, the lowest at night
			int hour = date.length() >= 10 ? Integer.parseInt(date.substring(8, 10)) : java.time.LocalTime.now().getHour();
			String[] w = weatherOf(city, day);
			String[] range = w[0].split("-");
			return Backend.Answer.json("{\"status\":\"2000\",\"data\":[{\"city\":\"" + city + "\",\"date\":\"" + day.format(DAY)
					+ "\",\"temperature\":\"" + (hour >= 6 && hour <= 18 ? range[1] : range[0]) + "\",\"weather\":\"" + w[1]
					+ "\",\"nightWeather\":\"" + w[2] + "\"}]}");
		}
		if (!limits.containsKey(city)) {
			return Backend.Answer.json("{\"status\":\"2012\",\"message\":\"no restriction in " + city + "\"}");
		}
		StringBuilder digits = new StringBuilder();
		String rule = limits.get(city).get(day.getDayOfWeek().getValue());
		if (rule != null) {
			for (String d : rule.split(",")) {
				digits.append(digits.length() == 0 ? "" : ",").append('"').append(d.trim()).append('"');
			}
		}
		return Backend.Answer.json("{\"status\":\"2000\",\"data\":{\"city\":\"" + city + "\",\"date\":\"" + day.format(DAY)
				+ "\",\"limit\":[" + digits + "]}}");
	}

	/** The weather of a city of weather.tsv on a day: {"low-high" (°C), day code, night code}, or null. */
	static String[] weatherOf(String city, LocalDate day) throws IOException {
		Map<Integer, String[]> week = weather().get(cityName(city));
		return week == null ? null : week.get(day.getDayOfWeek().getValue());
	}

	/** The cities of weather.tsv. */
	static java.util.Set<String> cities() throws IOException {
		return weather().keySet();
	}

	/** The words of the weather codes the tables use. */
	static String words(String code) {
		switch (code) {
			case "00": return "晴";
			case "01": return "多云";
			case "02": return "阴";
			case "03": return "阵雨";
			case "04": return "雷阵雨";
			case "07": return "小雨";
			case "08": return "中雨";
			case "14": return "小雪";
			case "18": return "雾";
			case "53": return "霾";
			default: return "天气代码" + code;
		}
	}

	/** "北京市" and "北京" name the same city. */
	static String cityName(String city) {
		return city.endsWith("市") && city.length() > 1 ? city.substring(0, city.length() - 1) : city;
	}

	private static synchronized Map<String, Map<Integer, String[]>> weather() throws IOException {
		if (weather == null) {
			Map<String, Map<Integer, String[]>> w = new LinkedHashMap<String, Map<Integer, String[]>>();
			for (String[] row : rows("weather/weather.tsv")) {
				if (!w.containsKey(row[0])) {
					w.put(row[0], new LinkedHashMap<Integer, String[]>());
				}
				w.get(row[0]).put(Integer.parseInt(row[1]), new String[] {row[2], row[3], row[4]});
			}
			Map<String, Map<Integer, String>> l = new LinkedHashMap<String, Map<Integer, String>>();
			for (String[] row : rows("weather/limits.tsv")) {
				Map<Integer, String> days = new LinkedHashMap<Integer, String>();
				for (int i = 1; i < row.length; i++) {
					days.put(i, row[i]);
				}
				l.put(row[0], days);
			}
			limits = l;
			weather = w;
		}
		return weather;
	}

	private static List<String[]> rows(String name) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		InputStream in = WeatherEndpoint.class.getClassLoader().getResourceAsStream(name);
		if (in == null) {
			throw new IOException("no " + name + " on the class path");
		}
		BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		try {
			String line;
			while ((line = r.readLine()) != null) {
				if (!line.startsWith("#") && !line.trim().isEmpty()) {
					rows.add(line.split("\t"));
				}
			}
		} finally {
			r.close();
		}
		return rows;
	}
}
