package com.dorbevan.aibase.http.base;

/** A GET request; T is what parseNetworkResponse (by default parse of the body text) hands on. Replies may be cached. */
public abstract class BaseGetRequest<T> extends BaseRequest<T> {

	public BaseGetRequest() {
		super(Method.GET);
	}
}
