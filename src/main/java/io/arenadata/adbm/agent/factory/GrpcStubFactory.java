/*
 * Creates gRPC stubs for the manager service on the shared Vert.x instance. Each call builds its
 * own plaintext channel, so two calls for the same target give two separate connections.
 */
package io.arenadata.adbm.agent.factory;

import ADBM.VertxAdbmManagerServiceGrpc;
import ADBM.VertxAdbmManagerServiceGrpc.AdbmManagerServiceVertxStub;

import io.grpc.ManagedChannel;
import io.vertx.core.Vertx;
import io.vertx.grpc.VertxChannelBuilder;

import javax.net.ssl.SSLException;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class GrpcStubFactory {

    private final Vertx vertx;

    public GrpcStubFactory(@Qualifier("coreVertx") Vertx vertx) {
        this.vertx = vertx;
    }

    /**
     * Plaintext channel to a manager server at "host:port".
     */
    public AdbmManagerServiceVertxStub getManagerStub(String target) throws SSLException {
        // usePlaintext means the channel carries no TLS; the target is resolved by gRPC's name
        // resolver, typically "host:port".
        ManagedChannel channel = VertxChannelBuilder.forTarget(vertx, target)
                .usePlaintext()
                .build();
        return VertxAdbmManagerServiceGrpc.newVertxStub(channel);
    }
}
