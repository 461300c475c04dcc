/*
 * Asks an update server for upgrade settings and returns the "data" part of its JSON reply.
 * fetchUpdateInfo builds the URL from server and params, sends message through postRequest, and
 * retries with a growing pause. postRequest does one POST and returns the body only for HTTP 200.
 */
package com.dorbevan.fotaupgrade.app;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dorbevan.aibase.common.AILog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import org.json.JSONObject;

public class UpgradeChecker {

	/**
	 * Returns the "data" string of the first reply whose "status" field is "2000", or null when
	 * every attempt fails. A null message throws inside the try and ends the loop at once.
	 */
	public static String fetchUpdateInfo(Context context, String server, String params, String message)
	{
		AILog.d("UpgradeCheckUtil", "checkUpdate()");
		String result = null;
		String outputMsg = null;

		boolean bSuccess = false;
		int count = 0;

		// up to six attempts, waiting a little longer after each failed one
		do
		{
			// count is tested before it grows, so the values 0 to 5 pass and the check at count 6
			// stops the loop.
			if(bSuccess || (count++) > 5)
				break;

			try
			{
				String path = server + "update_apks/v1/get_conf?" + params + "&zipver=";
				AILog.i("UpgradeCheckUtil", "BaiduBindBiz url:" + path);
				AILog.i("UpgradeCheckUtil", "BaiduBindBiz message:" + message);

				result = postRequest(path, message.getBytes(), false);

				if(!TextUtils.isEmpty(result))
				{
					JSONObject resultJson  = new JSONObject(result);
					AILog.i("UpgradeCheckUtil", "BaiduBindBiz result:" + result);
					// An empty body, or a reply with another status, falls through to the error
					// log and the pause, and is then retried.
					if("2000".equals(resultJson.optString("status")))
					{
						bSuccess = true;
						outputMsg = resultJson.optString("data");

						break;
					}
				}

				AILog.e("UpgradeCheckUtil", "BaiduBindBiz Net_Error,Please Check net connection!There will connect short time later!");
			}
			catch (ConnectException e)
			{
				AILog.e("UpgradeCheckUtil", "STATUS_REQUEST_TIMEOUT_ERR getHttpReq(), ConnectException", e);
			}
			catch (SocketTimeoutException e)
			{
				AILog.e("UpgradeCheckUtil", "STATUS_RESPONSE_TIMEOUT_ERR getHttpReq(), SocketTimeoutException", e);
			}
			catch (Exception e)
			{
				// Any other failure, such as a reply that is not JSON or another IOException from
				// postRequest, stops retrying.
				AILog.e("UpgradeCheckUtil", "DeviceGenerateBiz ERROR:", e);
				break;
			}

			try
			{
				// The pause grows with the attempt count: 5 s after the first attempt, 10 s after
				// the second. An interrupt only cuts the pause short.
				Thread.sleep(count * 5000);
			}
			catch (InterruptedException e)
			{
				AILog.e("UpgradeCheckUtil", "DeviceGenerateBiz ERROR InterruptedException:", e);
			}
		}
		while(!bSuccess);

		AILog.d("UpgradeCheckUtil", "result:" + result + ", updateInfoJson:" + outputMsg);
		return outputMsg;
	}

	/**
	 * Returns the body of a POST to path with its line breaks removed, or null for a non-200
	 * status, an unknown host or a failure while closing. Other IOExceptions, including connect
	 * and read timeouts, reach the caller, and this is what lets fetchUpdateInfo retry them.
	 */
	public static String postRequest(String path, byte[] message, boolean debug) throws IOException {
		BufferedInputStream input = null;
		OutputStream output = null;
		BufferedReader reader = null;
		HttpURLConnection connection = null;
		String result = null;

		try {

			URL url = new URL(path);
			connection = (HttpURLConnection) url.openConnection();

			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");

			connection.addRequestProperty("http.socket.timeout", "600000");

			connection.setRequestProperty("content-type", "text/json");
			if(debug)
				connection.setRequestProperty("Content-Encoding", "gzip");
			output = connection.getOutputStream();
			output.write(message);
			output.flush();
			output.close();

			if(connection.getResponseCode() == 200){
				input = new BufferedInputStream(connection.getInputStream());
				reader = new BufferedReader(new InputStreamReader(input));
				StringBuilder builder = new StringBuilder();
				String newLine = null;
				while ((newLine = reader.readLine()) != null) {
					builder.append(newLine);
				}
				result = builder.toString();
			}else{
				// The error stream is opened only so that the finally block closes it; result
				// stays null.
				input = new BufferedInputStream(connection.getErrorStream());
				Log.e("UpgradeCheckUtil",path + "get error result:"+result);
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
			Log.e("UpgradeCheckUtil", "STATUS_NETWORK_ERR getHttpReq(), UnknownHostException", e);
		}catch (UnsupportedEncodingException e) {
			Log.e("UpgradeCheckUtil", "UnsupportedEncodingException getHttpReq(), UnsupportedEncodingException", e);
		} catch (IllegalStateException e) {
			Log.e("UpgradeCheckUtil", "IllegalStateException getHttpReq(), IllegalStateException", e);
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
				if (input != null) {
					input.close();
				}
				if (output != null) {
					output.close();
				}
				if (connection != null) {
					connection.disconnect();
				}

			} catch (IOException e) {
				Log.e("UpgradeCheckUtil","HttpClient execute close exception", e);
				return null;
			}
		}
		return result;
	}

}
