/*
 * Base for agent integration tests. Static fields and the static block run in textual order when
 * the class loads, before Spring builds the context, so the manager, registry, free port and
 * cluster all exist when DynamicPropertySource reads them. Tests reach the agent through blocking
 * stubs: agent() shares one lazily made channel, and agent(port) makes a fresh one for any port.
 */
package io.arenadata.adbm.agent;

import ADBM.AdbmAgentServiceGrpc;
import ADBM.common.Headers;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Starts the agent once for the tests that extend it, on the stand-in cluster, with the test
 * manager and registry on this machine, and calls it over gRPC as the manager does.
 */
@SpringBootTest(classes = AdbmAgentApplication.class)
public abstract class AgentTestBase {
    /**
     * MANAGER and REGISTRY must be set before the static block, which uses both.
     */
    protected static final TestManager MANAGER = TestManager.started();
    protected static final TestRegistry REGISTRY = TestRegistry.started();
    protected static final int AGENT_PORT = TestManager.freePort();

    private static ManagedChannel channel;

    static {
        TestCluster.start();
        // as the manager registers itself, so that the agent's registry refreshes keep it
        REGISTRY.registerManager(MANAGER.target());
    }

    @DynamicPropertySource
    static void agentProperties(DynamicPropertyRegistry registry) {
        // The agent serves gRPC on the free port that tests and the registration check expect.
        registry.add("grpc.port", () -> AGENT_PORT);
        registry.add("eureka.client.service-url.defaultZone", REGISTRY::url);
        // One-second registry fetch and replication intervals make registrations and manager lists
        // change quickly in tests.
        registry.add("eureka.client.registry-fetch-interval-seconds", () -> 1);
        registry.add("eureka.client.instance-info-replication-interval-seconds", () -> 1);
        registry.add("eureka.instance.hostname", AgentTestBase::hostName);
        // 40 retries at 500 ms apart allow about 20 s of retrying.
        registry.add("adbm.agent.circuit-breaker.max-retries", () -> 40);
        registry.add("adbm.agent.circuit-breaker.retry-delay-ms", () -> 500);
        registry.add("adbm.agent.wait-time-before-recover-seg", () -> 1);
    }

    private static String hostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e);
        }
    }

    protected static Path tempDir(String prefix) {
        try {
            return Files.createTempDirectory(prefix);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    protected static synchronized AdbmAgentServiceGrpc.AdbmAgentServiceBlockingStub agent(int port) {
        return AdbmAgentServiceGrpc.newBlockingStub(ManagedChannelBuilder.forAddress("127.0.0.1", port).usePlaintext().build())
                .withWaitForReady();
    }

    /**
     * synchronized, so that two threads cannot both create the shared channel. withWaitForReady
     * makes calls wait for the channel to connect instead of failing at once while the agent
     * starts.
     */
    protected static synchronized AdbmAgentServiceGrpc.AdbmAgentServiceBlockingStub agent() {
        if (channel == null) {
            channel = ManagedChannelBuilder.forAddress("127.0.0.1", AGENT_PORT).usePlaintext().build();
        }
        return AdbmAgentServiceGrpc.newBlockingStub(channel).withWaitForReady();
    }

    /**
     * Headers of a new operation whose result goes to the test manager.
     */
    protected static Headers headers() {
        // A random UUID gives each operation a unique id, so awaitResponse can pick out this
        // operation's result.
        return Headers.newBuilder()
                .setOperationId(UUID.randomUUID().toString())
                .setReplyTo(MANAGER.target())
                .build();
    }
}
