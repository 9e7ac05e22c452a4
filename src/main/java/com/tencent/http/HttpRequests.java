/*
 * Sends one mixing request on the calling thread and reports it through a callback. mergeStream
 * puts appid, the current Unix second and the caller's sign in the query string of the base URL
 * and POSTs requestParam as UTF-8 JSON. It reads the body from the input stream or, for status 400
 * and up, the error stream, parses it with fastjson into MergeStream and calls back once after
 * disconnecting.
 */
package com.tencent.http;

import com.alibaba.fastjson.JSON;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Calls the stream mixing HTTP API under baseUrl, on the calling thread.
 */
public class HttpRequests {

    private final String mBaseUrl;

    public interface OnResponseCallback<T> {
        void onResponse(int retCode, String retMsg, T data);
    }

    public HttpRequests(String baseUrl) {
        mBaseUrl = baseUrl;
    }

    /**
     * POSTs requestParam as JSON. t is the current Unix second, the one the caller has just
     * signed. A transport error calls back with retCode -1 and null data.
     */
    public void mergeStream(Integer appId, String sign, JSONObject requestParam, OnResponseCallback<HttpResponse.MergeStream> callback) {
        long t = System.currentTimeMillis() / 1000;
        HttpURLConnection connection = null;
        HttpResponse.MergeStream data = null;
        String retMsg;
        try {
            connection = (HttpURLConnection) new URL(mBaseUrl + "?appid=" + appId + "&t=" + t + "&sign=" + sign).openConnection();
            connection.setRequestMethod("POST");
            // Five seconds each to connect and to read; a timeout is an IOException and ends with
            // retCode -1.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(requestParam.toString().getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // getErrorStream may return null; try-with-resources skips closing a null resource and
            // the loop checks in, so the body stays empty.
            try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                byte[] buffer = new byte[4096];
                for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            // retCode follows only whether the body parsed: an HTTP 401 with a JSON body still
            // gives 0, with the API's own result in data.code, while an empty body parses to null
            // and gives -1.
            data = JSON.parseObject(body.toString("UTF-8"), HttpResponse.MergeStream.class);
            retMsg = connection.getResponseMessage();
        } catch (IOException | RuntimeException e) {
            // Parsing errors are RuntimeExceptions and land here too, with their text as retMsg
            // and data still null.
            retMsg = e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        callback.onResponse(data == null ? -1 : 0, retMsg, data);
    }
}
