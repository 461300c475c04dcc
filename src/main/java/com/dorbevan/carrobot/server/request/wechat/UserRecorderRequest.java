package com.dorbevan.carrobot.server.request.wechat;

import android.os.Build;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.FileUtil;
import com.dorbevan.aibase.http.base.BaseParamEntity;
import com.dorbevan.aibase.http.base.BasePostRequest;
import com.dorbevan.aibase.http.http.ParamEntity;
import com.dorbevan.aibase.http.http.URLBuilder;
import com.dorbevan.carrobot.server.response2.UserRecorderResponse;

import java.io.File;
import java.util.Map;

import org.json.JSONException;

public class UserRecorderRequest extends BasePostRequest {

	private String fileName;
	private byte[] audioData;
	private int duration;

	@Override
	public Object parse(String result)throws JSONException {
		return parseResponse(result);
	}
	/**
	 * Must run before getHeaders and getBody; until it does, the body is null and the header name
	 * is built from the text "null".
	 */
	public void loadFile(String path, int duration) {
		File file = new File(path);
		fileName = file.getName();
		audioData = FileUtil.readFile(file);
		this.duration = duration;
	}

	@Override
	public ParamEntity getParamEntity() {
		// The request parameters carry uptype "voice" and vlen set to the duration passed to
		// loadFile.
		return new UserRecorderRequestParam("voice", duration);
	}

	public UserRecorderResponse parseResponse(String response) throws JSONException {
		UserRecorderResponse userRecorderResponse = new UserRecorderResponse();
		userRecorderResponse.parse(response);
		return userRecorderResponse;
	}
	
	@Override
	public Map<String, String> getHeaders() {
		Map<String, String> headers = super.getHeaders();

		String HashName = Build.SERIAL + "_" + fileName;

		// The file name is the hash of serial plus file name with any minus sign dropped, so
		// hashes -1234 and 1234 both give "1234.mp3".
		headers.put("FileName", String.valueOf(HashName.hashCode()).replace("-", "")+".mp3");
		AILog.d("UserRecorderRequest", "header:"+headers);
		return headers;
	}

	@Override
	public byte[] getBody() {
		// The body is the whole file as read by loadFile.
		return audioData;
	}

	@URLBuilder.Path(host = "http://api.example/service/",
			url = "wx/v1/upload")
	private static class UserRecorderRequestParam extends BaseParamEntity {

		private int vlen;
		private String uptype;

		public UserRecorderRequestParam(String uptype, int vlen) {
			this.vlen = vlen;
			this.uptype = uptype;
		}
	}

}
