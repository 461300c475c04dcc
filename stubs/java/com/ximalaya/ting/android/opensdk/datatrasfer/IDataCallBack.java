package com.ximalaya.ting.android.opensdk.datatrasfer;

/**
 * Stand-in for the Ximalaya open SDK's request callback (see CommonRequest): the result, or an
 * error code with its message. Called on the main thread.
 */
public interface IDataCallBack<T> {
	void onSuccess(T result);

	void onError(int code, String message);
}
