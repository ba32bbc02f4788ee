/*
 * Brings the agent up once Spring reports the application ready. Each ServiceHandler becomes an
 * event-bus consumer at its operation's name, requests held in the message cache are replayed, and
 * only then is the gRPC server built on the configured host and port. Each registry heartbeat
 * refreshes the manager list through ManagerDiscoveryService, and bean destruction shuts the gRPC
 * server down if one was built.
 */
package io.arenadata.adbm.agent.configuration;

import io.arenadata.adbm.agent.configuration.properties.GrpcProperties;
import io.arenadata.adbm.agent.grpc.VertxGrpcAdbmAgentService;
import io.arenadata.adbm.agent.handlers.ServiceHandler;
import io.arenadata.adbm.agent.service.discovery.ManagerDiscoveryService;
import io.vertx.core.Vertx;
import io.vertx.grpc.VertxServer;
import io.vertx.grpc.VertxServerBuilder;

import java.util.List;

import javax.annotation.PreDestroy;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.cloud.client.discovery.event.HeartbeatEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Registers every handler at its operation's address, replays the cached requests and starts the
 * gRPC server. Manager servers are resynced with the registry on each registry refresh.
 */
@Slf4j
@Component
public class AgentStarter {

    private final Vertx vertx;
    private final List<ServiceHandler<?>> serviceHandlers;
    private final VertxGrpcAdbmAgentService vertxGrpcAdbmAgentService;
    private final GrpcProperties grpcProperties;
    private final ManagerDiscoveryService managerDiscoveryService;
    /**
     * Assigned in start() and read by stop(); it stays null if start() never ran or threw before
     * the assignment.
     */
    private VertxServer grpcServer;

    public AgentStarter(@Qualifier("coreVertx") Vertx vertx,
                        List<ServiceHandler<?>> serviceHandlers,
                        VertxGrpcAdbmAgentService vertxGrpcAdbmAgentService,
                        GrpcProperties grpcProperties,
                        ManagerDiscoveryService managerDiscoveryService) {
        this.vertx = vertx;
        this.serviceHandlers = serviceHandlers;
        this.vertxGrpcAdbmAgentService = vertxGrpcAdbmAgentService;
        this.grpcProperties = grpcProperties;
        this.managerDiscoveryService = managerDiscoveryService;
    }

    @EventListener(ApplicationReadyEvent.class)
    public void start() {
        serviceHandlers.forEach(handler -> {
            vertx.eventBus().consumer(handler.getOperation().getName(), handler);
            log.debug("Handler {} registered at {}", handler.getClass().getSimpleName(), handler.getOperation().getName());
        });
        log.info("{} handlers registered", serviceHandlers.size());
        // Called after every consumer is registered, because cached requests are keyed by the
        // operation name that doubles as their event-bus address and need a consumer there to be
        // handled.
        vertxGrpcAdbmAgentService.processCachedMessages();

        // start() is asynchronous, so the field is assigned before the port is bound; a failed
        // bind is only logged, and the agent keeps running without a gRPC listener.
        grpcServer = VertxServerBuilder.forAddress(vertx, grpcProperties.getHost(), grpcProperties.getPort())
                .addService(vertxGrpcAdbmAgentService)
                .build()
                .start(ar -> {
                    if (ar.succeeded()) {
                        log.info("gRPC server listening on {}:{}", grpcProperties.getHost(), grpcProperties.getPort());
                    } else {
                        log.error("Failed to start gRPC server on {}:{}", grpcProperties.getHost(), grpcProperties.getPort(), ar.cause());
                    }
                });
    }

    @EventListener(HeartbeatEvent.class)
    public void onRegistryRefresh() {
        managerDiscoveryService.update();
    }

    @PreDestroy
    public void stop() {
        // Null when the context closes before ApplicationReadyEvent has been handled.
        if (grpcServer != null) {
            grpcServer.shutdown();
        }
    }
}
