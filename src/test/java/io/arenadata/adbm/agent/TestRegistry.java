package io.arenadata.adbm.agent;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpServer;
import io.arenadata.adbm.common.model.instance.InstanceMetadataType;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpStatus;

/**
 * The registry side of the tests: takes Eureka registrations over HTTP on this machine, keeps
 * their bodies and lists the last registered instance of each application.
 */
public class TestRegistry {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * registrations keeps every body in arrival order. instances keeps one entry per app, so a
     * later registration replaces an earlier one, while the LinkedHashMap keeps the
     * first-insertion order for the listing.
     */
    private final List<String> registrations = new ArrayList<>();
    private final Map<String, JsonNode> instances = new LinkedHashMap<>();
    private final HttpServer server;

    private TestRegistry(HttpServer server) {
        this.server = server;
    }

    public static TestRegistry started() {
        try {
            // Port 0 lets the OS pick the port, and a backlog of 0 uses the system default.
            TestRegistry registry = new TestRegistry(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
            registry.server.createContext("/eureka/", exchange -> {
                // The body is read for every method, but only a POST uses it.
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                if ("POST".equals(exchange.getRequestMethod())) {
                    registry.registered(body);
                    // A length of -1 means a 204 with no body.
                    exchange.sendResponseHeaders(HttpStatus.SC_NO_CONTENT, -1);
                } else {
                    byte[] applications = registry.applications();
                    exchange.getResponseHeaders().add("Content-Type", "application/json");
                    // The length is known in advance, so the response is sent with a fixed length.
                    exchange.sendResponseHeaders(HttpStatus.SC_OK, applications.length);
                    exchange.getResponseBody().write(applications);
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

    private synchronized void registered(String body) throws IOException {
        registrations.add(body);
        // Expects a body of the form {"instance": {"app": ...}}, as a Eureka registration sends.
        JsonNode instance = MAPPER.readTree(body).get("instance");
        instances.put(instance.get("app").asText(), instance);
        notifyAll();
    }

    private synchronized byte[] applications() throws IOException {
        ArrayNode list = MAPPER.createArrayNode();
        // Each app is listed with a one-element instance array holding its last instance.
        instances.forEach((app, instance) -> list.addObject().put("name", app).putArray("instance").add(instance));
        ObjectNode applications = MAPPER.createObjectNode();
        // versions__delta and apps__hashcode fill in the header fields of a Eureka applications
        // reply.
        applications.putObject("applications").put("versions__delta", "1").put("apps__hashcode", "").set("application", list);
        return MAPPER.writeValueAsBytes(applications);
    }

    /**
     * Lists a manager at "host:port" as its own registration would: UP, with its gRPC port in the
     * metadata.
     */
    public synchronized void registerManager(String target) {
        // The target has the form "host:port": part 0 becomes the host name and part 1 the gRPC
        // port in the metadata.
        String[] hostPort = target.split(":");
        ObjectNode instance = MAPPER.createObjectNode().put("instanceId", target).put("hostName", hostPort[0])
                .put("app", "ADBM MANAGER").put("ipAddr", "127.0.0.1").put("status", "UP");
        instance.putObject("dataCenterInfo").put("@class", "com.netflix.appinfo.InstanceInfo$DefaultDataCenterInfo")
                .put("name", "MyOwn");
        instance.putObject("leaseInfo").put("serviceUpTimestamp", System.currentTimeMillis());
        instance.putObject("metadata").put(InstanceMetadataType.GRPC_PORT.getValue(), hostPort[1]);
        // Stored under the same key that a POST from app "ADBM MANAGER" would use, so such a
        // registration would replace this entry.
        instances.put("ADBM MANAGER", instance);
    }

    /**
     * Waits for a registration whose body holds the given text.
     */
    public synchronized String awaitRegistration(String text) throws InterruptedException {
        // The wait is capped at 120 seconds.
        long deadline = System.currentTimeMillis() + 120_000;
        // The loop rechecks all bodies after each wakeup, since registered notifies on every POST.
        while (registrations.stream().noneMatch(body -> body.contains(text))) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                throw new AssertionError("No registration with " + text + " in " + registrations);
            }
            wait(left);
        }
        // Returns the earliest body containing the text, even if a later one matches too.
        return registrations.stream().filter(body -> body.contains(text)).findFirst().orElseThrow();
    }
}
