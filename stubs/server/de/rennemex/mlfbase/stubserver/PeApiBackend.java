package de.rennemex.mlfbase.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/**
 * Stand-in for the PE API article lookup (the config's PeApiUrl): GET ...?Ean=<code> answers
 * {"value":[article]} for the article that stubs/data/peapi/articles.json keeps under that EAN,
 * and {"value":[]} for an unknown one.
 */
public class PeApiBackend implements StubServer.Handler {
    private final StubServer server;

    public PeApiBackend(StubServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange ex, String path, Map<String, String> query, byte[] body) throws IOException {
        JsonObject articles = JsonParser.parseString(new String(Files.readAllBytes(server.data().resolve("peapi/articles.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        JsonArray value = new JsonArray();
        JsonElement article = articles.get(String.valueOf(query.get("Ean")));
        if (article != null) {
            value.add(article);
        }
        JsonObject reply = new JsonObject();
        reply.add("value", value);
        StubServer.send(ex, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
    }
}
