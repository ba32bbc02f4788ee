/*
 * Runs the apply-config operation on top of the shared service handler base class.
 * getExecutableFunction returns a lazy supplier. When invoked, it builds a future that first calls
 * the inherited cacheIfNeeded with the stanza names taken from the request, then calls
 * ApplyBackupConfigService.execute, and completes with that service's response.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.ApplyBackupConfigRequest;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.grpc.AdbmGrpcResponsePublisher;
import io.arenadata.adbm.agent.handlers.AbstractServiceHandler;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.agent.service.operation.ApplyBackupConfigService;
import io.vertx.core.Future;
import io.vertx.core.eventbus.Message;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ApplyBackupConfigServiceHandler extends AbstractServiceHandler<ApplyBackupConfigRequest> {

    private static final Logger log = LoggerFactory.getLogger(ApplyBackupConfigServiceHandler.class);
    private final ApplyBackupConfigService applyBackupConfigService;

    @Autowired
    public ApplyBackupConfigServiceHandler(AdbmGrpcResponsePublisher publisher,
                                           ApplyBackupConfigService applyBackupConfigService,
                                           CacheMessageService<String, MessageContext<String>> cacheMessageService) {
        super(publisher, cacheMessageService);
        this.applyBackupConfigService = applyBackupConfigService;
    }

    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(Message<ApplyBackupConfigRequest> message, Headers headers) {
        // Nothing runs until the supplier's get is called. Each call builds a fresh future and
        // repeats both the caching and the execution.
        return () -> Future.future(promise -> {
            try {
                ApplyBackupConfigRequest request = message.body();
                log.debug("Received request for executing {}", message.body());

                // compose runs execute only after cacheIfNeeded succeeds. A failed cache step
                // skips execution, and its error completes the promise through onComplete.
                cacheIfNeeded(message, headers, getStanzaNames(request.getStanzaList()))
                        .compose(v -> applyBackupConfigService.execute(request))
                        .onComplete(promise);
            } catch (Exception e) {
                // The catch turns a synchronous exception, such as one thrown while reading the
                // body or the stanza list, into a failed future instead of letting it escape the
                // supplier.
                log.error("Failed to start request: " + headers + "; " + e.getMessage(), e);
                promise.fail(e);
            }
        });
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.APPLY_CONFIG;
    }
}
