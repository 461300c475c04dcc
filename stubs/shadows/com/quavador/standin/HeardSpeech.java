package com.quavador.standin;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Stand-in for the microphone's speech: this machine has no microphone, so what the user says is
 * put here as text (the start's "say TEXT", a test's own call). The recorder still records silence
 * through Robolectric's AudioRecord; the speech engine stand-in takes the next sentence from this
 * queue when audio of a listening session reaches it, and every session listening at that moment
 * hears it, as they would share one microphone.
 */
public final class HeardSpeech {

	private static final Deque<String> SENTENCES = new ArrayDeque<>();

	private HeardSpeech() {
	}

	/** The user says text (characters, or pinyin syllables separated by spaces). */
	public static void say(String text) {
		synchronized (SENTENCES) {
			SENTENCES.addLast(text == null ? "" : text.trim());
		}
	}

	/** Sentences said and not yet heard by any session. */
	public static int pending() {
		synchronized (SENTENCES) {
			return SENTENCES.size();
		}
	}

	/** Forgets what was said and not yet heard. */
	public static void clear() {
		synchronized (SENTENCES) {
			SENTENCES.clear();
		}
	}

	/** The next sentence said, or null when the user is silent. */
	static String next() {
		synchronized (SENTENCES) {
			return SENTENCES.pollFirst();
		}
	}
}
