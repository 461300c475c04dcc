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
 * "match.name" (a named group of a "regex" condition), "memory.key" and "tables.name.key" (the cfg's
 * "tables"). A part "(path)" is the value at that path; a part "[field=path]" of an array keeps the
 * elements whose field (a dotted path, through arrays: any) is the value at path. A template
 * {"each": "${array}", "with": template} is an array: the template filled for each element as
 * "item". Conditions: a plain value
 * (equal), {"oneOf": [...]}, {"regex": "..."} (whole value), {"exists": bool}, {"empty": bool} and
 * {"not": condition}. A string that is a single "${path}" takes the value itself (object, array,
 * number). An input no rule takes is answered with executable 0 and no tasks. The memory keys the cfg
 * lists as "kept" (the user's data) are kept in database/kept.json beside the cfg, in the app's
 * storage, as the device's engine keeps its user data across starts.
 */
final class DialogRules {

	private static final Pattern REF = Pattern.compile("\\$\\{([^}]+)\\}");
	private static final Pattern GROUP = Pattern.compile("\\(\\?<([a-zA-Z][a-zA-Z0-9]*)>");

	private final Map<Integer, String> names = new HashMap<>();
	private final JSONArray textPaths;
	private final JSONArray rules;
	private final JSONObject tables;
	private final JSONArray kept;
	private final File keptFile;
	private JSONObject memory = new JSONObject();

	private DialogRules(JSONObject cfg, File keptFile) throws IOException, JSONException {
		JSONObject messages = cfg.getJSONObject("messages");
		for (Iterator<String> it = messages.keys(); it.hasNext(); ) {
			String name = it.next();
			names.put(messages.getInt(name), name);
		}
		textPaths = cfg.optJSONArray("text") == null ? new JSONArray() : cfg.optJSONArray("text");
		rules = cfg.getJSONArray("rules");
		tables = cfg.optJSONObject("tables") == null ? new JSONObject() : cfg.optJSONObject("tables");
		kept = cfg.optJSONArray("kept") == null ? new JSONArray() : cfg.optJSONArray("kept");
		this.keptFile = keptFile;
		restoreKept();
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
		return new DialogRules(new JSONObject(new String(bytes, StandardCharsets.UTF_8)),
				new File(new File(cfgPath).getParentFile(), "database/kept.json"));
	}

	/** The kept keys as the last start left them. */
	private void restoreKept() throws IOException, JSONException {
		if (keptFile.isFile()) {
			JSONObject saved = new JSONObject(new String(Files.readAllBytes(keptFile.toPath()), StandardCharsets.UTF_8));
			for (Iterator<String> it = saved.keys(); it.hasNext(); ) {
				String key = it.next();
				memory.put(key, saved.get(key));
			}
		}
	}

	private void saveKept() throws IOException, JSONException {
		JSONObject out = new JSONObject();
		for (int i = 0; i < kept.length(); i++) {
			out.putOpt(kept.getString(i), memory.opt(kept.getString(i)));
		}
		keptFile.getParentFile().mkdirs();
		Files.write(keptFile.toPath(), out.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** The engine's answer to one input: {executable, task_list, rule}. */
	synchronized JSONObject answer(int msgId, JSONObject data, boolean reset) throws IOException, JSONException {
		JSONObject out = new JSONObject();
		if (reset) {
			memory = new JSONObject();
			restoreKept();
			return out.put("executable", 0).put("task_list", new JSONArray()).put("rule", "reset");
		}
		JSONObject input = new JSONObject();
		input.put("msgID", msgId);
		input.put("msg", names.containsKey(msgId) ? names.get(msgId) : "");
		input.put("data", data == null ? new JSONObject() : data);
		input.put("memory", memory);
		input.put("text", utterance(data));
		input.put("tables", tables);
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
				if (strings(kept).stream().anyMatch(set::has)) {
					saveKept();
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
		if (template instanceof JSONObject && ((JSONObject) template).has("each")) {
			Object items = fill(((JSONObject) template).get("each"), input);
			JSONArray out = new JSONArray();
			for (int i = 0; items instanceof JSONArray && i < ((JSONArray) items).length(); i++) {
				input.put("item", ((JSONArray) items).get(i));
				out.put(fill(((JSONObject) template).get("with"), input));
			}
			input.remove("item");
			return out;
		}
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
		Object cur = root;
		for (String part : segments(path)) {
			if (part.startsWith("(") && part.endsWith(")")) {
				Object key = get(root, part.substring(1, part.length() - 1));
				part = key == null ? "" : String.valueOf(key);
			}
			if (cur instanceof JSONArray && part.startsWith("[") && part.endsWith("]") && part.contains("=")) {
				String field = part.substring(1, part.indexOf('='));
				Object want = get(root, part.substring(part.indexOf('=') + 1, part.length() - 1));
				JSONArray found = new JSONArray();
				for (int i = 0; want != null && i < ((JSONArray) cur).length(); i++) {
					if (holdsValue(((JSONArray) cur).opt(i), field, String.valueOf(want))) {
						found.put(((JSONArray) cur).opt(i));
					}
				}
				cur = found;
			} else if (cur instanceof JSONObject) {
				cur = ((JSONObject) cur).opt(part);
			} else if (cur instanceof JSONArray && part.matches("\\d+")) {
				cur = ((JSONArray) cur).opt(Integer.parseInt(part));
			} else {
				return null;
			}
		}
		return cur == JSONObject.NULL ? null : cur;
	}

	/** Whether the value at field (a dotted path; an array on the way: any of its elements) is want. */
	private static boolean holdsValue(Object element, String field, String want) {
		if (element instanceof JSONArray) {
			for (int i = 0; i < ((JSONArray) element).length(); i++) {
				if (holdsValue(((JSONArray) element).opt(i), field, want)) {
					return true;
				}
			}
			return false;
		}
		if (field.isEmpty()) {
			return element != null && want.equals(String.valueOf(element));
		}
		int dot = field.indexOf('.');
		Object next = element instanceof JSONObject ? ((JSONObject) element).opt(dot < 0 ? field : field.substring(0, dot)) : null;
		return holdsValue(next, dot < 0 ? "" : field.substring(dot + 1), want);
	}

	/** A path's parts: split at the dots outside [..] and (..). */
	private static java.util.List<String> segments(String path) {
		java.util.List<String> parts = new java.util.ArrayList<>();
		int depth = 0;
		StringBuilder part = new StringBuilder();
		for (char c : path.toCharArray()) {
			if (c == '.' && depth == 0) {
				parts.add(part.toString());
				part.setLength(0);
				continue;
			}
			depth += c == '[' || c == '(' ? 1 : c == ']' || c == ')' ? -1 : 0;
			part.append(c);
		}
		parts.add(part.toString());
		return parts;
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
