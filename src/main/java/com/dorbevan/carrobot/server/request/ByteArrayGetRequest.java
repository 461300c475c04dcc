/*
 * Volley GET request that returns the raw response body as bytes, fetching the URL given to the
 * constructor and supplying no parameter entity.
 */
package com.dorbevan.carrobot.server.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dorbevan.aibase.http.base.BaseGetRequest;
import com.dorbevan.aibase.http.http.ParamEntity;

public class ByteArrayGetRequest extends BaseGetRequest<byte[]> {
    private String url;

    @Override
    public Object parse(String result) {
        return parseBytes(result);
    }

    public ByteArrayGetRequest(String url) {
        this.url = url;
    }

    public byte[] parseBytes(String result) {
        return null;
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        // The body bytes are passed through unchanged, and cache headers come from Volley's
        // HttpHeaderParser, so caching follows the server's response headers.
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    public ParamEntity getParamEntity() {
        return null;
    }

    @Override
    public String makeRequestUrl() {
        return url;
    }
}
