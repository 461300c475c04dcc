/*
 * Asks the upgrade server whether a package is available by posting an empty form body to the URL.
 * The common parameters and a fixed channel are appended to that URL. A successful reply is parsed
 * into UpgradeInfo and kept for getInfo. The listener gets onStart, then onError(5) on an I/O
 * failure, and then onFinish in every case.
 */
package com.dorbevan.carrobot.upgrade.download;

import android.text.TextUtils;

import com.dorbevan.aibase.http.base.ComNetParam;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class UpgradeCheckTask implements Runnable{

	DownloadListener listener;
	private OkHttpClient client = null;
	private String url;
	private UpgradeInfo info;
	private boolean finished = false;
	
	public UpgradeCheckTask(DownloadListener listener, OkHttpClient client, String url){
		this.listener = listener;
		this.url = url;
		this.client = client;
	}
	
	/**
	 * Null until a successful response has been parsed.
	 */
	public UpgradeInfo getInfo() {
		return info;
	}
	
	public synchronized void cancel() {
		this.listener = null;
		if(!finished) {
			finished = true;
		}
	}
	
	@Override
	public void run() {
		if(TextUtils.isEmpty(url) || client == null) {
			finished = true;
			if(listener != null) {
				listener.onError(0);
			}
		} else {
			fetchUpgradeInfo(listener);
		}
	}
	
	
	private boolean fetchUpgradeInfo(DownloadListener listener) {
		boolean ret = true;
		if(listener != null) {
			listener.onStart();
		}
		try {
			StringBuffer buffer = new StringBuffer(url);
            // The parameters go into the URL's query text while the POST body stays empty.
            buffer.append(ComNetParam.getCommonParam());
            buffer.append("&lite_channel=").append("C0006");
			RequestBody body = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded; charset=utf-8"), "");
			Request request = new Request.Builder()
					.url(buffer.toString())
					.post(body)
					.build();
			Response response = client.newCall(request).execute();
			if(response.isSuccessful()) {
				// parse returns an object even for invalid JSON, so info is non-null whenever the
				// reply was successful.
				this.info = UpgradeInfo.parse(response.body().string());
			}
			response.close();
		} catch (IOException e) {
			e.printStackTrace();
			if(listener != null) {
				listener.onError(5);
			}
		} finally {
			if(listener != null) {
				listener.onFinish();
			}
			// With no info the task is marked finished and returns false; run ignores this result.
			if(this.info == null) {
				finished = true;
				ret = false;
			}
			return ret;
		}
	}

}
