package de.rennemex.mlfbase.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app's back ends (AppStart and ConfigService, module data, image service,
 * Google Analytics collector, push portal): one local HTTP server on 127.0.0.1 that serves
 * stubs/data. "{{BASE}}" in a data file is replaced by this server's own address.
 * The image service serves the image named by File from stubs/data/images, scaled to Width x
 * Height. The poster service renders a poster for an article, a renderer: it stays a plain
 * stand-in that answers images/placeholder.png.
 * Every request is logged as "METHOD path?query" so a run or test can see what the app sent.
 */
public class StubServer {
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** The AppStart answer's "Modified": change it to announce a new config. */
    public volatile String modified = "1";
    private final Path data;
    private final Map<String, Handler> routes = new LinkedHashMap<>();
    private HttpServer server;
    private String base;

    /** One back end behind a path prefix. */
    public interface Handler {
        void handle(HttpExchange ex, String path, Map<String, String> query, byte[] body) throws IOException;
    }

    public StubServer(Path data) {
        this.data = data;
        // further back ends, one line each:
        route("/peapi/", new PeApiBackend(this));
        route("/AutoPrint/", new AutoPrintBackend(this));
        route("/azure/", new AzureBackend(this));
        route("/chat/", new ChatBackend(this));
        route("/survey/", new SurveyBackend());
        route("/web/", new WebBackend(this));
    }

    public void route(String prefix, Handler handler) {
        routes.put(prefix, handler);
    }

    public Path data() {
        return data;
    }

    public StubServer() {
        this(Paths.get("stubs", "data"));
    }

    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        return base;
    }

    public void stop() {
        server.stop(0);
    }

    public String base() {
        return base;
    }

    /** The logged requests whose path starts with the given prefix. */
    public List<String> requestsTo(String pathPrefix) {
        List<String> found = new ArrayList<>();
        synchronized (requests) {
            for (String r : requests) {
                if (r.substring(r.indexOf(' ') + 1).startsWith(pathPrefix)) {
                    found.add(r);
                }
            }
        }
        return found;
    }

    public static Map<String, String> query(String rawQuery) {
        Map<String, String> q = new LinkedHashMap<>();
        if (rawQuery == null) {
            return q;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
        }
        return q;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String rawQuery = ex.getRequestURI().getRawQuery();
        byte[] body = readAll(ex.getRequestBody());
        requests.add(ex.getRequestMethod() + " " + path + (rawQuery == null ? "" : "?" + rawQuery)
                + (body.length > 0 ? " " + new String(body, StandardCharsets.UTF_8) : ""));
        Map<String, String> q = query(rawQuery);
        try {
            if (path.equals("/AppStart.ashx")) {
                send(ex, 200, "application/json", ("{\"result\":{\"ConfigService\":\"" + base
                        + "/ConfigService.ashx\",\"Modified\":\"" + modified + "\"}}").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/ConfigService.ashx")) {
                sendData(ex, "config.json", "application/json");
            } else if (path.startsWith("/data/")) {
                sendData(ex, "articles/" + path.substring("/data/".length()) + ".json", "application/json");
            } else if (path.startsWith("/images/")) {
                sendImage(ex, q);
            } else if (path.startsWith("/poster")) {
                sendData(ex, "images/placeholder.png", "image/png");
            } else if (path.equals("/collect") || path.equals("/PushService.ashx")) {
                send(ex, 200, "text/plain", new byte[0]);
            } else {
                for (Map.Entry<String, Handler> route : routes.entrySet()) {
                    if (path.startsWith(route.getKey())) {
                        route.getValue().handle(ex, path, q, body);
                        return;
                    }
                }
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    public void sendData(HttpExchange ex, String file, String type) throws IOException {
        Path p = data.resolve(file);
        if (!Files.isRegularFile(p)) {
            send(ex, 404, "text/plain", ("no " + file).getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] bytes = Files.readAllBytes(p);
        if (type.startsWith("application/json")) {
            bytes = new String(bytes, StandardCharsets.UTF_8).replace("{{BASE}}", base).getBytes(StandardCharsets.UTF_8);
        }
        send(ex, 200, type, bytes);
    }

    /** The file the image service is asked for by its query's File. */
    public Path image(Map<String, String> query) {
        return data.resolve("images").resolve(query.getOrDefault("File", ""));
    }

    /** The image service: the named image scaled to the asked Width and Height, or 404. */
    private void sendImage(HttpExchange ex, Map<String, String> query) throws IOException {
        Path p = image(query);
        BufferedImage image = Files.isRegularFile(p) ? ImageIO.read(p.toFile()) : null;
        if (image == null) {
            send(ex, 404, "text/plain", ("no " + p.getFileName()).getBytes(StandardCharsets.UTF_8));
            return;
        }
        int width = Integer.parseInt(query.getOrDefault("Width", "0"));
        int height = Integer.parseInt(query.getOrDefault("Height", "0"));
        if (width > 0 && height > 0) {
            BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = scaled.createGraphics();
            g.drawImage(image, 0, 0, width, height, null);
            g.dispose();
            image = scaled;
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(ex, 200, "image/png", png.toByteArray());
    }

    public static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            if (bytes.length > 0) {
                os.write(bytes);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }
}
