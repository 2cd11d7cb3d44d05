package de.rennemex.mlfbase.service.tasks.helper;

import de.rennemex.mlfbase.utility.Logger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The app's HTTP calls, over one shared OkHttp client.
 */
public class RequestHelper {

    private static RequestHelper instance;

    private final OkHttpClient client = new OkHttpClient();

    public static synchronized RequestHelper getInstance() {
        if (instance == null) {
            instance = new RequestHelper();
        }
        return instance;
    }

    /**
     * Synchronous GET; null when the request fails.
     */
    public Response getResponseFromUrl(String url) {
        return execute(new Request.Builder().url(url).build());
    }

    /**
     * Synchronous GET that sends the PE API app key in the "AppKey" header; null when the request
     * fails.
     */
    public Response getResponseFromUrl(String url, String appKey) {
        return execute(new Request.Builder().url(url).header("AppKey", appKey == null ? "" : appKey).build());
    }

    /**
     * Asynchronous POST of the params as a form body; null values are left out.
     */
    public void getResponseFromUrl(String url, HashMap<String, String> params, Callback callback) {
        FormBody.Builder body = new FormBody.Builder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (param.getValue() != null) {
                body.add(param.getKey(), param.getValue());
            }
        }
        client.newCall(new Request.Builder().url(url).post(body.build()).build()).enqueue(callback);
    }

    private Response execute(Request request) {
        try {
            return client.newCall(request).execute();
        } catch (IOException e) {
            Logger.LogError("Request to " + request.url() + " failed: " + e.getMessage());
            return null;
        }
    }
}
