/*
 * Runs a binary restore for the segment backups listed in a request and brackets it with progress
 * notifications. The distinct stanzas are gathered first. The message is then cached through the
 * base class, a START progress request is posted on the event bus, and StartRestoreService runs. A
 * STOP progress request follows on both the success and failure paths. The caller's future
 * completes with the restore result, and the STOP notice is sent after that completion.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.PgBackrestProgressRequest;
import ADBM.agent.SegmentBackupInfo;
import ADBM.agent.Stanza;
import ADBM.agent.StartRestoreRequest;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.grpc.AdbmGrpcResponsePublisher;
import io.arenadata.adbm.agent.handlers.AbstractServiceHandler;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.agent.service.operation.StartRestoreService;
import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;

import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class StartRestoreServiceHandler extends AbstractServiceHandler<StartRestoreRequest> {
    private static final Logger log = LoggerFactory.getLogger(StartRestoreServiceHandler.class);
    private final StartRestoreService startRestoreService;
    private final Vertx vertx;

    public StartRestoreServiceHandler(final AdbmGrpcResponsePublisher publisher,
                                      final StartRestoreService startRestoreService,
                                      final CacheMessageService<String, MessageContext<String>> cacheMessageService,
                                      @Qualifier("coreVertx") final Vertx vertx) {
        super(publisher, cacheMessageService);

        this.startRestoreService = startRestoreService;
        this.vertx = vertx;
    }

    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(final Message<StartRestoreRequest> message, final Headers headers) {
        // Wrapping in a supplier defers reading the message and all side effects until the base
        // class invokes it.
        return () -> Future.<AdbmGrpcResponse>future(promise -> {
             try {
                 final StartRestoreRequest request = message.body();
                 log.debug("Received request for executing {}", message.body());
                 // Collecting into a Set drops repeated stanzas when several segment entries name
                 // the same one.
                 final Set<Stanza> stanzas = request.getSegmentBackupNamesList().stream()
                         .map(SegmentBackupInfo::getStanza)
                         .collect(Collectors.toSet());

                 // Because onComplete(promise) sits before the STOP step, the caller sees the
                 // result without waiting for it. On success, the following compose sends STOP. If
                 // caching, START or the restore fails, the compose steps after it are skipped and
                 // onFailure sends STOP with an empty value instead.
                 cacheIfNeeded(message, headers, getStanzaNames(stanzas))
                         .compose(v -> requestProgress(v, request, stanzas, PgBackrestProgressRequest.ProgressOperation.START))
                         .compose(v -> startRestoreService.execute(request))
                         .onComplete(promise)
                         .compose(v -> requestProgress(v, request, stanzas, PgBackrestProgressRequest.ProgressOperation.STOP))
                         .onFailure(ex -> requestProgress("", request, stanzas, PgBackrestProgressRequest.ProgressOperation.STOP));

            } catch (Exception e) {
                // Only exceptions thrown synchronously while building the chain, such as during
                // stanza collection, reach here. Asynchronous failures travel through the future
                // chain instead.
                log.error("Failed to start request: {}; {}", headers, e.getMessage(), e);
                promise.fail(e);
            }
        });
    }

    /**
     * Returns the given value unchanged in a succeeded future so the call can sit inside a compose
     * chain without altering what flows through it.
     */
    @SuppressWarnings("SameParameterValue")
    private <T> Future<T> requestProgress(T value,
                                          StartRestoreRequest request,
                                          Set<Stanza> stanzas,
                                          PgBackrestProgressRequest.ProgressOperation operation) {
        // Headers and backup config are copied from the restore request, and the type is fixed to
        // RESTORE, so START and STOP differ only in the operation field.
        PgBackrestProgressRequest progressRequest = PgBackrestProgressRequest.newBuilder()
                .setHeaders(request.getHeaders())
                .setBackupConfigParam(request.getBackupConfigParam())
                .setOperation(operation)
                .setType(PgBackrestProgressRequest.ProgressType.RESTORE)
                .addAllStanza(stanzas)
                .build();

        // send awaits no reply, so the returned future succeeds at once and does not depend on
        // whether any consumer handles the progress request.
        vertx.eventBus().send(AgentOperation.PGBACKREST_PROGRESS.getName(), progressRequest);
        return Future.succeededFuture(value);
    }

    @Override
    public AgentOperation getOperation() {
        // The base class uses this value to match incoming messages to this handler.
        return AgentOperation.START_BINARY_RESTORE;
    }
}
