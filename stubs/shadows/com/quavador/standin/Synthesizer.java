package com.quavador.standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the speech engine's synthesizer (cn.sent.syn): 16 kHz mono 16-bit PCM for a text, a
 * plain tone for each spoken unit (a Chinese character, a letter or digit run) and silence for each
 * punctuation mark, so its length grows with the text. The voice model file (a TTS model name of
 * R.array.tts_res_list) gives "toneHz", "msPerUnit", "pauseMs" and "amplitude" as key=value lines;
 * the dictionary (aitts_sent_dict.db) gives "written TAB spoken" lines applied before counting.
 * speechRate scales the duration (0.85 speaks in 85 % of the time of 1.0).
 */
final class Synthesizer {

	static final int SAMPLE_RATE = 16000;

	private final int toneHz;
	private final int msPerUnit;
	private final int pauseMs;
	private final int amplitude;
	private final Map<String, String> dict = new LinkedHashMap<>();

	Synthesizer(String modelPath, String dictPath) throws IOException {
		Map<String, String> voice = new LinkedHashMap<>();
		for (String line : Files.readAllLines(new File(modelPath).toPath(), StandardCharsets.UTF_8)) {
			int eq = line.indexOf('=');
			if (!line.startsWith("#") && eq > 0) {
				voice.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
		}
		toneHz = Integer.parseInt(voice.getOrDefault("toneHz", "440"));
		msPerUnit = Integer.parseInt(voice.getOrDefault("msPerUnit", "120"));
		pauseMs = Integer.parseInt(voice.getOrDefault("pauseMs", "150"));
		amplitude = Integer.parseInt(voice.getOrDefault("amplitude", "1000"));
		if (dictPath != null) {
			for (String line : Files.readAllLines(new File(dictPath).toPath(), StandardCharsets.UTF_8)) {
				String[] parts = line.split("\t");
				if (!line.startsWith("#") && parts.length == 2) {
					dict.put(parts[0], parts[1]);
				}
			}
		}
	}

	/** The PCM for text at the given rate. */
	byte[] synthesize(String text, double speechRate) {
		String spoken = text;
		for (Map.Entry<String, String> e : dict.entrySet()) {
			spoken = spoken.replace(e.getKey(), e.getValue());
		}
		double scale = speechRate > 0 ? speechRate : 1.0;
		ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		boolean inWord = false;
		for (int i = 0; i < spoken.length(); ) {
			int cp = spoken.codePointAt(i);
			i += Character.charCount(cp);
			if (Character.isIdeographic(cp)) {
				tone(pcm, msPerUnit * scale);
				inWord = false;
			} else if (Character.isLetterOrDigit(cp)) {
				if (!inWord) {
					tone(pcm, msPerUnit * scale);
				}
				inWord = true;
			} else {
				if (!Character.isWhitespace(cp)) {
					silence(pcm, pauseMs * scale);
				}
				inWord = false;
			}
		}
		return pcm.toByteArray();
	}

	private void tone(ByteArrayOutputStream pcm, double ms) {
		int n = (int) (SAMPLE_RATE * ms / 1000);
		int fade = SAMPLE_RATE / 200;
		for (int i = 0; i < n; i++) {
			double env = Math.min(1.0, Math.min(i, n - 1 - i) / (double) fade);
			int s = (int) (amplitude * env * Math.sin(2 * Math.PI * toneHz * i / SAMPLE_RATE));
			pcm.write(s & 0xff);
			pcm.write((s >> 8) & 0xff);
		}
	}

	private static void silence(ByteArrayOutputStream pcm, double ms) {
		int n = (int) (SAMPLE_RATE * ms / 1000);
		for (int i = 0; i < n; i++) {
			pcm.write(0);
			pcm.write(0);
		}
	}
}
