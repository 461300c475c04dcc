/*
 * Receives a query's outcome: onSuccess gets the result, onFailure an error code and message, each
 * alongside the QueryOption.
 */
package com.dorbevan.ailbs.base.callback;

import com.dorbevan.ailbs.base.QueryOption;
import com.dorbevan.ailbs.base.QueryResult;

public interface ResultCallback {

	public void onSuccess(QueryOption qOption, QueryResult result);

	public void onFailure(QueryOption qOption, int error, String errMsg);
}
