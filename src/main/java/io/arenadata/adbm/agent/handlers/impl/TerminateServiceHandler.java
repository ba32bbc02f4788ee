/*
 * Turns a TERMINATE event-bus message into deferred work. The returned supplier first calls
 * cacheIfNeeded with the message, the headers and the stanza names of the request. Only when that
 * future succeeds does it hand the request to the terminate service, whose future becomes the
 * reply. Nothing runs until the supplier itself is called.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.TerminateRequest;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.grpc.AdbmGrpcResponsePublisher;
import io.arenadata.adbm.agent.handlers.AbstractServiceHandler;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.agent.service.operation.TerminateService;
import io.vertx.core.Future;
import io.vertx.core.eventbus.Message;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Handles TERMINATE requests by caching when needed and then terminating the pgBackRest work of the request's
 * stanzas (kill, GP7 kill of backups, or stop and start).
 */
@Component
public class TerminateServiceHandler extends AbstractServiceHandler<TerminateRequest> {

    private static final Logger log = LoggerFactory.getLogger(TerminateServiceHandler.class);
    private final TerminateService terminateService;

    @Autowired
    public TerminateServiceHandler(AdbmGrpcResponsePublisher publisher,
                                   TerminateService terminateService,
                                   CacheMessageService<String, MessageContext<String>> cacheMessageService) {
        super(publisher, cacheMessageService);
        this.terminateService = terminateService;
    }

    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(Message<TerminateRequest> message, Headers headers) {
        // The work sits inside a lambda, so reading the body, logging and caching happen only when
        // the supplier is invoked, not when it is built.
        return () -> {
            TerminateRequest request = message.body();
            log.debug("Received request for executing {}", message.body());

            // compose chains the two steps: if caching fails, its failed future is returned as is
            // and terminateService.execute is never called.
            return cacheIfNeeded(message, headers, getStanzaNames(request.getStanzaList()))
                    .compose(v -> terminateService.execute(request));
        };
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.TERMINATE;
    }
}
