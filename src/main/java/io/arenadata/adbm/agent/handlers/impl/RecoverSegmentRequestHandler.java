/*
 * Handles segment recovery requests by giving the abstract service handler a deferred action. When
 * that action is invoked, it caches the message for the request's stanzas when needed, then runs
 * the recovery service and completes with its gRPC response. The publisher and cache service go to
 * the superclass. getOperation binds the handler to RECOVER_SEGMENT.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.RecoverSegmentRequest;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.grpc.AdbmGrpcResponsePublisher;
import io.arenadata.adbm.agent.handlers.AbstractServiceHandler;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.agent.service.operation.RecoverSegmentService;
import io.vertx.core.Future;
import io.vertx.core.eventbus.Message;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class RecoverSegmentRequestHandler extends AbstractServiceHandler<RecoverSegmentRequest> {

    private static final Logger log = LoggerFactory.getLogger(RecoverSegmentRequestHandler.class);

    private final RecoverSegmentService recoverSegmentService;

    public RecoverSegmentRequestHandler(final AdbmGrpcResponsePublisher publisher,
                                        final CacheMessageService<String, MessageContext<String>> cacheMessageService,
                                        final RecoverSegmentService recoverSegmentService) {
        super(publisher, cacheMessageService);
        this.recoverSegmentService = recoverSegmentService;
    }

    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(final Message<RecoverSegmentRequest> message, final Headers headers) {
        // Future.future runs its lambda each time the supplier is called, so no work starts until
        // the supplier is invoked.
        return () -> Future.future(promise -> {
            try {
                RecoverSegmentRequest request = message.body();
                log.debug("Received recover to restore point request: {}", message.body());
                // compose starts recovery only after caching succeeds. A caching failure skips
                // execute and reaches the promise through onComplete.
                cacheIfNeeded(message, headers, getStanzaNames(request.getStanzaList()))
                        .compose(v -> recoverSegmentService.execute(request))
                        .onComplete(promise);
            } catch (Exception e) {
                // Synchronous start-up errors fail the promise. The log line records the headers
                // and message but not the stack trace.
                log.error("Failed to start request: {}: {}", headers, e.getMessage());
                promise.fail(e);
            }
        });
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.RECOVER_SEGMENT;
    }
}
