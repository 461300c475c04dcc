/*
 * Prepares an on-device grammar compile request with core type "cn.gram" and no recorder. The
 * caller sets the eBNF grammar text and the output file path, and toJSON writes both into the
 * inherited reqJson before deferring to the parent. Both setters reject null or empty input with a
 * log line and keep the previous value.
 */
package com.quavador.param;

import android.text.TextUtils;

import com.quavador.common.JSONUtil;
import com.quavador.common.Log;
import com.quavador.speech.SpeechParams;

import org.json.JSONObject;

public class LocalGrammarParams extends SpeechParams {

	private static final String KEY_OUTPUT_PATH = "outputPath";
	private static final String KEY_EBNF = "ebnf";
	public static final String TAG = "LocalGrammarParams";
	public static final String DEFAULT_OUTPUT_NAME = "local.net.bin";

	private String outputPath;
	/**
	 * eBNF格式的grammar语法
	 */
	private String ebnf;

	public LocalGrammarParams() {
		setCoreType("cn.gram");
		setType("native");
		setTag(TAG);
		setUseRecorder(false);
	}

	public String getOutputPath() {
		return outputPath;
	}

	public String getEbnf() {
		return ebnf;
	}

	/**
	 * 设置语法编译结果的输出路径
	 * @param outputPath 输出文件全路径
	 */
	public void setOutputPath(String outputPath) {
		// TextUtils.isEmpty is true for both null and "", so neither can overwrite a previously
		// set path.
		if (TextUtils.isEmpty(outputPath)) {
			Log.e(TAG, "Invalid outputPath");
		} else {
			this.outputPath = outputPath;
		}
	}

	/**
	 * 设置eBNF格式的语法
	 * @param ebnf eBNF格式的语法
	 */
	public void setEbnf(String ebnf) {
		if (TextUtils.isEmpty(ebnf)) {
			Log.e(TAG, "Invalid ebnf");
		} else {
			this.ebnf = ebnf;
		}
	}

	@Override
	public JSONObject toJSON() {
		// If a setter never accepted a value, the field passed here is still null.
		JSONUtil.putQuietly(reqJson, KEY_OUTPUT_PATH, outputPath);
		JSONUtil.putQuietly(reqJson, KEY_EBNF, ebnf);
		return super.toJSON();
	}
}
