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
 * computes its answer from the request and the data in stubs/resources; a path no endpoint serves
 * answers 404. The start's host starts it; a test that needs it starts it too.
 */
public final class Backend {

	/** One endpoint: the answer to a request. */
	public interface Endpoint {
		Answer answer(Request request) throws IOException;
	}

	/** What the app sent: method, host, path, the query and form fields, the body. */
	public static final class Request {
		public final String method;
		public final String host;
		public final String path;
		public final Map<String, String> params;
		public final String body;

		Request(String method, String host, String path, Map<String, String> params, String body) {
			this.method = method;
			this.host = host;
			this.path = path;
			this.params = params;
			this.body = body;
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

		public Answer(int status, String type, String body) {
			this.status = status;
			this.type = type;
			this.body = body;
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
		ENDPOINTS.put("/s/", new ArticlePage());
		ENDPOINTS.put("/ccs/weather/v1/get", new WeatherEndpoint(false));
		ENDPOINTS.put("/ccs/traffic/v1/vehicle_limit", new WeatherEndpoint(true));
		ENDPOINTS.put("/openapi/api", new TuringEndpoint());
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
		String body = read(exchange.getRequestBody());
		Map<String, String> params = new LinkedHashMap<String, String>();
		parseForm(exchange.getRequestURI().getRawQuery(), params);
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
			parseForm(body, params);
		}
		String host = exchange.getRequestHeaders().getFirst("Host");
		Request request = new Request(exchange.getRequestMethod(), host == null ? "" : host.replaceAll(":\\d+$", ""), path, params, body);
		Answer answer = new Answer(404, "text/plain; charset=utf-8", "no endpoint for " + path);
		for (Map.Entry<String, Endpoint> e : ENDPOINTS.entrySet()) {
			if (path.startsWith(e.getKey())) {
				answer = e.getValue().answer(request);
				break;
			}
		}
		System.out.println("  backend: " + request.method + " " + request.host + path + " -> " + answer.status);
		byte[] out = answer.body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", answer.type);
		exchange.sendResponseHeaders(answer.status, out.length == 0 ? -1 : out.length);
		OutputStream os = exchange.getResponseBody();
		os.write(out);
		os.close();
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		while ((n = in.read(b)) > 0) {
			buf.write(b, 0, n);
		}
		return new String(buf.toByteArray(), StandardCharsets.UTF_8);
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
