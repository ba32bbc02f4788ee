/*
 * Starts a binary backup through the abstract service handler's deferred action. When the action
 * is invoked, it caches the message when needed, sends a START progress notice on the event bus,
 * and runs the backup service. After the run it sends a STOP notice, on success and on failure.
 * Progress notices go to the PGBACKREST_PROGRESS address and carry the request's headers, backup
 * config and stanzas. getOperation binds the handler to START_BINARY_BACKUP.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.PgBackrestProgressRequest;
import ADBM.agent.StartBackupRequest;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.grpc.AdbmGrpcResponsePublisher;
import io.arenadata.adbm.agent.handlers.AbstractServiceHandler;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.agent.service.operation.StartBackupService;
import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class StartBackupServiceHandler extends AbstractServiceHandler<StartBackupRequest> {

    private static final Logger log = LoggerFactory.getLogger(StartBackupServiceHandler.class);

    private final StartBackupService startBackupService;
    /**
     * The Vert.x instance is the one qualified as coreVertx, and it is used only for its event
     * bus.
     */
    private final Vertx vertx;

    @Autowired
    public StartBackupServiceHandler(AdbmGrpcResponsePublisher publisher, StartBackupService startBackupService, CacheMessageService<String, MessageContext<String>> cacheMessageService, @Qualifier("coreVertx") Vertx vertx) {
        super(publisher, cacheMessageService);
        this.startBackupService = startBackupService;
        this.vertx = vertx;
    }

    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(Message<StartBackupRequest> message, Headers headers) {
        return () -> Future.future(promise -> {
            try {
                final StartBackupRequest request = message.body();
                log.debug("Received request for executing {}", message.body());

                // onComplete(promise) returns the same future, so the promise gets the backup
                // result before STOP is sent. The STOP compose runs only on success and onFailure
                // only on failure, so each run sends exactly one STOP. That includes a caching
                // failure, when START was never sent.
                cacheIfNeeded(message, headers, getStanzaNames(request.getStanzaList()))
                        .compose(v -> requestProgress(v, request, PgBackrestProgressRequest.ProgressOperation.START))
                        .compose(v -> startBackupService.execute(request))
                        .onComplete(promise)
                        .compose(v -> requestProgress(v, request, PgBackrestProgressRequest.ProgressOperation.STOP))
                        .onFailure(ex ->
                                requestProgress("", request, PgBackrestProgressRequest.ProgressOperation.STOP)
                        );
            } catch (Exception e) {
                // Exceptions thrown while building the chain fail the promise directly, and no
                // STOP is sent.
                log.error("Failed to start request: " + headers + "; " + e.getMessage(), e);
                promise.fail(e);
            }
        });
    }

    /**
     * The value is passed through unchanged so the call can sit inside a compose chain. send does
     * not wait for a reply, so the returned future has always already succeeded.
     */
    private <T> Future<T> requestProgress(T value, StartBackupRequest request, PgBackrestProgressRequest.ProgressOperation operation) {
        PgBackrestProgressRequest progressRequest = PgBackrestProgressRequest.newBuilder()
                .setHeaders(request.getHeaders())
                .setBackupConfigParam(request.getBackupConfigParam())
                .setOperation(operation)
                .setType(PgBackrestProgressRequest.ProgressType.BACKUP)
                .addAllStanza(request.getStanzaList()).build();
        vertx.eventBus().send(AgentOperation.PGBACKREST_PROGRESS.getName(), progressRequest);
        return Future.succeededFuture(value);
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.START_BINARY_BACKUP;
    }

}
