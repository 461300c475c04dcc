package com.quavador.standin;

import android.util.Log;

import com.quavador.AIBaseEngine;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the vendor's native speech engine behind com.quavador.AIEngine and AIBrain (see
 * ShadowAIEngine, ShadowAIBrain). One instance per handle; the handle's config (AIEngineConfig) names
 * the resources, each start's params (SpeechParams) the query. Results go to the callback on the
 * handle's own thread, as a native engine gives them: JSON as type 1, audio as type 2 chunks ended
 * by one of size 0. What is spoken comes from {@link HeardSpeech}.
 */
final class EngineStandIn {

	static final String TAG = "AIEngineStandIn";
	static final int TYPE_JSON = 1;
	static final int TYPE_BIN = 2;
	/** The grammar net a local recognizer is to read does not exist (AIError's 70918). */
	static final int ERR_NET_MISSING = 70918;
	/** cn.gram could not compile the EBNF it was given. */
	static final int ERR_GRAMMAR = 70919;
	/** A dialog rule could not be applied to the input. */
	static final int ERR_DIALOG = 70920;
	/** Nothing to synthesize (AIError's 72203). */
	static final int ERR_NO_TEXT = 72203;

	private static final AtomicLong NEXT_HANDLE = new AtomicLong(0x51A0001L);
	private static final Map<Long, EngineStandIn> HANDLES = new ConcurrentHashMap<>();
	/** Sessions whose audio runs now: they share the microphone. */
	private static final List<Session> LISTENING = new CopyOnWriteArrayList<>();

	private final long handle;
	private final JSONObject natives;
	private final boolean cloud;
	private final ExecutorService worker;
	private final boolean vadEnabled;
	private final int pauseMs;
	private WakeWords wakeWords;
	private Synthesizer synthesizer;
	private DialogRules rules;
	private Session session;

