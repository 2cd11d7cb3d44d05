/*
 * Stand-in for the Azure Mobile Services Android SDK 1.x (MobileServiceTable): only the members this app
 * calls. The table collects the query parameters and the order, then execute() runs
 * GET <url>tables/<name>?<parameters>&$orderby=<field> asc|desc and reads the JSON array of rows into E with Gson.
 */
package com.microsoft.windowsazure.mobileservices;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

public class MobileServiceTable<E> {

    private final MobileServiceClient client;
    private final String name;
    private final Class<E> clazz;
    private final StringBuilder query = new StringBuilder();

    MobileServiceTable(MobileServiceClient client, String name, Class<E> clazz) {
        this.client = client;
        this.name = name;
        this.clazz = clazz;
    }

    public MobileServiceTable<E> parameter(String name, String value) {
        MobileServiceClient.appendParameter(query, name, value);
        return this;
    }

    public MobileServiceTable<E> orderBy(String field, QueryOrder order) {
        query.append(query.length() == 0 ? '?' : '&').append("$orderby=")
                .append(MobileServiceClient.encode(field + (order == QueryOrder.Ascending ? " asc" : " desc")));
        return this;
    }

    public void execute(TableQueryCallback<E> callback) {
        final String path = "tables/" + name + query;
        MobileServiceClient.EXECUTOR.execute(() -> {
            List<E> rows = null;
            Exception error = null;
            try {
                rows = new ArrayList<>();
                Gson gson = new Gson();
                for (JsonElement row : JsonParser.parseString(client.request("GET", path, null)).getAsJsonArray()) {
                    rows.add(gson.fromJson(row, clazz));
                }
            } catch (Exception e) {
                rows = null;
                error = e;
            }
            callback.onCompleted(rows, rows == null ? -1 : rows.size(), error, null);
        });
    }
}
