package com.valnovia.btgps.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the unlock server of UnlockActivity, which can't be had: it takes the posted form
 * and answers every code with the XML status "fail" and an error text. Listens on 127.0.0.1; the
 * system property btgps.unlock.url points UnlockActivity at getUrl().
 */
public class UnlockServer implements HttpHandler {
    public static final String REFUSAL = "invalid code";
    private final HttpServer server;

    public UnlockServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/action.php";
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        byte[] reply = ("<response><status>fail</status><error>" + REFUSAL + "</error></response>")
                .getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(reply);
        }
    }
}
