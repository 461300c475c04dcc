package com.dorbevan.aibase.http.base;

import java.util.HashMap;
import java.util.Map;

/** A POST request: the body is what getBody returns (none unless a subclass gives one); never cached. */
public abstract class BasePostRequest extends BaseRequest<Object> {

	public BasePostRequest() {
		super(Method.POST);
		setShouldCache(false);
	}

	/** A new map on each call, to which a subclass adds its own headers. */
	@Override
	public Map<String, String> getHeaders() {
		return new HashMap<String, String>();
	}
}