	private EngineStandIn(JSONObject cfg, boolean brain) throws IOException, JSONException {
		String lua = cfg.optString("luaPath");
		if (!lua.isEmpty()) {
			need(lua);
		}
		natives = cfg.optJSONObject("native") == null ? new JSONObject() : cfg.optJSONObject("native");
		cloud = cfg.has("cloud");
		for (Iterator<String> it = natives.keys(); it.hasNext(); ) {
			String coreType = it.next();
			JSONObject res = natives.getJSONObject(coreType);
			if (coreType.equals("cn.wakeuprec")) {
				res = res.optJSONObject("cn.wakeup") == null ? new JSONObject() : res.optJSONObject("cn.wakeup");
				coreType = "cn.wakeup";
			}
			String bin = res.optString("resBinPath");
			if (!bin.isEmpty()) {
				need(bin);
			}
			if (coreType.equals("cn.wakeup")) {
				wakeWords = new WakeWords(bin);
			} else if (coreType.equals("cn.sent.syn")) {
				String dict = res.optString("dictPath");
				synthesizer = new Synthesizer(bin, dict.isEmpty() ? null : need(dict));
			} else if (coreType.equals("cn.sds")) {
				rules = DialogRules.load(need(res.optString("cfgPath")));
			}
		}
		if (brain && rules == null) {
			throw new IOException("AIBrain without a cn.sds block");
		}
		if (natives.length() == 0 && !cloud) {
			throw new IOException("config has neither a native nor a cloud block");
		}
		JSONObject vad = cfg.optJSONObject("vad");
		vadEnabled = vad != null && vad.optInt("enable") == 1;
		int pause = vad == null ? 0 : vad.optInt("pauseTime");
		if (vadEnabled && !vad.optString("res").isEmpty()) {
			for (String line : Files.readAllLines(new File(need(vad.getString("res"))).toPath(), StandardCharsets.UTF_8)) {
				if (pause <= 0 && line.startsWith("pauseTime=")) {
					pause = Integer.parseInt(line.substring("pauseTime=".length()).trim());
				}
			}
		}
		pauseMs = pause > 0 ? pause : 500;
		handle = NEXT_HANDLE.getAndIncrement();
		worker = Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, "aiengine-" + Long.toHexString(handle));
			t.setDaemon(true);
			return t;
		});
	}

	private static String need(String path) throws IOException {
		if (!new File(path).isFile()) {
			throw new IOException("resource not found: " + path);
		}
		return path;
	}

	// ---- the native calls ----

	static long create(String cfg, boolean brain) {
		try {
			EngineStandIn e = new EngineStandIn(new JSONObject(cfg), brain);
			HANDLES.put(e.handle, e);
			Log.i(TAG, "new " + Long.toHexString(e.handle) + " for " + e.natives.names() + (e.cloud ? " cloud" : ""));
			return e.handle;
		} catch (Exception ex) {
			Log.e(TAG, "new failed: " + ex);
			return 0;
		}
	}

	static EngineStandIn get(long handle) {
		return HANDLES.get(handle);
	}

	int start(String paramsText, byte[] ret, AIBaseEngine.aiengine_callback cb) {
		Session s;
		try {
			JSONObject params = new JSONObject(paramsText);
			JSONObject req = params.optJSONObject("request") == null ? new JSONObject() : params.optJSONObject("request");
			String coreType = req.optString("coreType", params.optString("coreType"));
			if (coreType.isEmpty() && natives.length() == 1) {
				coreType = natives.keys().next();
			}
			s = newSession(coreType, params, req, cb);
			if (s == null) {
				Log.e(TAG, "start: no " + coreType + " in this engine");
				return -1;
			}
			Log.i(TAG, "start " + coreType + " recordId " + s.recordId);
		} catch (Exception ex) {
			Log.e(TAG, "start failed: " + ex);
			return -1;
		}
		Arrays.fill(ret, (byte) 0);
		byte[] id = s.recordId.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(id, 0, ret, 0, Math.min(id.length, ret.length - 1));
		synchronized (this) {
			if (session != null) {
				session.cancel();
			}
			session = s;
		}
		s.begin();
		return 0;
	}

	int feed(byte[] data, int size) {
		Session s;
		synchronized (this) {
			s = session;
		}
		if (s != null) {
			s.audio(data, Math.min(size, data == null ? 0 : data.length));
		}
		return 0;
	}

	int stop() {
		Session s;
		synchronized (this) {
			s = session;
		}
		if (s != null) {
			s.stop();
		}
		return 0;
	}

	int cancel() {
		synchronized (this) {
			if (session != null) {
				session.cancel();
				session = null;
			}
		}
		return 0;
	}

	int delete() {
		cancel();
		HANDLES.remove(handle);
		worker.shutdown();
		return 0;
	}

	int opt(int type, byte[] val, int size) {
		switch (type) {
			case 2:
				// The network state ("WIFI" or "NULL"): the stand-in's cloud is on this machine.
				return 0;
			case 5:
				// Upload: no upload server is reachable from here.
				return -1;
			case 10:
			case 11: {
				// Activation: the licence server refuses every key.
				byte[] reply = "{\"error\":\"activation refused\"}".getBytes(StandardCharsets.UTF_8);
				Arrays.fill(val, (byte) 0);
				System.arraycopy(reply, 0, val, 0, Math.min(reply.length, val.length));
				return reply.length;
			}
			default:
				return 0;
		}
	}

	// ---- sessions ----

	private Session newSession(String coreType, JSONObject params, JSONObject req, AIBaseEngine.aiengine_callback cb)
			throws JSONException {
		boolean local = natives.has(coreType);
		switch (coreType) {
			case "cn.wakeup":
			case "cn.wakeuprec":
				return local ? new WakeSession(coreType, params, req, cb) : null;
			case "cn.asr.rec":
			case "cn.dlg.ita":
				if (!local && !cloud) {
					return null;
				}
				if (!req.optString("refText").isEmpty()) {
					return new TextSession(req, cb);
				}
				return new AsrSession(coreType, local ? natives.getJSONObject(coreType) : null, params, cb);
			case "cn.gram":
				return local ? new GrammarSession(req, cb) : null;
			case "cn.sent.syn":
			case "en.syn":
				return synthesizer != null ? new SynthesisSession(req, cb) : null;
			case "cn.sds":
				return rules != null ? new DialogSession(req, cb) : null;
			default:
				return null;
		}
	}

	/** Hands the next sentence said to every session listening now that waits for one. */
	private static void listen() {
		String sentence = HeardSpeech.next();
		if (sentence != null) {
			Log.i(TAG, "heard: " + sentence);
			for (Session s : LISTENING) {
				if (s.wantsSpeech()) {
					s.hear(sentence);
				}
			}
		}
	}

	private abstract class Session {
		final String recordId = UUID.randomUUID().toString().replace("-", "");
		private final AIBaseEngine.aiengine_callback cb;
		volatile boolean cancelled;
		boolean ended;

		Session(AIBaseEngine.aiengine_callback cb) {
			this.cb = cb;
		}

		void begin() {
		}

		void audio(byte[] data, int size) {
		}

		void stop() {
		}

		void cancel() {
			cancelled = true;
			LISTENING.remove(this);
		}

		boolean wantsSpeech() {
			return false;
		}

		void hear(String sentence) {
		}

		/** Runs work on the engine's thread once start has returned to the Java side. */
		void later(Runnable work) {
			worker.execute(() -> {
				pause(20);
				if (!cancelled) {
					work.run();
				}
			});
		}

		void post(int type, byte[] data) {
			byte[] id = recordId.getBytes(StandardCharsets.US_ASCII);
			worker.execute(() -> {
				if (!cancelled) {
					try {
						cb.run(id, type, data, data.length);
					} catch (RuntimeException ex) {
						Log.e(TAG, "callback failed", ex);
					}
				}
			});
		}

		void json(JSONObject message) {
			post(TYPE_JSON, message.toString().getBytes(StandardCharsets.UTF_8));
		}

		void result(JSONObject result, boolean last) {
			try {
				result.put("eof", last ? 1 : 0);
				json(new JSONObject().put("recordId", recordId).put("eof", last ? 1 : 0).put("result", result));
				Log.i(TAG, "result " + result);
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}

		void error(int errId, String message) {
			ended = true;
			try {
				json(new JSONObject().put("recordId", recordId).put("errId", errId).put("error", message));
				Log.w(TAG, "error " + errId + " " + message);
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** A session fed with audio: it hears the sentence said while its audio runs. */
	private abstract class AudioSession extends Session {
		final int bytesPerMs;
		long fed;

		AudioSession(JSONObject params, AIBaseEngine.aiengine_callback cb) {
			super(cb);
			JSONObject audio = params.optJSONObject("audio");
			int rate = audio == null ? 16000 : audio.optInt("sampleRate", 16000);
			int channels = audio == null ? 1 : Math.max(1, audio.optInt("channel", 1));
			bytesPerMs = Math.max(1, rate * 2 * channels / 1000);
		}

		@Override
		void audio(byte[] data, int size) {
			if (ended || cancelled) {
				return;
			}
			synchronized (this) {
				fed += size;
			}
			if (wantsSpeech()) {
				listen();
			}
			synchronized (this) {
				progress();
			}
		}

		/** From its start the session listens, whichever engine's audio brings the sentence. */
		@Override
		void begin() {
			LISTENING.add(this);
		}

		abstract void progress();

		@Override
		void stop() {
			LISTENING.remove(this);
		}

		long msSince(long at) {
			return (fed - at) / bytesPerMs;
		}
	}

	/** cn.asr.rec and cn.dlg.ita on audio: VAD start and end, then the sentence heard. */
	private final class AsrSession extends AudioSession {
		private final boolean dialog;
		private final JSONObject res;
		private final boolean vad;
		private Set<String> grammar;
		private String heard;
		private long heardAt;
		private boolean idleSent;

		AsrSession(String coreType, JSONObject res, JSONObject params, AIBaseEngine.aiengine_callback cb) {
			super(params, cb);
			this.dialog = coreType.equals("cn.dlg.ita");
			this.res = res;
			// vadEnable is sent as 1 or 0.
			this.vad = vadEnabled && params.optInt("vadEnable", 1) == 1;
		}

		@Override
		void begin() {
			super.begin();
			if (res == null) {
				return;
			}
			// A local recognizer reads the grammar nets it was given now, as they may have been
			// compiled after the engine was made.
			for (String key : new String[]{"netBinPath", "cmdNetBinPath"}) {
				String path = res.optString(key);
				Set<String> net = Grammar.readNet(path.isEmpty() ? null : path);
				if (net != null) {
					if (grammar == null) {
						grammar = new java.util.LinkedHashSet<>();
					}
					grammar.addAll(net);
				}
			}
			if (grammar == null) {
				later(() -> error(ERR_NET_MISSING, "grammar net not found: " + res.optString("netBinPath")));
			}
		}

		@Override
		synchronized boolean wantsSpeech() {
			return !ended && heard == null;
		}

		@Override
		synchronized void hear(String sentence) {
			heard = sentence;
			heardAt = fed;
			if (vad) {
				idle();
				vadStatus(1);
			}
		}

		@Override
		void progress() {
			if (vad) {
				idle();
				if (heard != null && msSince(heardAt) >= 100L * Grammar.normalize(heard).length() + pauseMs) {
					vadStatus(2);
					finish();
				}
			}
		}

		@Override
		synchronized void stop() {
			super.stop();
			if (!ended && !cancelled) {
				finish();
			}
		}

		private void idle() {
			if (!idleSent) {
				idleSent = true;
				vadStatus(0);
			}
		}

		private void vadStatus(int status) {
			try {
				json(new JSONObject().put("vad_status", status));
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}

		private void finish() {
			ended = true;
			LISTENING.remove(this);
			String said = heard == null ? "" : heard.trim();
			boolean known = !said.isEmpty() && (grammar == null || grammar.contains(Grammar.normalize(said)));
			try {
				JSONObject r = new JSONObject().put("rec", known ? said : "").put("conf", known ? 0.9 : 0.0)
						.put("wavetime", fed / bytesPerMs);
				if (dialog && known) {
					r.put("input", said);
				}
				result(r, true);
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** cn.dlg.ita (or cn.asr.rec) on a text: the text is the input. */
	private final class TextSession extends Session {
		private final String text;

		TextSession(JSONObject req, AIBaseEngine.aiengine_callback cb) {
			super(cb);
			text = req.optString("refText");
		}

		@Override
		void begin() {
			later(() -> {
				try {
					result(new JSONObject().put("input", text).put("rec", text).put("conf", 1.0), true);
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
			});
		}
	}

	/** cn.wakeup (and the wake part of cn.wakeuprec): wakes when a wake word is said. */
	private final class WakeSession extends AudioSession {
		private final List<String> words = new ArrayList<>();
		private final List<Float> thresholds = new ArrayList<>();
		private final boolean withAsr;
		private Set<String> asrGrammar;
		private String heard;
		private long heardAt;
		private int word = -1;
		private boolean woke;

		WakeSession(String coreType, JSONObject params, JSONObject req, AIBaseEngine.aiengine_callback cb)
				throws JSONException {
			super(params, cb);
			withAsr = coreType.equals("cn.wakeuprec");
			JSONObject res = natives.getJSONObject(coreType);
			JSONObject wakeRes = withAsr ? res.optJSONObject("cn.wakeup") : res;
			String env = req.optString("env");
			for (String part : env.split(";")) {
				String[] kv = part.split("=", 2);
				if (kv.length == 2 && kv[0].trim().equals("words")) {
					words.addAll(Arrays.asList(kv[1].split(",")));
				} else if (kv.length == 2 && kv[0].trim().equals("thresh")) {
					for (String t : kv[1].split(",")) {
						thresholds.add(Float.parseFloat(t.trim()));
					}
				}
			}
			if (words.isEmpty() && wakeRes != null) {
				// Without words in the query, the wake words are the sentences of the wake net.
				Set<String> net = Grammar.readNet(wakeRes.optString("netBinPath"));
				if (net != null) {
					words.addAll(net);
				}
			}
			if (withAsr && res.optJSONObject("cn.asr.rec") != null) {
				asrGrammar = Grammar.readNet(res.getJSONObject("cn.asr.rec").optString("netBinPath"));
			}
		}

		@Override
		synchronized boolean wantsSpeech() {
			return !ended && heard == null;
		}

		@Override
		synchronized void hear(String sentence) {
			if (woke) {
				heard = sentence;
				heardAt = fed;
				return;
			}
			word = wakeWords.find(sentence, words);
			if (word >= 0) {
				heard = sentence;
				heardAt = fed;
			}
		}

		@Override
		void progress() {
			if (heard == null || msSince(heardAt) < 100L * Grammar.normalize(heard).length()) {
				return;
			}
			try {
				if (!woke) {
					float threshold = word < thresholds.size() ? thresholds.get(word) : 0.5f;
					double confidence = Math.round((threshold + (1 - threshold) / 2) * 1000) / 1000.0;
					JSONObject r = new JSONObject().put("wakeupWord", words.get(word).trim())
							.put("confidence", confidence).put("wakeupValue", 1).put("vad_status", 2);
					heard = null;
					if (withAsr) {
						woke = true;
						result(r, false);
					} else {
						result(r, true);
					}
				} else {
					String said = heard.trim();
					boolean known = asrGrammar == null || asrGrammar.contains(Grammar.normalize(said));
					ended = true;
					result(new JSONObject().put("rec", known ? said : "").put("conf", known ? 0.9 : 0.0), true);
				}
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** cn.gram: compiles the EBNF into the net at outputPath. */
	private final class GrammarSession extends Session {
		private final String ebnf;
		private final String outputPath;

		GrammarSession(JSONObject req, AIBaseEngine.aiengine_callback cb) {
			super(cb);
			ebnf = req.optString("ebnf");
			outputPath = req.optString("outputPath");
		}

		@Override
		void begin() {
			later(() -> {
				try {
					Set<String> sentences = Grammar.compile(ebnf);
					Grammar.writeNet(sentences, outputPath);
					Log.i(TAG, "grammar: " + sentences.size() + " sentences to " + outputPath);
					result(new JSONObject().put("outputPath", outputPath), true);
				} catch (IllegalArgumentException | IOException e) {
					error(ERR_GRAMMAR, "grammar not compiled: " + e.getMessage());
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
			});
		}
	}

	/** cn.sent.syn: the text's PCM in chunks, ended by a chunk of size 0. */
	private final class SynthesisSession extends Session {
		private static final int CHUNK = 3200;
		private final String text;
		private final double rate;

		SynthesisSession(JSONObject req, AIBaseEngine.aiengine_callback cb) {
			super(cb);
			text = req.optString("refText");
			rate = req.optDouble("speechRate", 1.0);
		}

		@Override
		void begin() {
			later(() -> {
				if (text.trim().isEmpty()) {
					error(ERR_NO_TEXT, "nothing to synthesize");
					return;
				}
				byte[] pcm = synthesizer.synthesize(text, rate);
				Log.i(TAG, "synthesized " + text + ": " + pcm.length + " bytes");
				for (int off = 0; off < pcm.length; off += CHUNK) {
					post(TYPE_BIN, Arrays.copyOfRange(pcm, off, Math.min(pcm.length, off + CHUNK)));
				}
				post(TYPE_BIN, new byte[0]);
			});
		}
	}

	/** cn.sds: the dialog's answer to {msgID, data}. */
	private final class DialogSession extends Session {
		private final int msgId;
		private final JSONObject data;
		private final boolean reset;

		DialogSession(JSONObject req, AIBaseEngine.aiengine_callback cb) {
			super(cb);
			msgId = req.optInt("msgID");
			data = req.optJSONObject("data");
			reset = req.optInt("reset") == 1;
		}

		@Override
		void begin() {
			later(() -> {
				try {
					result(rules.answer(msgId, data, reset), true);
				} catch (JSONException | IOException e) {
					error(ERR_DIALOG, "dialog rule failed: " + e.getMessage());
				}
			});
		}
	}

	private static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

}
