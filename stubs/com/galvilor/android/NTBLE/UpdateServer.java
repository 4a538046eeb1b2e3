package com.galvilor.android.NTBLE;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the update server, which can't be had here: serves an update page on 127.0.0.1 at
 * /UpdateMessage.html (stubs/UpdateMessage.html unless a page is given); any other path is 404.
 */
public class UpdateServer implements HttpHandler {
    private final HttpServer server;
    private final byte[] page;

    public UpdateServer(String page) throws IOException {
        this.page = (page != null ? page : new String(Files.readAllBytes(Paths.get("stubs/UpdateMessage.html")),
                StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    public void handle(HttpExchange exchange) throws IOException {
        boolean found = exchange.getRequestURI().getPath().equals("/UpdateMessage.html");
        exchange.sendResponseHeaders(found ? 200 : 404, found ? page.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            if (found) out.write(page);
        }
    }

    public void stop() {
        server.stop(0);
    }
}
