package com.dorbevan.aibase.http.base;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A parsed reply. The service answers JSON whose "status" is 2000 on success; parseHeader reads
 * that status, which getServiceStatus then gives.
 */
public abstract class BaseResponse {

	private int serviceStatus;

	public abstract void parse(String result) throws JSONException;

	/** Reads the reply's "status" (0 when it has none); throws when the reply is not a JSON object. */
	public void parseHeader(String result) throws JSONException {
		serviceStatus = new JSONObject(result).optInt("status");
	}

	public int getServiceStatus() {
		return serviceStatus;
	}
}
