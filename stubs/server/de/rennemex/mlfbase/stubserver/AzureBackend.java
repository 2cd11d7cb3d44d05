package de.rennemex.mlfbase.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

/**
 * Stand-in for the Azure Mobile Services cache in front of the app's portal (under /azure/). Tables
 * ConfigCache (the config) and ArticleCache (a module's data, by Query = the module's data URL) answer
 * one row {"id","Value","Hash"}, with Value "304" when the Hash sent is the current one.
 * api/checkforimageupdates answers the current hash of each image file queried. The refresh APIs
 * (refreshconfigcache, refresharticlecache, refreshimagecache) answer which cache they refreshed for
 * which app: this cache reads stubs/data on each request, so it is always current.
 */
public class AzureBackend implements StubServer.Handler {
    private final StubServer server;

    public AzureBackend(StubServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange ex, String path, Map<String, String> query, byte[] body) throws IOException {
        String name = path.substring("/azure/".length());
        JsonElement answer = null;
        if (name.equals("tables/ConfigCache")) {
            answer = row(read("config.json"), query.get("Hash"));
        } else if (name.equals("tables/ArticleCache")) {
            // The module's data URL is "<base>/data/<Module>?..."; other URLs are unknown here.
            String url = query.getOrDefault("Query", "");
            if (url.startsWith(server.base() + "/data/")) {
                answer = row(read("articles/" + url.substring(server.base().length() + 6).split("\\?")[0] + ".json"), query.get("Hash"));
            }
        } else if (name.equals("api/checkforimageupdates")) {
            JsonArray items = new JsonArray();
            for (JsonElement q : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("Queries")) {
                // The hash of the file the query names; a file the image service doesn't hold has none.
                JsonObject item = new JsonObject();
                item.add("Query", q.getAsJsonObject().get("Query"));
                Path image = server.image(StubServer.query(q.getAsJsonObject().get("Query").getAsString()));
                if (Files.isRegularFile(image)) {
                    item.addProperty("Hash", hash(Files.readAllBytes(image)));
                }
                items.add(item);
            }
            answer = new JsonObject();
            answer.getAsJsonObject().add("items", items);
        } else if (name.matches("api/refresh(config|article|image)cache")) {
            answer = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            answer.getAsJsonObject().addProperty("Refreshed", name.substring(4));
        }
        if (answer == null) {
            StubServer.send(ex, 404, "text/plain", ("no " + name).getBytes(StandardCharsets.UTF_8));
        } else {
            StubServer.send(ex, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The one row of a cache table, or null when the data does not exist. */
    private static JsonArray row(String value, String sentHash) {
        if (value == null) {
            return null;
        }
        JsonObject row = new JsonObject();
        String hash = hash(value.getBytes(StandardCharsets.UTF_8));
        row.addProperty("id", hash);
        row.addProperty("Value", hash.equals(sentHash) ? "304" : value);
        row.addProperty("Hash", hash);
        JsonArray rows = new JsonArray();
        rows.add(row);
        return rows;
    }

    /** A data file as the portal serves it, or null. */
    private String read(String file) throws IOException {
        Path p = server.data().resolve(file);
        return Files.isRegularFile(p) ? new String(Files.readAllBytes(p), StandardCharsets.UTF_8).replace("{{BASE}}", server.base()) : null;
    }

    private static String hash(byte[] bytes) {
        try {
            return String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(bytes)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
