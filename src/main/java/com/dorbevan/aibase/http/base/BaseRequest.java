package com.dorbevan.aibase.http.base;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dorbevan.aibase.http.http.ParamEntity;
import com.dorbevan.aibase.http.http.ResponseHandler;
import com.dorbevan.aibase.http.http.URLBuilder;

import org.json.JSONException;

import java.io.UnsupportedEncodingException;

/**
 * The volley request under BaseGetRequest and BasePostRequest. Its URL is made when the request
 * is queued, by makeRequestUrl (from the param entity unless a subclass says otherwise); the reply
 * body, read as text, goes through parse, and what parse returns goes to the ResponseHandler that
 * HttpTrigger attached.
 */
public abstract class BaseRequest<T> extends Request<T> {

	private ResponseHandler<Object> handler;
	private boolean deliverOnUiThread;
	private volatile boolean fromCache;
	private String url;

	protected BaseRequest(int method) {
		super(method, null, null);
	}

	/** Turns the reply body into the object the handler receives. */
	public abstract Object parse(String result) throws JSONException;

	/** The parameters and address of the request; see URLBuilder. */
	public abstract ParamEntity getParamEntity();

	public String makeRequestUrl() {
		return URLBuilder.build(getParamEntity());
	}

	/** Attaches the handler; on the main thread or on a worker thread it is called. Used by HttpTrigger. */
	@SuppressWarnings("unchecked")
	public void setResponseHandler(ResponseHandler<?> handler, boolean deliverOnUiThread) {
		this.handler = (ResponseHandler<Object>) handler;
		this.deliverOnUiThread = deliverOnUiThread;
	}

	public boolean isDeliverOnUiThread() {
		return deliverOnUiThread;
	}

	@Override
	public String getUrl() {
		String redirect = super.getUrl();
		if (redirect != null) {
			return redirect;
		}
		if (url == null) {
			url = makeRequestUrl();
		}
		return url;
	}

	/** Volley marks where each answer comes from: the cache dispatcher's hit, or the network. */
	@Override
	public void addMarker(String tag) {
		super.addMarker(tag);
		if ("cache-hit".equals(tag)) {
			fromCache = true;
		} else if ("network-queue-take".equals(tag)) {
			fromCache = false;
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		try {
			String body = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
			return Response.success((T) parse(body), HttpHeaderParser.parseCacheHeaders(response));
		} catch (JSONException | UnsupportedEncodingException | RuntimeException e) {
			return Response.error(new ParseError(e));
		}
	}

	@Override
	protected void deliverResponse(T result) {
		if (handler != null) {
			handler.onSuccess(result, fromCache);
		}
	}

	@Override
	public void deliverError(VolleyError error) {
		if (handler != null) {
			handler.onFailure(error.networkResponse != null ? error.networkResponse.statusCode
					: ResponseHandler.NO_RESPONSE);
		}
	}
}
