package com.dorbevan.host;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Backend stand-in for the WeChat voice-message server (api.example/service/wx/v1/): upload
 * (UserRecorderRequest: the MP3 as the POST body, uptype=voice, vlen=seconds) keeps the file if it
 * is MP3 (an ID3 tag or an MPEG audio frame header at its start) and answers status 2000 with
 * data.voiceHtmlUrl, the page voice/ID where it plays (ID from the file's MD5); the MP3 itself is
 * voice/ID.mp3. Anything else than an MP3 is refused with status 4001; an unknown ID is 404.
 */
final class WeChatVoiceEndpoint implements Backend.Endpoint {

	private static final String UPLOAD = "/service/wx/v1/upload";
	private static final String VOICE = "/service/wx/v1/voice/";
	private final Map<String, byte[]> voices = new ConcurrentHashMap<String, byte[]>();

	@Override
	public Backend.Answer answer(Backend.Request request) {
		if (request.path.equals(UPLOAD) && request.method.equals("POST")) {
			if (!isMp3(request.raw)) {
				return Backend.Answer.json("{\"status\":4001,\"msg\":\"not an mp3 file\"}");
			}
			String id = md5(request.raw);
			voices.put(id, request.raw);
			String url = "http://" + request.host + VOICE + id;
			System.out.println("  backend: voice message " + id + ".mp3 kept, " + request.raw.length + " bytes, "
					+ request.param("vlen", "?") + " s");
			return Backend.Answer.json("{\"status\":2000,\"data\":{\"voiceHtmlUrl\":\"" + url + "\"}}");
		}
		if (request.path.startsWith(VOICE)) {
			String name = request.path.substring(VOICE.length());
			byte[] mp3 = voices.get(name.endsWith(".mp3") ? name.substring(0, name.length() - 4) : name);
			if (mp3 == null) {
				return new Backend.Answer(404, "text/plain; charset=utf-8", "no voice message " + name);
			}
			if (name.endsWith(".mp3")) {
				return new Backend.Answer(200, "audio/mpeg", mp3);
			}
			return Backend.Answer.html("<html><head><title>语音消息</title></head><body><audio controls src=\"" + name
					+ ".mp3\"></audio></body></html>");
		}
		return new Backend.Answer(404, "text/plain; charset=utf-8", "no endpoint for " + request.path);
	}

	static boolean isMp3(byte[] data) {
		if (data.length >= 3 && new String(data, 0, 3, StandardCharsets.ISO_8859_1).equals("ID3")) {
			return true;
		}
		// frame sync (11 bits set), an MPEG version and a layer that exist
		return data.length >= 4 && (data[0] & 0xff) == 0xff && (data[1] & 0xe0) == 0xe0
				&& (data[1] & 0x18) != 0x08 && (data[1] & 0x06) != 0;
	}

	private static String md5(byte[] data) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
