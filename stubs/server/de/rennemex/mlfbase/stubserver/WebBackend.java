package de.rennemex.mlfbase.stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

/**
 * Stand-in for the web sites the WebApp and GroupedTable_Web features point at: serves the pages
 * and documents in stubs/data/web/ under /web/, by file name, with the content type of the file.
 */
public class WebBackend implements StubServer.Handler {
    private final StubServer server;

    public WebBackend(StubServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange ex, String path, Map<String, String> query, byte[] body) throws IOException {
        String file = path.substring("/web/".length());
        server.sendData(ex, "web/" + file, file.endsWith(".pdf") ? "application/pdf" : "text/html; charset=utf-8");
    }
}
