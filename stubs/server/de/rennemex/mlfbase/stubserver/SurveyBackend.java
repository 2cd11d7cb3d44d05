package de.rennemex.mlfbase.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the survey (ask the expert) REST service under /survey/: keeps the anonymous
 * questions in memory, each stored for the expert it was sent to (ReceiverId), and answers the
 * MessageService and ObserverService calls from them: the questions to an expert, one question by
 * id, tag and delete by id, delete an observer.
 */
public class SurveyBackend implements StubServer.Handler {
    private final Map<Integer, JsonObject> messages = new TreeMap<>();
    private int lastId;

    @Override
    public synchronized void handle(HttpExchange ex, String path, Map<String, String> query, byte[] body) throws IOException {
        JsonObject in = body.length > 0 ? new Gson().fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class) : null;
        switch (path.substring("/survey/".length())) {
            case "messages/anonymous": {
                if (!in.has("ReceiverId") || !in.has("Message") || in.get("Message").getAsString().trim().isEmpty()) {
                    send(ex, 400, "missing receiver or message");
                    return;
                }
                JsonObject m = new JsonObject();
                m.addProperty("Id", ++lastId);
                m.addProperty("Message", in.get("Message").getAsString());
                m.addProperty("ReceiverId", in.get("ReceiverId").getAsString());
                m.addProperty("SenderId", "");
                m.addProperty("Created", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new Date()));
                m.addProperty("Tag", "");
                messages.put(lastId, m);
                send(ex, 201, m.toString());
                return;
            }
            case "messages/others": {
                // the questions to one expert above lastMessageId, newest first
                JsonArray list = new JsonArray();
                int after = Integer.parseInt(query.getOrDefault("lastMessageId", "0"));
                for (JsonObject m : messages.values()) {
                    if (m.get("Id").getAsInt() > after && m.get("ReceiverId").getAsString().equals(query.get("user"))) {
                        list.add(m);
                    }
                }
                JsonArray newestFirst = new JsonArray();
                for (int i = list.size() - 1; i >= 0; i--) {
                    newestFirst.add(list.get(i));
                }
                JsonObject out = new JsonObject();
                out.add("Messages", newestFirst);
                send(ex, 200, out.toString());
                return;
            }
            case "messages/get": {
                JsonObject m = messages.get(Integer.parseInt(query.getOrDefault("messageId", "0")));
                send(ex, m == null ? 404 : 200, m == null ? "no such message" : m.toString());
                return;
            }
            case "messages/tag": {
                JsonObject m = messages.get(Integer.parseInt(in.get("MessageId").getAsString()));
                if (m != null) {
                    m.addProperty("Tag", in.get("Tag").getAsString());
                }
                send(ex, m == null ? 404 : 200, m == null ? "no such message" : m.toString());
                return;
            }
            case "messages/delete": {
                JsonObject m = messages.remove(Integer.parseInt(in.get("MessageId").getAsString()));
                send(ex, m == null ? 404 : 200, m == null ? "no such message" : "");
                return;
            }
            case "observers/delete":
                // no observer is kept here: the app only ever removes one
                send(ex, in.has("FeatureId") && in.has("Email") ? 200 : 400, "");
                return;
            default:
                send(ex, 404, "not found");
        }
    }

    private static void send(HttpExchange ex, int code, String text) throws IOException {
        StubServer.send(ex, code, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }
}
