/*
 * Sends each query with the current city to a remote chat service over HTTP and turns the JSON
 * answer into plain text for speech. Each start creates a fresh response handler and arms the
 * 5-second timeout. The response path (takeCallback) and onTimeout both take and clear the stored
 * callback under the object's lock, so at most one of them reports per start. Responses from a
 * handler that a later start or stop() has replaced are dropped.
 */
package com.dorbevan.aichat.impl;

import android.content.Context;
import android.text.TextUtils;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.logger.LogLevel;
import com.dorbevan.aibase.http.http.HttpTrigger;
import com.dorbevan.aibase.http.http.ResponseHandler;
import com.dorbevan.aichat.ChatCallback;
import com.dorbevan.aichat.base.BaseChat;
import com.dorbevan.aichat.bean.ChatInfo;
import com.dorbevan.aichat.impl.request.TuringRequest;
import com.dorbevan.aichat.impl.turing.TuringResponse;
import com.dorbevan.ailbs.bean.PoiInfo;
import com.dorbevan.carrobot.amap.LocationManager2;
import com.dorbevan.carrobot.wechat.utils.HtmlTextExtractor;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class TuringChat extends BaseChat {
    private TuringResponseHandler handler;
    private ChatCallback callback;

    private final int retryCount = 2;
    private final String weatherPatternText =
            "[0-9]+/[0-9]+\\s*周[一|二|三|四|五|六|七|日|天|末]\\s*,\\s*[0-9]+-[0-9]+°";
    private final Pattern weatherPattern = Pattern.compile(weatherPatternText);

    public void init(Context context) {
    }

    @Override
    public void start(String input, ChatCallback callback) {
        // The city comes from the current POI and stays null when none is known, so the request
        // then carries no loc.
        PoiInfo poi = LocationManager2.getInstance().getCurrentPoi();
        String location = null;
        if (poi != null) {
            location = poi.getCityName();
        }
        TuringRequest request = new TuringRequest(location, input);
        TuringResponseHandler newHandler;
        // Callback, handler and timer are replaced together under the same lock that takeCallback
        // and onTimeout use, so those see either the old query's state or the new one's; the HTTP
        // send then runs outside the lock.
        synchronized (this) {
            this.callback = callback;
            handler = new TuringResponseHandler();
            handler.setQuery(input);
            newHandler = handler;
            super.startTimeout(input, callback);
        }
        HttpTrigger.sendInNoneUIThread(request, newHandler);
        AILog.d("TuringChat", "Turing start (city:" + location +", input:" + input + ")", LogLevel.RELEASE);
    }
    
    @Override
    public void stop() {
        // Clearing handler makes takeCallback reject the in-flight response, and clearing callback
        // leaves a later onTimeout nothing to report.
        super.cancelTimeout();
        callback = null;
        if (handler != null) {
            handler.setQuery(null);
            handler = null;
        }
        AILog.d("TuringChat", "Turing stop", LogLevel.RELEASE);
    }

    public void destroy() {
        // Only cancels the timer; ChatManager calls stop first to drop the callback and handler.
        super.cancelTimeout();
        AILog.d("TuringChat", "Turing destroy", LogLevel.RELEASE);
    }

    @Override
    public void onTimeout(String input, ChatCallback callback) {
        AILog.e("TuringChat", "Turing timeout", LogLevel.RELEASE);
        ChatCallback cb;
        synchronized (this) {
            cb = this.callback;
            this.callback = null;
            if (handler != null) {
                handler.setQuery(null);
            }
        }
        if (cb != null) {
            cb.onResult(new ChatInfo(input, "", ChatInfo.STATUS.ERROR));
        }
    }

    /**
     * Hands the callback only to the handler created by the latest start, and cancels the timeout
     * for it. Clearing the field means a second answer or a timeout then gets null.
     */
    private synchronized ChatCallback takeCallback(TuringResponseHandler owner) {
        if (owner != handler) {
            return null;
        }
        super.cancelTimeout();
        ChatCallback cb = callback;
        callback = null;
        return cb;
    }

    private class TuringResponseHandler extends ResponseHandler {
        private String query;

        @Override
        public void onSuccess(Object response, boolean fromCache) {
            handleSuccess((TuringResponse) response, fromCache);
        }

        public void setQuery(String query) {
            this.query = query;
        }

        public void handleSuccess(TuringResponse response, boolean fromCache) {
            // The callback is claimed before parsing so the timeout stops even when parsing fails;
            // parsing still runs when cb is null, and only the report is skipped.
            ChatCallback cb = takeCallback(this);
            String data = response.getResult();
            AILog.d("ResponseHandler", "Turing success " + data, LogLevel.RELEASE);
            String output = "";
            try {
                JSONObject jsonObject = new JSONObject(data);
                int code = jsonObject.optInt("code");
                // A code in the error list gets a fixed fallback phrase instead of the service
                // text, yet is still reported as OK.
                if (isErrorCode(code)) {
                    output = "我有点懵了。";
                } else {
                    output = jsonObject.optString("text");
                    // HTML is stripped first so the weather pattern sees plain text.
                    output = HtmlTextExtractor.toPlainText(output);
                    output = formatWeather(output);
                }
            } catch (JSONException e) {
                // Unparsable JSON is reported as ERROR with empty output.
                e.printStackTrace();
                if (cb != null) {
                    cb.onResult(new ChatInfo(query, "", ChatInfo.STATUS.ERROR));
                }
                return;
            }
            if (cb != null) {
                cb.onResult(new ChatInfo(query, output, ChatInfo.STATUS.OK));
            }
        }

        @Override
        public void onFailure(int rCode) {
            ChatCallback cb = takeCallback(this);
            AILog.d("ResponseHandler", "Turing failed " + rCode, LogLevel.RELEASE);
            if (cb != null) {
                cb.onResult(new ChatInfo(query, String.valueOf(rCode), ChatInfo.STATUS.ERROR));
            }
        }
    }

    /**
     * Any code outside this list counts as success, including 0, which optInt returns when code is
     * absent.
     */
    private boolean isErrorCode(int code) {
        return code == 40001 || code == 40002 || code == 40004 || code == 40007;
    }

    /**
     * When the text holds a forecast such as 10/1 周一,20-25°, it keeps only the first two non-empty
     * ;-separated days and rewrites their separators as words. For example, "10/1 周一,20-25°;10/2
     * 周二,18-24°;10/3 ..." becomes "10月1日，周一，20到25度；10月2日，周二，18到24度；". Text without a match comes
     * back unchanged.
     */
    private String formatWeather(String input) {
        final int days = 2;
        if (weatherPattern.matcher(input).find()) {
            int count = 0;
            String output = "";
            String[] list = input.split(";");
            if (list != null) {
                for (String item : list) {
                    if (count < days) {
                        if (!TextUtils.isEmpty(item)) {
                            // Replacing \s*周 puts the day marker after the date and a space before
                            // the weekday; the later \s+ step turns that space into a comma.
                            output = output + item.replaceAll("\\s*周", "日 周") + "；";
                            count++;
                        }
                    } else {
                        break;
                    }
                }
            }

            output = output.replace("/", "月")
                    .replace("-", "到")
                    .replace("°", "度")
                    .replaceAll("\\s+", "，")
                    .replace(",", "，");

            return output;
        }

        return input;
    }
}
