package io.arenadata.adbm.agent;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The registry side of the tests: takes Eureka registrations over HTTP on this machine and keeps
 * their bodies; it lists no applications.
 */
public class TestRegistry {
    private static final byte[] NO_APPLICATIONS =
            "{\"applications\":{\"versions__delta\":\"1\",\"apps__hashcode\":\"\",\"application\":[]}}".getBytes(StandardCharsets.UTF_8);

    private final List<String> registrations = new ArrayList<>();
    private final HttpServer server;

    private TestRegistry(HttpServer server) {
        this.server = server;
    }

    public static TestRegistry started() {
        try {
            TestRegistry registry = new TestRegistry(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
            registry.server.createContext("/eureka/", exchange -> {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                if ("POST".equals(exchange.getRequestMethod())) {
                    registry.registered(body);
                    exchange.sendResponseHeaders(204, -1);
                } else {
                    exchange.getResponseHeaders().add("Content-Type", "application/json");
                    exchange.sendResponseHeaders(200, NO_APPLICATIONS.length);
                    exchange.getResponseBody().write(NO_APPLICATIONS);
                }
                exchange.close();
            });
            registry.server.start();
            return registry;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/eureka/";
    }

    private synchronized void registered(String body) {
        registrations.add(body);
        notifyAll();
    }

    /**
     * Waits for a registration whose body holds the given text.
     */
    public synchronized String awaitRegistration(String text) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 120_000;
        while (registrations.stream().noneMatch(body -> body.contains(text))) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                throw new AssertionError("No registration with " + text + " in " + registrations);
            }
            wait(left);
        }
        return registrations.stream().filter(body -> body.contains(text)).findFirst().orElseThrow();
    }
}
