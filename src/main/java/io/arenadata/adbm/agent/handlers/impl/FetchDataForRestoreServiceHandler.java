/*
 * Caches a fetch-for-restore message under the stanza names of its segment backups, then delegates
 * the request to TableRestoreService.fetchData. The service's future is returned unchanged, so the
 * response content and any failure both come from fetchData.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.FetchDataForRestoreRequest;
import ADBM.agent.SegmentBackupInfo;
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

import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Handles FETCH_DATA_FOR_RESTORE: restores the request's stanzas into temporary instances and exports the
 * tables the filter names.
 */
@Component
public class FetchDataForRestoreServiceHandler extends AbstractServiceHandler<FetchDataForRestoreRequest> {
    private static final Logger log = LoggerFactory.getLogger(FetchDataForRestoreServiceHandler.class);
    private final TableRestoreService tableRestoreService;

    public FetchDataForRestoreServiceHandler(final AdbmGrpcResponsePublisher publisher,
                                             final TableRestoreService tableRestoreService,
                                             final CacheMessageService<String, MessageContext<String>> cacheMessageService) {
        super(publisher, cacheMessageService);
        this.tableRestoreService = tableRestoreService;
    }

    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(final Message<FetchDataForRestoreRequest> message, final Headers headers) {
        return () -> {
            final FetchDataForRestoreRequest request = message.body();
            log.debug("Received request for executing {}", message.body());
            // Stanzas are collected into a Set, so segments that share a stanza contribute one
            // name. For example, three segment backups on stanzas a, a and b pass {a, b} to
            // getStanzaNames. fetchData runs only after caching succeeds.
            return cacheIfNeeded(message, headers, getStanzaNames(request.getSegmentBackupNamesList().stream()
                    .map(SegmentBackupInfo::getStanza)
                    .collect(Collectors.toSet())))
                    .compose(v -> tableRestoreService.fetchData(request));
        };
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.FETCH_DATA_FOR_RESTORE;
    }
}
