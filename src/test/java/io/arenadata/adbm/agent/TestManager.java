/*
 * Records the agent's calls to the manager so tests can wait for them. Responses and cluster
 * issues go into two lists, and all access happens under this object's monitor. The gRPC handlers
 * add an item and call notifyAll. awaitResponse and awaitIssue remove and return the first
 * matching item, waiting on the monitor until one arrives or the deadline passes. started() picks
 * a port and starts the server; stop() shuts it down.
 */
package io.arenadata.adbm.agent;

import ADBM.AdbmManagerServiceGrpc;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.ClusterIssueRequest;
import com.google.protobuf.Empty;
import io.grpc.Server;
import io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * The manager side of the tests: a gRPC server on this machine that keeps every response and
 * cluster issue the agent sends it.
 */
public class TestManager extends AdbmManagerServiceGrpc.AdbmManagerServiceImplBase {
    /**
     * Each await waits at most this long, 180 seconds.
     */
    private static final long TIMEOUT_MS = 180_000;

    private final List<AdbmGrpcResponse> responses = new ArrayList<>();
    private final List<ClusterIssueRequest> issues = new ArrayList<>();
    private final int port;
    private Server server;

    public TestManager(int port) {
        this.port = port;
    }

    public static TestManager started() {
        return new TestManager(freePort()).start();
    }

    public static int freePort() {
        // Port 0 makes the OS pick an unused port, and the socket is closed before the port is
        // returned.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public TestManager start() {
        try {
            server = NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", port)).addService(this).build().start();
            return this;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        server.shutdownNow();
    }

    public String target() {
        return "localhost:" + port;
    }

    @Override
    public synchronized void sendResponse(AdbmGrpcResponse request, StreamObserver<Empty> observer) {
        responses.add(request);
        notifyAll();
        observer.onNext(Empty.getDefaultInstance());
        observer.onCompleted();
    }

    @Override
    public synchronized void addClusterIssue(ClusterIssueRequest request, StreamObserver<Empty> observer) {
        issues.add(request);
        notifyAll();
        observer.onNext(Empty.getDefaultInstance());
        observer.onCompleted();
    }

    /**
     * Takes the first response of the operation, waiting for it.
     */
    public AdbmGrpcResponse awaitResponse(String operationId) {
        // A matched response is removed, so a second await for the same operation waits for
        // another response.
        return take(responses, response -> response.getHeaders().getOperationId().equals(operationId));
    }

    public ClusterIssueRequest awaitIssue(Predicate<ClusterIssueRequest> filter) {
        return take(issues, filter);
    }

    /**
     * If nothing in the list matches, the method waits out the rest of the deadline. wait releases
     * the monitor so the handlers can add items, and the loop rescans after every wakeup, spurious
     * ones included. On timeout it fails with the list of everything that did arrive.
     */
    private synchronized <T> T take(List<T> received, Predicate<T> filter) {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        try {
            while (true) {
                for (T item : received) {
                    if (filter.test(item)) {
                        // Removing inside the for-each loop does not throw
                        // ConcurrentModificationException because the method returns at once.
                        received.remove(item);
                        return item;
                    }
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    throw new AssertionError("Nothing arrived at the manager in time; received: " + received);
                }
                wait(left);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }
}
