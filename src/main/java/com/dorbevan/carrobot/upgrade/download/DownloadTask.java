/*
 * Downloads info.url into info.filePath with resume support. An existing file equal in length to
 * info.size is reported complete without a request, and a longer one is deleted and fetched again.
 * Otherwise a Range request from the current length appends to the file, and the file is reset if
 * the server replies with something other than 206. Progress is reported for each 2 KB chunk.
 * cancel() clears the listener and stops the loop between chunks.
 */
package com.dorbevan.carrobot.upgrade.download;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class DownloadTask implements Runnable{
	
	DownloadListener listener;
	private UpgradeInfo info;
	private OkHttpClient client = null;
	/**
	 * "rwd" makes each write to the file content go synchronously to storage.
	 */
	private static String fileMode = "rwd";
	/**
	 * Volatile so that a cancel from another thread is seen by the read loop; the finally block
	 * also sets it, so running the same instance again fails the start check.
	 */
	private volatile boolean cancelled = false;
	
	public DownloadTask(UpgradeInfo info, DownloadListener listener, OkHttpClient client){
		this.listener = listener;
		this.info = info;
		this.client = client;
	}

	/**
	 * Dropping the listener stops all further callbacks, not just progress.
	 */
	public synchronized void cancel() {
		this.listener = null;
		if(!cancelled) {
			this.cancelled = true;
		}
	}
	
	@Override
	public void run() {
		// Missing URL, path or client, or a task that was already cancelled or has already run,
		// reports error 0.
		if(TextUtils.isEmpty(info.url) || TextUtils.isEmpty(info.filePath) 
				|| client == null || cancelled) {
			if(listener != null) {
				listener.onError(0);
			}
			return;
		}
		
		InputStream is = null;
		RandomAccessFile out = null;
		long curSize = 0, total = 0;
		try {
			File outFile = new File(info.filePath);
			if (!outFile.exists()) {
				boolean ret = outFile.createNewFile();
				if (!ret) {
					if(listener != null) {
						listener.onError(0);
					}
					return;
				}
			}
			out = new RandomAccessFile(info.filePath, fileMode);
			curSize = out.length();
			// Example with info.size 1000: a 1000-byte file completes immediately; a 1200-byte
			// file is deleted and restarted from 0; a 400-byte file resumes with "bytes=400-".
			if (curSize >= info.size) {
				if(curSize > info.size) {
					out.close();
					outFile.delete();
					out = new RandomAccessFile(info.filePath, fileMode);
					curSize = 0;
				} else {
					if(listener != null) {
						listener.onComplete();
					}
					return;
				}
			}
			StringBuffer buffer = new StringBuffer(info.url);
			buffer.append("?&apkname=").append(info.zipName);
			// 断点续传：从已下载的位置开始请求
			Request request = new Request.Builder().url(buffer.toString())
					.header("RANGE", "bytes=" + curSize + "-")
					.build();
			// The write position is set before the request so appended bytes follow the existing
			// data.
			out.seek(curSize);
			Response resp = client.newCall(request).execute();
			if (!resp.isSuccessful()) {
				resp.close();
				if(listener != null) {
					listener.onError(4);
				}
				return;
			}
			// A 200 reply carries the whole file, so any partial data is truncated to avoid
			// appending a full copy after it.
			if (resp.code() != 206 && curSize > 0) {
				out.setLength(0);
				out.seek(0);
				curSize = 0;
			}
			ResponseBody response = resp.body();
			if (response != null) {
				if(total <= 0) {
					total = response.contentLength();
				}
				is = response.byteStream();
				BufferedInputStream bis = new BufferedInputStream(is);
				byte[] buf = new byte[2048];
				int len;
				while ((len = bis.read(buf)) > 0 && !cancelled) {
					out.write(buf, 0, len);
					curSize += len;
					total += len;
					if (listener != null) {
						// The expected size from UpgradeInfo is reported as the total, not the
						// response's content length.
						listener.onProgress(info.size, curSize);
					}
				}
				
				if(cancelled) {
					if(listener != null) {
						listener.onError(0);
					}
			    }
			    	
				if(listener != null) {
					listener.onComplete();
				}
			}
			return;
		} catch (FileNotFoundException e) {
			if(listener != null) {
				listener.onError(0);
			}
			return;
		} catch (IOException e) {
			if(listener != null) {
				listener.onError(4);
			}
			return;
		} finally {
			cancelled = true;
			try {
				if(out != null) {
					out.close();
				}
				if(is != null) {
					is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
}
