package com.dorbevan.aibase.http.base;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.dorbevan.aibase.AiBase;
import com.dorbevan.aibase.AiBasePrefHelper;
import com.dorbevan.aibase.phone.DeviceUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/** The parameters every request to the service carries. */
public class ComNetParam {

	/**
	 * "&deviceid=…&cmac=…&ver=…&vcode=…&model=…&os=…&lat=…&lon=…": the device's id, the paired car
	 * unit's MAC, this app's version name and code, the phone model and Android API level, and
	 * the last position. It starts with "&" so that it can follow a query or a "?" directly.
	 */
	public static String getCommonParam() {
		Context context = AiBase.getInst().getContext();
		String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		StringBuilder sb = new StringBuilder();
		sb.append("&deviceid=").append(encode(deviceId))
				.append("&cmac=").append(encode(AiBasePrefHelper.getCMacAddr(context)))
				.append("&ver=").append(encode(DeviceUtil.getPackageVersion(context)))
				.append("&vcode=").append(DeviceUtil.getPackageVersionCode(context))
				.append("&model=").append(encode(Build.MODEL))
				.append("&os=").append(Build.VERSION.SDK_INT)
				.append("&lat=").append(AiBase.getInst().getLatitude())
				.append("&lon=").append(AiBase.getInst().getLongitude());
		return sb.toString();
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
