/*
 * Answers a cleanup request by first letting the base class cache the message, then delegating to
 * TableRestoreService.cleanupTempData, whose future becomes the response. Both steps run only when
 * the returned supplier is invoked.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.CleanupTempDataRequest;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.grpc.AdbmGrpcResponsePublisher;
import io.arenadata.adbm.agent.handlers.AbstractServiceHandler;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.agent.service.operation.TableRestoreService;
import io.vertx.core.Future;
import io.vertx.core.eventbus.Message;

import java.util.Collections;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Handles CLEANUP_TEMP_DATA: empties the table restore's temp directory.
 */
@Component
public class CleanupTempDataServiceHandler extends AbstractServiceHandler<CleanupTempDataRequest> {
    private static final Logger log = LoggerFactory.getLogger(CleanupTempDataServiceHandler.class);
    /**
     * Does the actual emptying; the handler adds only caching and logging around it.
     */
    private final TableRestoreService tableRestoreService;

    public CleanupTempDataServiceHandler(final AdbmGrpcResponsePublisher publisher,
                                         final TableRestoreService tableRestoreService,
                                         final CacheMessageService<String, MessageContext<String>> cacheMessageService) {
        super(publisher, cacheMessageService);
        this.tableRestoreService = tableRestoreService;
    }

    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(final Message<CleanupTempDataRequest> message, final Headers headers) {
        return () -> {
            // The cleanup starts only after the caching future succeeds. If caching fails, compose
            // skips the cleanup and the response future carries that failure, so the temp data is
            // left as it was.
            final CleanupTempDataRequest request = message.body();
            log.debug("Received request for executing {}", message.body());
            // The request names no stanza, so it is cached under no key.
            return cacheIfNeeded(message, headers, Collections.emptySet())
                    .compose(v -> tableRestoreService.cleanupTempData(request));
        };
    }

    @Override
    public AgentOperation getOperation() {
        // Also the event-bus address name this handler is registered under, per ServiceHandler.
        return AgentOperation.CLEANUP_TEMP_DATA;
    }
}
