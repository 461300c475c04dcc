package com.dorbevan.host;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Host stand-in for the device's web view (Robolectric's WebView neither fetches nor calls its
 * client): a URL given to loadUrl or reload is fetched over HTTP on a worker thread (an https URL of
 * a host of the name table from the backend stand-in, as an http one), then, on the main looper as
 * on a device, the client gets onPageStarted and onPageFinished, or onReceivedError when the fetch
 * fails (no connection, or a status other than 2xx). getTitle is the page's title.
 */
@Implements(WebView.class)
public class ShadowDeviceWebView extends ShadowWebView {

	private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	@RealObject
	private WebView realView;
	private volatile String title;

	@Implementation
	@Override
	protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
		super.loadUrl(url, additionalHttpHeaders);
		fetch(url);
	}

	@Implementation
	@Override
	protected void reload() {
		super.reload();
		if (getUrl() != null) {
			fetch(getUrl());
		}
	}

	@Implementation
	@Override
	protected String getTitle() {
		return title;
	}

	/** Fetches the page on a worker thread; the client is called on the main looper. */
	private void fetch(final String url) {
		title = null;
		final Handler main = new Handler(Looper.getMainLooper());
		Thread loader = new Thread(new Runnable() {
			@Override
			public void run() {
				int code;
				String result;
				try {
					URL u = new URL(url);
					if (u.getProtocol().equals("https") && namedHere(u.getHost())) {
						u = new URL("http", u.getHost(), u.getFile());
					}
					HttpURLConnection c = (HttpURLConnection) u.openConnection();
					int status = c.getResponseCode();
					if (status / 100 == 2) {
						Matcher m = TITLE.matcher(read(c.getInputStream()));
						result = m.find() ? m.group(1).trim() : url;
						code = 0;
					} else {
						result = "HTTP " + status;
						code = status == 404 ? WebViewClient.ERROR_FILE_NOT_FOUND : WebViewClient.ERROR_UNKNOWN;
					}
					c.disconnect();
				} catch (UnknownHostException e) {
					result = e.toString();
					code = WebViewClient.ERROR_HOST_LOOKUP;
				} catch (IOException e) {
					result = e.toString();
					code = WebViewClient.ERROR_CONNECT;
				}
				final int errorCode = code;
				final String text = result;
				main.post(new Runnable() {
					@Override
					public void run() {
						finish(url, errorCode, text);
					}
				});
			}
		}, "WebView " + url);
		loader.setDaemon(true);
		loader.start();
	}

	private void finish(String url, final int errorCode, final String text) {
		WebViewClient client = getWebViewClient();
		System.out.println("host: web view " + url + (errorCode == 0 ? " loaded: " : " failed: ") + text);
		if (errorCode == 0) {
			title = text;
		}
		if (client == null) {
			return;
		}
		client.onPageStarted(realView, url, null);
		if (errorCode == 0) {
			client.onPageFinished(realView, url);
			return;
		}
		final Uri uri = Uri.parse(url);
		client.onReceivedError(realView, new WebResourceRequest() {
			public Uri getUrl() { return uri; }
			public boolean isForMainFrame() { return true; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return false; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
		}, new WebResourceError() {
			public int getErrorCode() { return errorCode; }
			public CharSequence getDescription() { return text; }
		});
	}

	/** Whether the name table (the JVM's hosts file, stubs/hosts) names the host. */
	private static boolean namedHere(String host) throws IOException {
		String table = System.getProperty("jdk.net.hosts.file");
		return table != null && (" " + new String(Files.readAllBytes(Paths.get(table)), StandardCharsets.UTF_8)
				.replaceAll("\\s+", " ") + " ").contains(" " + host + " ");
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		while ((n = in.read(b)) > 0) {
			buf.write(b, 0, n);
		}
		in.close();
		return new String(buf.toByteArray(), StandardCharsets.UTF_8);
	}
}
