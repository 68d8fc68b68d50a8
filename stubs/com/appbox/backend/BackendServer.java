// Stand-in for the app's backend, which cannot be had here: a small HTTP server at the address of
// the backend_url setting. GET serves the file of that name from its folder; POST appends the
// request body, one line, to the file of that name.
package com.appbox.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

public class BackendServer {

    private final File folder;
    private final HttpServer server;

    public BackendServer(File folder, String url) throws IOException {
        this.folder = folder;
        URI uri = URI.create(url);
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath());
        byte[] answer;
        int status = 200;
        if ("POST".equals(exchange.getRequestMethod())) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            folder.mkdirs();
            Files.write(file.toPath(), body, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            Files.write(file.toPath(), new byte[]{'\n'}, StandardOpenOption.APPEND);
            answer = "ok".getBytes();
        } else if (file.isFile()) {
            answer = Files.readAllBytes(file.toPath());
        } else {
            status = 404;
            answer = "not found".getBytes();
        }
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }
}
