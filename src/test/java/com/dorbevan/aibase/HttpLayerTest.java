/*
 * Tests how request URLs are built from a request's param fields, and HttpTrigger's round trip
 * against an HttpServer on a free local port. /traffic records the method and body it received and
 * answers with a JSON status and overview, and /broken answers 503. Result stores the callback's
 * value or code and whether it ran on the main looper, and polls until it arrives. Under
 * Robolectric the main looper has to be idled by hand for main-thread callbacks to run.
 */
package com.dorbevan.aibase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorbevan.aibase.http.base.BasePostRequest;
import com.dorbevan.aibase.http.http.HttpTrigger;
import com.dorbevan.aibase.http.http.ParamEntity;
import com.dorbevan.aibase.http.http.ResponseHandler;
import com.dorbevan.carrobot.kaola.fm.server.MusicPlaylistRequest;
import com.dorbevan.carrobot.server.request.ByteArrayGetRequest;
import com.dorbevan.carrobot.server.response.TrafficResponse;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/** URLs from param entities, and HttpTrigger against a local server. */
@RunWith(RobolectricTestRunner.class)
public class HttpLayerTest {

	private HttpServer server;
	private final AtomicReference<String> postedBody = new AtomicReference<>();

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system choose a free port, read back later through getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/traffic", exchange -> {
			// Method and body are stored together so one assertion checks both.
			postedBody.set(exchange.getRequestMethod() + " " + read(exchange.getRequestBody()));
			byte[] reply = "{\"status\":2000,\"data\":[{\"overview\":\"前方拥堵\"}]}".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(200, reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		});
		server.createContext("/broken", exchange -> {
			byte[] reply = "busy".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(503, reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void urlCarriesTheEntityFieldsAndTheCommonParameters() {
		// The position set on the shared AiBase instance is expected in the URL as lat and lon.
		AiBase.getInst().setLatLon(39.9, 116.4);
		MusicPlaylistRequest request = new MusicPlaylistRequest();
		// The request id holds a space and an ampersand to check form encoding: space becomes +
		// and & becomes %26.
		request.setPlaylistParams(2, 10, "id 1&x");
		String url = request.makeRequestUrl();
		String prefix = "http://music.example/service/audio/recommend?";
		assertTrue(url, url.startsWith(prefix));
		// The query is compared as a set, so parameter order does not matter.
		Set<String> query = new HashSet<>(Arrays.asList(url.substring(prefix.length()).split("&")));
		assertTrue(url, query.containsAll(Arrays.asList("audio_type=2", "size=10", "requestId=id+1%26x",
				"lat=39.9", "lon=116.4")));
		assertTrue(url, query.stream().anyMatch(p -> p.startsWith("deviceid=")));
		// Fields whose names start with this$ must not become parameters.
		assertFalse(url, query.stream().anyMatch(p -> p.startsWith("this$")));

		// A field left null is not sent.
		assertFalse(new MusicPlaylistRequest().makeRequestUrl().contains("requestId"));
	}

	@Test
	public void postIsParsedAndHandedToTheMainThread() throws Exception {
		final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/traffic";
		BasePostRequest request = new BasePostRequest() {
			@Override
			public Object parse(String result) throws JSONException {
				TrafficResponse response = new TrafficResponse();
				response.parse(result);
				return response;
			}

			@Override
			public String makeRequestUrl() {
				return url;
			}

			@Override
			public byte[] getBody() {
				return "{\"q\":1}".getBytes(StandardCharsets.UTF_8);
			}

			@Override
			public ParamEntity getParamEntity() {
				// No param entity; the body comes from getBody alone.
				return null;
			}
		};
		final Result result = new Result();
		// send is expected to answer on the main thread, so the wait idles the main looper.
		HttpTrigger.send(request, result);
		result.awaitOnMainLooper();
		assertEquals("POST {\"q\":1}", postedBody.get());
		assertTrue(result.onMainThread);
		TrafficResponse response = (TrafficResponse) result.value;
		assertEquals(2000, response.getServiceStatus());
		// The parsed overview ends with a full-width comma that TrafficResponse adds.
		assertEquals("前方拥堵，", response.getOverview());
	}

	@Test
	public void errorStatusReachesOnFailureOffTheMainThread() throws Exception {
		Result result = new Result();
		// sendInNoneUIThread calls back off the main thread, so plain polling is enough and
		// onMainThread must stay false.
		HttpTrigger.sendInNoneUIThread(
				new ByteArrayGetRequest("http://127.0.0.1:" + server.getAddress().getPort() + "/broken"), result);
		result.await();
		// The HTTP status itself reaches onFailure as the code.
		assertEquals(Integer.valueOf(503), result.failure);
		assertFalse(result.onMainThread);
	}

	/**
	 * Reads the stream to its end and decodes it as UTF-8.
	 */
	private static String read(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		return out.toString("UTF-8");
	}

	private static class Result extends ResponseHandler<Object> {
		volatile Object value;
		volatile Integer failure;
		volatile boolean onMainThread;
		volatile boolean done;

		@Override
		public void onSuccess(Object result, boolean fromCache) {
			value = result;
			finish();
		}

		@Override
		public void onFailure(int code) {
			failure = code;
			finish();
		}

		private void finish() {
			// done is written last, so a waiter that sees it set also sees the other volatile
			// fields.
			onMainThread = Looper.myLooper() == Looper.getMainLooper();
			done = true;
		}

		void awaitOnMainLooper() throws InterruptedException {
			long end = System.currentTimeMillis() + 10000;
			while (!done && System.currentTimeMillis() < end) {
				// Runs queued main-looper tasks each round; without it a callback posted to the
				// main thread would never run.
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			// Fails after 10 s instead of hanging.
			assertTrue("no answer within 10 s", done);
		}

		void await() throws InterruptedException {
			long end = System.currentTimeMillis() + 10000;
			while (!done && System.currentTimeMillis() < end) {
				Thread.sleep(10);
			}
			assertTrue("no answer within 10 s", done);
		}
	}
}
