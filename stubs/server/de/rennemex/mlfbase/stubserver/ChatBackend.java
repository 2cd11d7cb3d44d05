package de.rennemex.mlfbase.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the chat REST service under /chat/ (ContactService and the chat calls of
 * MessageService): contacts log in on one device (922 when already logged in on another, relocate
 * moves them) and out, messages are kept in memory with increasing ids. Requests must carry the
 * Chat module's ChatServiceAppKey from stubs/data/config.json in the "AppKey" header.
 */
public class ChatBackend implements StubServer.Handler {
    private final StubServer server;
    /** logged-in contact (UserId) to the device it is logged in on */
    private final Map<String, String> devices = new HashMap<>();
    private final List<JsonObject> messages = new ArrayList<>();

    public ChatBackend(StubServer server) {
        this.server = server;
    }

    @Override
    public synchronized void handle(HttpExchange ex, String path, Map<String, String> query, byte[] body) throws IOException {
        String config = new String(Files.readAllBytes(server.data().resolve("config.json")), StandardCharsets.UTF_8);
        String appKey = new Gson().fromJson(config, JsonObject.class).getAsJsonObject("Chat").get("ChatServiceAppKey").getAsString();
        if (!appKey.equals(ex.getRequestHeaders().getFirst("AppKey"))) {
            send(ex, 401, "wrong app key");
            return;
        }
        JsonObject in = body.length > 0 ? new Gson().fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class) : new JsonObject();
        String user = in.has("UserId") ? in.get("UserId").getAsString() : null;
        String device = in.has("DeviceId") ? in.get("DeviceId").getAsString() : null;
        switch (path.substring("/chat/".length())) {
            case "contacts/create":
                if (user == null || device == null) {
                    send(ex, 400, "missing user or device");
                } else if (devices.containsKey(user) && !devices.get(user).equals(device)) {
                    send(ex, 922, "logged in on another device");
                } else {
                    devices.put(user, device);
                    send(ex, 200, "");
                }
                return;
            case "contacts/relocate":
                if (user == null || device == null) {
                    send(ex, 400, "missing user or device");
                } else {
                    devices.put(user, device);
                    send(ex, 200, "");
                }
                return;
            case "contacts/dismiss":
                if (user == null || device == null || !device.equals(devices.get(user))) {
                    send(ex, 404, "not logged in on this device");
                } else {
                    devices.remove(user);
                    send(ex, 200, "");
                }
                return;
            case "messages/send": {
                String sender = in.has("SenderId") ? in.get("SenderId").getAsString() : "";
                if (!devices.containsKey(sender) || !in.has("ReceiverId") || !in.has("Message")) {
                    send(ex, 403, "sender not logged in or no receiver or message");
                    return;
                }
                JsonObject m = new JsonObject();
                m.addProperty("Id", messages.size() + 1);
                m.addProperty("Message", in.get("Message").getAsString());
                m.addProperty("SenderId", sender);
                m.addProperty("ReceiverId", in.get("ReceiverId").getAsString());
                m.addProperty("Created", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new Date()));
                messages.add(m);
                send(ex, 200, m.toString());
                return;
            }
            case "messages/my":
            case "messages/others": {
                // my: all sent by the user, oldest first; others: those sent to the user above
                // lastMessageId, newest first
                boolean mine = path.endsWith("/my");
                int after = Integer.parseInt(query.getOrDefault("lastMessageId", "0"));
                JsonArray list = new JsonArray();
                for (int i = 0; i < messages.size(); i++) {
                    JsonObject m = messages.get(mine ? i : messages.size() - 1 - i);
                    if (mine ? m.get("SenderId").getAsString().equals(query.get("user"))
                            : m.get("ReceiverId").getAsString().equals(query.get("user")) && m.get("Id").getAsInt() > after) {
                        list.add(m);
                    }
                }
                JsonObject out = new JsonObject();
                out.add("Messages", list);
                send(ex, 200, out.toString());
                return;
            }
            default:
                send(ex, 404, "not found");
        }
    }

    private static void send(HttpExchange ex, int code, String text) throws IOException {
        StubServer.send(ex, code, "application/json", text.getBytes(StandardCharsets.UTF_8));
    }
}
