/*
 * Caches the restore-table message under the single stanza named in the request, then hands the
 * request to TableRestoreService.restoreTable and returns its future unchanged. What is restored
 * and what the response holds are decided by that service; this handler only orders caching before
 * the restore.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.RestoreTableRequest;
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

import java.util.Set;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Handles RESTORE_TABLE: creates one fetched table (and its dependants) in the target database and loads its rows.
 */
@Component
public class RestoreTableServiceHandler extends AbstractServiceHandler<RestoreTableRequest> {
    private static final Logger log = LoggerFactory.getLogger(RestoreTableServiceHandler.class);
    private final TableRestoreService tableRestoreService;

    public RestoreTableServiceHandler(final AdbmGrpcResponsePublisher publisher,
                                      final TableRestoreService tableRestoreService,
                                      final CacheMessageService<String, MessageContext<String>> cacheMessageService) {
        super(publisher, cacheMessageService);
        this.tableRestoreService = tableRestoreService;
    }

    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(final Message<RestoreTableRequest> message, final Headers headers) {
        return () -> {
            final RestoreTableRequest request = message.body();
            log.debug("Received request for executing {}", message.body());
            // Set.of wraps the one stanza so the shared getStanzaNames helper can take it. A
            // protobuf getter returns a default value rather than null, so Set.of receives a
            // non-null element. restoreTable runs only if caching succeeds.
            return cacheIfNeeded(message, headers, getStanzaNames(Set.of(request.getStanza())))
                    .compose(v -> tableRestoreService.restoreTable(request));
        };
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.RESTORE_TABLE;
    }
}
