package com.dorbevan.util;

import com.dorbevan.fotaupgrade.app.UpgradeChecker;

import java.io.IOException;

/**
 * Posts a text body to a server URL and returns the reply body on HTTP 200, null otherwise.
 * ConnectException and SocketTimeoutException reach the caller.
 */
public class HttpUtil {

    public static String request(String url, String message) throws IOException {
        return UpgradeChecker.postRequest(url, (message == null ? "" : message).getBytes("UTF-8"), false);
    }
}
