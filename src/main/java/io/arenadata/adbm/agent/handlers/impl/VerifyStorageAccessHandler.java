/*
 * Sends a storage-access check to the injected VerifyStorageAccessService whose access type equals
 * the request's. When several services match, the first in list order is used. When none matches,
 * the reply is a failed future instead of a thrown exception. The lookup runs inside the returned
 * supplier, so it happens only when that supplier is called.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.VerifyStorageRequest;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.grpc.AdbmGrpcResponsePublisher;
import io.arenadata.adbm.agent.handlers.AbstractServiceHandler;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.agent.service.operation.VerifyStorageAccessService;
import io.vertx.core.Future;
import io.vertx.core.eventbus.Message;

import java.util.List;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Handles VERIFY_STORAGE_ACCESS with the verification service of the request's access type.
 */
@Component
public class VerifyStorageAccessHandler extends AbstractServiceHandler<VerifyStorageRequest> {

    private static final Logger log = LoggerFactory.getLogger(VerifyStorageAccessHandler.class);

    /**
     * Spring injects every VerifyStorageAccessService bean here, and the list order decides which
     * service wins when two report the same access type.
     */
    private final List<VerifyStorageAccessService> verifyStorageAccessServices;

    public VerifyStorageAccessHandler(final AdbmGrpcResponsePublisher publisher,
                                      final CacheMessageService<String, MessageContext<String>> cacheMessageService,
                                      final List<VerifyStorageAccessService> verifyStorageAccessServices) {
        super(publisher, cacheMessageService);
        this.verifyStorageAccessServices = verifyStorageAccessServices;
    }

    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(Message<VerifyStorageRequest> message, Headers headers) {
        return () -> {
            VerifyStorageRequest request = message.body();
            log.debug("Received verify storage access request: {}", request.getAccessType());
            // Example: with services for two access types and a request of a third type, the
            // filter leaves nothing. orElseGet then yields a failed future whose message names the
            // unmatched type, and no service's execute is called.
            return verifyStorageAccessServices.stream()
                    .filter(service -> service.getAccessType() == request.getAccessType())
                    .findFirst()
                    .map(service -> service.execute(request))
                    .orElseGet(() -> Future.failedFuture("No storage verification for access type " + request.getAccessType()));
        };
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.VERIFY_STORAGE_ACCESS;
    }
}
