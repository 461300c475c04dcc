package com.quavador.standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the speech engine's grammar compiler (cn.gram) and for the grammar side of its
 * local recognizer. The EBNF it reads: rules "$name = expr;", where expr has alternatives "a | b",
 * groups "( )", optional parts "[ ]", references "$name" and words; "\<s\>" and "\<\/s\>" mark the
 * sentence ends, "/tag/" output tags are skipped and "//" starts a comment. A statement that is no
 * rule is the sentence the grammar accepts; without one, "$main" or else the last rule is. A rule
 * with an empty body ("$contact = ;", as a template filled from an empty list gives) accepts
 * nothing. The compiled net is the stand-in's own plain form: every sentence the grammar accepts,
 * one a line, which {@link #readNet} reads back.
 */
final class Grammar {

	static final String NET_HEADER = "#standin-net 1";
	/** More sentences than this and the grammar is refused, as too large for the net. */
	static final int MAX_SENTENCES = 200000;

	private final String text;
	private int pos;
	private final Map<String, Node> rules = new HashMap<>();
	private final List<Node> roots = new ArrayList<>();
	private String lastRule;
	private final Map<String, Set<String>> expanded = new HashMap<>();
	private final Set<String> expanding = new LinkedHashSet<>();

	private Grammar(String text) {
		this.text = text;
	}

	/** Compiles ebnf into the sentences it accepts; throws IllegalArgumentException when it cannot. */
	static Set<String> compile(String ebnf) {
		Grammar g = new Grammar(ebnf == null ? "" : ebnf);
		g.parseStatements();
		Node root;
		if (!g.roots.isEmpty()) {
			root = new Node('|', null, g.roots);
		} else if (g.rules.containsKey("main")) {
			root = g.rules.get("main");
		} else if (g.lastRule != null) {
			root = g.rules.get(g.lastRule);
		} else {
			throw new IllegalArgumentException("grammar has no rule");
		}
		return g.expand(root);
	}

	/** Writes the compiled sentences to path in the net form. */
	static void writeNet(Set<String> sentences, String path) throws IOException {
		StringBuilder sb = new StringBuilder(NET_HEADER).append('\n');
		sb.append("# sentences the grammar accepts, one a line\n");
		for (String s : sentences) {
			sb.append(s).append('\n');
		}
		File file = new File(path);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		Files.write(file.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** The sentences of a net file, or null when path holds no net in the stand-in's form. */
	static Set<String> readNet(String path) {
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		try {
			List<String> lines = Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8);
			if (lines.isEmpty() || !lines.get(0).trim().equals(NET_HEADER)) {
				return null;
			}
			Set<String> sentences = new LinkedHashSet<>();
			for (String line : lines) {
				if (!line.startsWith("#") && !line.trim().isEmpty()) {
					sentences.add(normalize(line));
				}
			}
			return sentences;
		} catch (IOException e) {
			return null;
		}
	}

	/** A sentence as the recognizer compares it: no spaces or punctuation, lower case. */
	static String normalize(String s) {
		return s == null ? "" : s.replaceAll("[\\s\\p{P}]", "").toLowerCase(Locale.ROOT);
	}

	// ---- parsing ----

	private static final class Node {
		final char kind; // 'w' word, '$' reference, '|' alternatives, '&' sequence, '?' optional
		final String value;
		final List<Node> parts;

		Node(char kind, String value, List<Node> parts) {
			this.kind = kind;
			this.value = value;
			this.parts = parts;
		}
	}

	private void parseStatements() {
		while (true) {
			skipSpace();
			if (pos >= text.length()) {
				return;
			}
			int start = pos;
			String name = null;
			if (peek() == '$') {
				pos++;
				String n = name();
				skipSpace();
				if (peek() == '=') {
					pos++;
					name = n;
				} else {
					pos = start;
				}
			}
			Node expr = alternatives();
			skipSpace();
			if (pos < text.length() && peek() == ';') {
				pos++;
			} else if (pos < text.length()) {
				throw new IllegalArgumentException("unexpected '" + peek() + "' at " + pos);
			}
			if (name != null) {
				rules.put(name, expr);
				lastRule = name;
			} else if (!expr.parts.isEmpty()) {
				roots.add(expr);
			}
		}
	}

	private Node alternatives() {
		// An empty alternative is dropped, so an empty body has no alternative and accepts nothing.
		List<Node> alts = new ArrayList<>();
		Node seq = sequence();
		while (true) {
			if (!seq.parts.isEmpty()) {
				alts.add(seq);
			}
			skipSpace();
			if (pos < text.length() && peek() == '|') {
				pos++;
				seq = sequence();
			} else {
				return new Node('|', null, alts);
			}
		}
	}

	private Node sequence() {
		List<Node> items = new ArrayList<>();
		while (true) {
			skipSpace();
			if (pos >= text.length()) {
				break;
			}
			char c = peek();
			if (c == '|' || c == ')' || c == ']' || c == ';') {
				break;
			}
			if (c == '(') {
				pos++;
				items.add(alternatives());
				expect(')');
			} else if (c == '[') {
				pos++;
				items.add(new Node('?', null, listOf(alternatives())));
				expect(']');
			} else if (c == '$') {
				pos++;
				items.add(new Node('$', name(), null));
			} else if (c == '/') {
				int end = text.indexOf('/', pos + 1);
				if (end < 0) {
					throw new IllegalArgumentException("unclosed tag at " + pos);
				}
				pos = end + 1;
			} else if (c == '\\' || c == '<') {
				skipMarker();
			} else {
				items.add(new Node('w', word(), null));
			}
		}
		return new Node('&', null, items);
	}

	private void skipMarker() {
		// "\<s\>", "\<\/s\>", "<s>" and "</s>" mark the ends of the sentence and match nothing.
		int end = text.indexOf('>', pos);
		if (end < 0) {
			throw new IllegalArgumentException("unclosed marker at " + pos);
		}
		pos = end + 1;
	}

	private String word() {
		int start = pos;
		while (pos < text.length() && !Character.isWhitespace(peek()) && "$=;|()[]/\\<>".indexOf(peek()) < 0) {
			pos++;
		}
		if (pos == start) {
			throw new IllegalArgumentException("unexpected '" + peek() + "' at " + pos);
		}
		return text.substring(start, pos);
	}

	private String name() {
		int start = pos;
		while (pos < text.length() && (Character.isLetterOrDigit(peek()) || peek() == '_')) {
			pos++;
		}
		if (pos == start) {
			throw new IllegalArgumentException("rule name expected at " + pos);
		}
		return text.substring(start, pos);
	}

	private void expect(char c) {
		skipSpace();
		if (pos >= text.length() || peek() != c) {
			throw new IllegalArgumentException("'" + c + "' expected at " + pos);
		}
		pos++;
	}

	private void skipSpace() {
		while (pos < text.length()) {
			if (Character.isWhitespace(peek())) {
				pos++;
			} else if (text.startsWith("//", pos)) {
				int end = text.indexOf('\n', pos);
				pos = end < 0 ? text.length() : end + 1;
			} else {
				return;
			}
		}
	}

	private char peek() {
		return text.charAt(pos);
	}

	private static List<Node> listOf(Node n) {
		List<Node> l = new ArrayList<>();
		l.add(n);
		return l;
	}

	// ---- expansion ----

	private Set<String> expand(Node n) {
		Set<String> out = new LinkedHashSet<>();
		switch (n.kind) {
			case 'w':
				out.add(normalize(n.value));
				break;
			case '$':
				out.addAll(reference(n.value));
				break;
			case '?':
				out.add("");
				out.addAll(expand(n.parts.get(0)));
				break;
			case '|':
				for (Node alt : n.parts) {
					out.addAll(expand(alt));
					check(out.size());
				}
				break;
			default:
				out.add("");
				for (Node item : n.parts) {
					Set<String> tails = expand(item);
					Set<String> next = new LinkedHashSet<>();
					for (String head : out) {
						for (String tail : tails) {
							next.add(head + tail);
						}
						check(next.size());
					}
					out = next;
				}
				break;
		}
		return out;
	}

	private Set<String> reference(String name) {
		Set<String> done = expanded.get(name);
		if (done != null) {
			return done;
		}
		Node rule = rules.get(name);
		if (rule == null) {
			throw new IllegalArgumentException("rule $" + name + " is not defined");
		}
		if (!expanding.add(name)) {
			throw new IllegalArgumentException("rule $" + name + " refers to itself");
		}
		Set<String> result = expand(rule);
		expanding.remove(name);
		expanded.put(name, result);
		return result;
	}

	private static void check(int size) {
		if (size > MAX_SENTENCES) {
			throw new IllegalArgumentException("grammar accepts more than " + MAX_SENTENCES + " sentences");
		}
	}
}
