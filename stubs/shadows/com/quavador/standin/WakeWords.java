package com.quavador.standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the wake-word spotter's model (car_dnn_wakeup.bin): the model file is a table of
 * "character pinyin" lines for the wake words it knows. A heard sentence is one of the wake words
 * when it is that word, or when its pinyin (from the table, or as said in pinyin) is the word's
 * pinyin; spaces and case do not count.
 */
final class WakeWords {

	private final Map<String, String> pinyin = new HashMap<>();

	WakeWords(String modelPath) throws IOException {
		for (String line : Files.readAllLines(new File(modelPath).toPath(), StandardCharsets.UTF_8)) {
			String[] parts = line.trim().split("\\s+");
			if (!line.startsWith("#") && parts.length == 2) {
				pinyin.put(parts[0], parts[1]);
			}
		}
	}

	/** The index in words of the word heard is, or -1 when it is none of them. */
	int find(String heard, List<String> words) {
		String said = Grammar.normalize(heard);
		String saidPinyin = toPinyin(said);
		for (int i = 0; i < words.size(); i++) {
			String word = Grammar.normalize(words.get(i));
			if (!word.isEmpty() && (word.equals(said) || toPinyin(word).equals(saidPinyin))) {
				return i;
			}
		}
		return -1;
	}

	private String toPinyin(String text) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); ) {
			int cp = text.codePointAt(i);
			String ch = new String(Character.toChars(cp));
			i += Character.charCount(cp);
			sb.append(pinyin.containsKey(ch) ? pinyin.get(ch) : ch);
		}
		return sb.toString();
	}
}
