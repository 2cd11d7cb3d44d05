/*
 * Stand-in for the Azure Mobile Services Android SDK 1.x (MobileServiceClient): only the members this app
 * calls. Table queries (GET <url>tables/<name>?...) and custom APIs (<method> <url>api/<name>) go over plain
 * HTTP to the service URL it is given, with the application key in the X-ZUMO-APPLICATION header.
 * Requests run one after another on one background thread; each callback is called on that thread.
 */
package com.microsoft.windowsazure.mobileservices;

import android.content.Context;
import android.util.Pair;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MobileServiceClient {

    static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "MobileServiceClient");
        thread.setDaemon(true);
        return thread;
    });

    private final String url;
    private final String key;

    /**
     * The context is ignored here, while the SDK client keeps it. new URL only checks the URL's
     * form, and a trailing slash is added so paths can be appended.
     */
    public MobileServiceClient(String url, String key, Context context) throws MalformedURLException {
        new URL(url);
        this.url = url.endsWith("/") ? url : url + "/";
        this.key = key;
    }

    public <E> MobileServiceTable<E> getTable(String name, Class<E> clazz) {
        return new MobileServiceTable<>(this, name, clazz);
    }

    /** Sends body as JSON to api/<apiName>, with parameters (may be null) in the query string. */
    public void invokeApi(String apiName, JsonElement body, String httpMethod, List<Pair<String, String>> parameters,
                          ApiJsonOperationCallback callback) {
        StringBuilder query = new StringBuilder();
        if (parameters != null) {
            for (Pair<String, String> parameter : parameters) {
                appendParameter(query, parameter.first, parameter.second);
            }
        }
        final String path = "api/" + apiName + query;
        final String json = body == null ? null : body.toString();
        EXECUTOR.execute(() -> {
            JsonElement result = null;
            Exception error = null;
            try {
                result = JsonParser.parseString(request(httpMethod, path, json));
            } catch (Exception e) {
                error = e;
            }
            callback.onCompleted(result, error, null);
        });
    }

    String request(String method, String path, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url + path).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setRequestProperty("X-ZUMO-APPLICATION", key);
            connection.setRequestProperty("Accept", "application/json");
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            String text = read(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
            // A status of 400 or more ends in a plain IOException with the body text, where the
            // SDK reports a MobileServiceException.
            if (status >= 400) {
                throw new IOException("HTTP " + status + " for " + method + " " + path + ": " + text);
            }
            return text;
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int n; (n = stream.read(chunk)) != -1; ) {
                buffer.write(chunk, 0, n);
            }
            return buffer.toString("UTF-8");
        }
    }

    static void appendParameter(StringBuilder query, String name, String value) {
        query.append(query.length() == 0 ? '?' : '&').append(encode(name)).append('=').append(encode(value));
    }

    static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
