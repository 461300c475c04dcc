package com.dorbevan.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the app's backend: every host the code names resolves to 127.0.0.1 (stubs/hosts), and
 * this one HTTP server answers them on 127.0.0.1:80. Each endpoint is a path the code calls and
 * computes its answer from the request and the data in stubs/resources; the longest path prefix
 * serves a request, and a path no endpoint serves answers 404. The start's host starts it; a test that needs it starts it too.
 */
public final class Backend {

	/** One endpoint: the answer to a request. */
	public interface Endpoint {
		Answer answer(Request request) throws IOException;
	}

	/** What the app sent: method, host, path, the query and form fields, the body (as text and as bytes). */
	public static final class Request {
		public final String method;
		public final String host;
		public final String path;
		public final Map<String, String> params;
		public final String body;
		/** The Range header ("bytes=N-"), or null. */
		public final String range;
		/** The body as sent (binary uploads). */
		public final byte[] raw;

		Request(String method, String host, String path, Map<String, String> params, byte[] raw, String range) {
			this.method = method;
			this.host = host;
			this.path = path;
			this.params = params;
			this.raw = raw;
			this.body = new String(raw, StandardCharsets.UTF_8);
			this.range = range;
		}

		public String param(String name, String fallback) {
			String value = params.get(name);
			return value == null ? fallback : value;
		}
	}

	/** A status, a content type and a body. */
	public static final class Answer {
		final int status;
		final String type;
		final String body;
		final byte[] bytes;

		public Answer(int status, String type, String body) {
			this(status, type, body.getBytes(StandardCharsets.UTF_8));
		}

		/** An answer of raw bytes (a file). */
		public Answer(int status, String type, byte[] bytes) {
			this.status = status;
			this.type = type;
			this.bytes = bytes;
			this.body = status + " " + type + ", " + bytes.length + " bytes";
		}

		/** A binary body (media, downloads). */
		public static Answer bytes(String type, byte[] bytes) {
			return new Answer(200, type, bytes);
		}

		public static Answer json(String body) {
			return new Answer(200, "application/json; charset=utf-8", body);
		}

		public static Answer html(String body) {
			return new Answer(200, "text/html; charset=utf-8", body);
		}
	}

	private static final Map<String, Endpoint> ENDPOINTS = new LinkedHashMap<String, Endpoint>();
	private static HttpServer server;

	static {
		ENDPOINTS.put("/s", new ArticlePage());
		ENDPOINTS.put("/ccs/weather/v1/get", new WeatherEndpoint(false));
		ENDPOINTS.put("/ccs/traffic/v1/vehicle_limit", new WeatherEndpoint(true));
		ENDPOINTS.put("/openapi/api", new TuringEndpoint());
		ENDPOINTS.put("/upgrade/", new FirmwareEndpoint());
		ENDPOINTS.put("/service/device/common", new SettingSyncEndpoint());
		ENDPOINTS.put("/service/device/generate", new DeviceRegistration());
		ENDPOINTS.put(OperationMedia.PATH, new OperationMedia());
		ENDPOINTS.put("/service/device/push_bind", new PushBind());
		ENDPOINTS.put("/service/device/keep_alive", new KeepAlive());
		ENDPOINTS.put("/service/device/hud_cmds", new HudCommands());
		ENDPOINTS.put("/upgrade/update_apks/v1/get_conf", new UpdateServer());
		ENDPOINTS.put("/service/update_apks/update", new UpdatePackage());
		ENDPOINTS.put("/service/traffic/v1/upload/log", new LogUpload());
		ENDPOINTS.put("/service/audio/", new MusicEndpoint());
		ENDPOINTS.put("/service/wx/v1/", new WeChatVoiceEndpoint());
		ENDPOINTS.put("/ccs/traffic/v1/road_condition", new TrafficEndpoint());
	}

	private Backend() {
	}

	/** Starts the server on 127.0.0.1:80 once; later calls leave it running. */
	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 0);
		s.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		s.start();
		server = s;
	}

	/** Stops the server, as when the backend can't be reached; start() brings it back. */
	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	private static void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] raw = read(exchange.getRequestBody());
		String body = new String(raw, StandardCharsets.UTF_8);
		Map<String, String> params = new LinkedHashMap<String, String>();
		parseForm(exchange.getRequestURI().getRawQuery(), params);
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
			try {
				parseForm(body, params);
			} catch (IllegalArgumentException e) {
				// a binary body sent with the form type (uploads): no fields
			}
		}
		String host = exchange.getRequestHeaders().getFirst("Host");
		Request request = new Request(exchange.getRequestMethod(), host == null ? "" : host.replaceAll(":\\d+$", ""), path, params, raw,
				exchange.getRequestHeaders().getFirst("Range"));
		Answer answer = new Answer(404, "text/plain; charset=utf-8", "no endpoint for " + path);
		String served = null;
		for (String prefix : ENDPOINTS.keySet()) {
			if (path.startsWith(prefix) && (served == null || prefix.length() > served.length())) {
				served = prefix;
			}
		}
		if (served != null) {
			answer = ENDPOINTS.get(served).answer(request);
		}
		System.out.println("  backend: " + request.method + " " + request.host + path + " -> " + answer.status);
		byte[] out = answer.bytes;
		exchange.getResponseHeaders().set("Content-Type", answer.type);
		exchange.sendResponseHeaders(answer.status, out.length == 0 ? -1 : out.length);
		OutputStream os = exchange.getResponseBody();
		os.write(out);
		os.close();
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		while ((n = in.read(b)) > 0) {
			buf.write(b, 0, n);
		}
		return buf.toByteArray();
	}

	private static void parseForm(String form, Map<String, String> into) {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			into.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}
}
