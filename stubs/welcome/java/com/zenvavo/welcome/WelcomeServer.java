/*
 * Stand-in for the maker's welcome-page server, which is not to be had: a small HTTP server (the
 * JDK's com.sun.net.httpserver) on this machine that serves, under /welcome/, the files of one
 * folder (by default stubs/welcome/pages): the settings JSON the app fetches (settings.json:
 * "frequency" and "pages" of "url" and "type") and the welcome pages it names.
 * By hand, from the project's root: java stubs/welcome/java/com/zenvavo/welcome/WelcomeServer.java [port [folder]]
 * Tests start it with WelcomeServer.start(port, folder) and end it with stop(0).
 */
package com.zenvavo.welcome;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class WelcomeServer {
    public static final int DEFAULT_PORT = 8089;

    private WelcomeServer() {
    }

    /** Serves folder's files under http://localhost:port/welcome/ until stop is called. */
    public static HttpServer start(int port, Path folder) throws IOException {
        Path root = folder.toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/welcome/", exchange -> serve(exchange, root));
        server.start();
        return server;
    }

    private static void serve(HttpExchange exchange, Path root) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/welcome/".length());
        Path file = root.resolve(name);
        int status = 200;
        byte[] body;
        if (Files.isRegularFile(file)) {
            body = Files.readAllBytes(file);
        } else {
            status = 404;
            body = ("Not found: " + name).getBytes(StandardCharsets.UTF_8);
        }
        String type = (status == 200 && name.endsWith(".json")) ? "application/json" : "text/html";
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Path folder = Paths.get((args.length > 1) ? args[1] : "stubs/welcome/pages");
        start(port, folder);
        System.out.println("Welcome server stand-in: http://localhost:" + port + "/welcome/ serves " + folder.toAbsolutePath());
    }
}
