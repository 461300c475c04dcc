package com.dorbevan.aibase.http.http;

/**
 * What a request sent through {@link HttpTrigger} reports: the parsed reply, or a failure code
 * (the HTTP status of an error reply, or {@link #NO_RESPONSE} when no reply could be had or read).
 */
public abstract class ResponseHandler<T> {

	/** The failure code when there is no HTTP status: no connection, a timeout, a reply that did not parse. */
	public static final int NO_RESPONSE = -1;

	/** result is what the request parsed; fromCache is true when it came from the HTTP cache. */
	public abstract void onSuccess(T result, boolean fromCache);

	public abstract void onFailure(int code);
}
