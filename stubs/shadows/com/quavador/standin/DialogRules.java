package com.quavador.standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the dialog engine's logic (cn.sds, behind AIBrain): the product's dialog resource
 * brain.cfg is a table of rules, read from the cfgPath the engine is given. Each input {msgID, data}
 * goes to the first rule whose "msg" names its message and whose "when" conditions hold; the rule's
 * "set" entries are kept in the dialog's memory and its "tasks" become the task_list answered, with
 * "${path}" filled from the input. Paths: "msg", "msgID", "data.x.y", "text" (the utterance: the first
 * non-empty string at one of the cfg's "text" paths of the data, without spaces or punctuation),
 * "match.name" (a named group of a "regex" condition) and "memory.key"; a part "[path]" of a path is the
 * value at that path (memory.pois.[data.index]). Conditions: a plain value
 * (equal), {"oneOf": [...]}, {"regex": "..."} (whole value), {"exists": bool}, {"empty": bool} and
 * {"not": condition}. A string that is a single "${path}" takes the value itself (object, array,
 * number). An input no rule takes is answered with executable 0 and no tasks.
 */
final class DialogRules {

	private static final Pattern REF = Pattern.compile("\\$\\{([^}]+)\\}");
	private static final Pattern INNER = Pattern.compile("\\[([^\\]]+)\\]");
	private static final Pattern GROUP = Pattern.compile("\\(\\?<([a-zA-Z][a-zA-Z0-9]*)>");

	private final Map<Integer, String> names = new HashMap<>();
	private final JSONArray textPaths;
	private final JSONArray rules;
	private JSONObject memory = new JSONObject();

	private DialogRules(JSONObject cfg) throws JSONException {
		JSONObject messages = cfg.getJSONObject("messages");
		for (Iterator<String> it = messages.keys(); it.hasNext(); ) {
			String name = it.next();
			names.put(messages.getInt(name), name);
		}
		textPaths = cfg.optJSONArray("text") == null ? new JSONArray() : cfg.optJSONArray("text");
		rules = cfg.getJSONArray("rules");
		for (int i = 0; i < rules.length(); i++) {
			JSONObject rule = rules.getJSONObject(i);
			for (String msg : strings(rule.opt("msg"))) {
				if (!messages.has(msg)) {
					throw new JSONException("rule " + rule.optString("id") + ": unknown message " + msg);
				}
			}
		}
	}

	/** Reads the rules from cfgPath; throws when the file is missing or is no rule table. */
	static DialogRules load(String cfgPath) throws IOException, JSONException {
		byte[] bytes = Files.readAllBytes(new File(cfgPath).toPath());
		return new DialogRules(new JSONObject(new String(bytes, StandardCharsets.UTF_8)));
	}

	/** The engine's answer to one input: {executable, task_list, rule}. */
	synchronized JSONObject answer(int msgId, JSONObject data, boolean reset) throws JSONException {
		JSONObject out = new JSONObject();
		if (reset) {
			memory = new JSONObject();
			return out.put("executable", 0).put("task_list", new JSONArray()).put("rule", "reset");
		}
		JSONObject input = new JSONObject();
		input.put("msgID", msgId);
		input.put("msg", names.containsKey(msgId) ? names.get(msgId) : "");
		input.put("data", data == null ? new JSONObject() : data);
		input.put("memory", memory);
		input.put("text", utterance(data));
		for (int i = 0; i < rules.length(); i++) {
			JSONObject rule = rules.getJSONObject(i);
			if (!strings(rule.opt("msg")).contains(input.getString("msg"))) {
				continue;
			}
			JSONObject match = new JSONObject();
			input.put("match", match);
			if (!holds(rule.optJSONObject("when"), input, match)) {
				continue;
			}
			JSONObject set = rule.optJSONObject("set");
			if (set != null) {
				for (Iterator<String> it = set.keys(); it.hasNext(); ) {
					String key = it.next();
					memory.put(key, fill(set.get(key), input));
				}
			}
			Object tasks = rule.has("tasks") ? fill(rule.get("tasks"), input) : new JSONArray();
			return out.put("executable", rule.optInt("executable", 1)).put("task_list", tasks)
					.put("rule", rule.optString("id"));
		}
		return out.put("executable", 0).put("task_list", new JSONArray()).put("rule", "");
	}

	private String utterance(JSONObject data) {
		for (int i = 0; i < textPaths.length(); i++) {
			Object v = get(data, textPaths.optString(i));
			if (v instanceof String && !Grammar.normalize((String) v).isEmpty()) {
				return Grammar.normalize((String) v);
			}
		}
		return "";
	}

	private boolean holds(JSONObject when, JSONObject input, JSONObject match) throws JSONException {
		if (when == null) {
			return true;
		}
		for (Iterator<String> it = when.keys(); it.hasNext(); ) {
			String path = it.next();
			if (!test(when.get(path), get(input, path), match)) {
				return false;
			}
		}
		return true;
	}

	private boolean test(Object cond, Object value, JSONObject match) throws JSONException {
		String text = value == null || value == JSONObject.NULL ? null : String.valueOf(value);
		if (!(cond instanceof JSONObject)) {
			return text != null && text.equals(String.valueOf(cond));
		}
		JSONObject c = (JSONObject) cond;
		if (c.has("not")) {
			return !test(c.get("not"), value, new JSONObject());
		}
		if (c.has("exists")) {
			return c.getBoolean("exists") == (text != null);
		}
		if (c.has("empty")) {
			return c.getBoolean("empty") == (text == null || text.isEmpty());
		}
		if (c.has("oneOf")) {
			return text != null && strings(c.get("oneOf")).contains(text);
		}
		if (c.has("regex")) {
			String regex = c.getString("regex");
			Matcher m = text == null ? null : Pattern.compile(regex).matcher(text);
			if (m == null || !m.matches()) {
				return false;
			}
			for (int g = 1; g <= m.groupCount(); g++) {
				match.put(String.valueOf(g), m.group(g) == null ? "" : m.group(g));
			}
			Matcher names = GROUP.matcher(regex);
			while (names.find()) {
				String group = m.group(names.group(1));
				match.put(names.group(1), group == null ? "" : group);
			}
			return true;
		}
		throw new JSONException("unknown condition " + c);
	}

	/** A copy of template with each "${path}" filled from the input. */
	private Object fill(Object template, JSONObject input) throws JSONException {
		if (template instanceof JSONObject) {
			JSONObject src = (JSONObject) template;
			JSONObject out = new JSONObject();
			for (Iterator<String> it = src.keys(); it.hasNext(); ) {
				String key = it.next();
				out.put(key, fill(src.get(key), input));
			}
			return out;
		}
		if (template instanceof JSONArray) {
			JSONArray src = (JSONArray) template;
			JSONArray out = new JSONArray();
			for (int i = 0; i < src.length(); i++) {
				out.put(fill(src.get(i), input));
			}
			return out;
		}
		if (!(template instanceof String)) {
			return template;
		}
		String s = (String) template;
		Matcher m = REF.matcher(s);
		if (m.matches()) {
			Object v = get(input, m.group(1));
			return v == null ? "" : v;
		}
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			Object v = get(input, m.group(1));
			m.appendReplacement(sb, Matcher.quoteReplacement(v == null ? "" : String.valueOf(v)));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private static Object get(Object root, String path) {
		Matcher inner = INNER.matcher(path);
		StringBuffer sb = new StringBuffer();
		while (inner.find()) {
			inner.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf(get(root, inner.group(1)))));
		}
		path = inner.appendTail(sb).toString();
		Object cur = root;
		for (String part : path.split("\\.")) {
			if (cur instanceof JSONObject) {
				cur = ((JSONObject) cur).opt(part);
			} else if (cur instanceof JSONArray && part.matches("\\d+")) {
				cur = ((JSONArray) cur).opt(Integer.parseInt(part));
			} else {
				return null;
			}
		}
		return cur == JSONObject.NULL ? null : cur;
	}

	private static java.util.List<String> strings(Object v) {
		java.util.List<String> out = new java.util.ArrayList<>();
		if (v instanceof JSONArray) {
			for (int i = 0; i < ((JSONArray) v).length(); i++) {
				out.add(((JSONArray) v).optString(i));
			}
		} else if (v != null) {
			out.add(String.valueOf(v));
		}
		return out;
	}
}
