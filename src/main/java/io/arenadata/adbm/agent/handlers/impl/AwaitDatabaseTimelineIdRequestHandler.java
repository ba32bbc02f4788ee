/*
 * Waits for the local instance on a given port to reach a given timeline by running one shell
 * check inside a circuit breaker. The port and timeline id are formatted into the command once per
 * request. The returned supplier then gives the breaker a step that runs the command and maps its
 * output: "0" yields a success response and anything else throws. The thrown exception fails the
 * attempt through onComplete, and the breaker's own options decide any retry.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.AwaitDatabaseTimelineIdRequest;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.exception.CommandExecutorException;
import io.arenadata.adbm.agent.factory.CircuitBreakerFactory;
import io.arenadata.adbm.agent.grpc.AdbmGrpcResponsePublisher;
import io.arenadata.adbm.agent.handlers.AbstractServiceHandler;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.pgbackrest.model.AgentCommands;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.agent.service.operation.impl.BashCommandExecutor;
import io.arenadata.adbm.agent.utils.HandleResponseUtil;
import io.vertx.circuitbreaker.CircuitBreaker;
import io.vertx.core.Future;
import io.vertx.core.eventbus.Message;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Handles AWAIT_DATABASE_TIMELINE_ID: polls the checkpoint timeline of the local instance on the
 * requested port in a circuit breaker until it is the requested one.
 */
@Component
public class AwaitDatabaseTimelineIdRequestHandler extends AbstractServiceHandler<AwaitDatabaseTimelineIdRequest> {
    private static final Logger log = LoggerFactory.getLogger(AwaitDatabaseTimelineIdRequestHandler.class);
    private static final int ERROR_CODE = 1;
    private static final String SUCCESS_MESSAGE = "Postgres on port: %s is on timeline %s. Response code: %s ";
    private static final String FAIL_MESSAGE = "Postgres on port: %s is not on timeline %s yet. Response code: %s ";
    /**
     * Each handler builds its own breaker under its own name, so failing state waits in
     * AwaitDatabaseStateRequestHandler do not count against timeline waits here.
     */
    private static final String CIRCUIT_BREAKER_NAME = "check-database-timeline-breaker";
    private final BashCommandExecutor bashCommandExecutor;
    private final CircuitBreaker circuitBreaker;

    public AwaitDatabaseTimelineIdRequestHandler(final AdbmGrpcResponsePublisher publisher,
                                                 final CacheMessageService<String, MessageContext<String>> cacheMessageService,
                                                 final BashCommandExecutor bashCommandExecutor,
                                                 CircuitBreakerFactory circuitBreakerFactory) {
        super(publisher, cacheMessageService);
        this.bashCommandExecutor = bashCommandExecutor;
        this.circuitBreaker = circuitBreakerFactory.createCircuitBreaker(CIRCUIT_BREAKER_NAME);
    }

    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(Message<AwaitDatabaseTimelineIdRequest> message,
                                                                       Headers headers) {
        final AwaitDatabaseTimelineIdRequest request = message.body();
        log.debug("Received await database timeline id request for executing {}", request);
        // Formatted once, before the supplier is returned, so every breaker attempt runs the
        // identical command string.
        final String command = String.format(AgentCommands.GET_TIMELINE_ID, request.getPort(), request.getTimelineId());
        return () -> circuitBreaker.execute(promise -> bashCommandExecutor.execute(command)
                .map(result -> {
                    // The command echoes grep's exit status, so "0" means the timeline matched.
                    if ("0".equals(result)) {
                        // The success response echoes the command it ran and takes the request's
                        // own headers, not the headers argument of this method.
                        log.info(String.format(SUCCESS_MESSAGE, request.getPort(), request.getTimelineId(), result));
                        return HandleResponseUtil.buildSuccessGrpcResponse(request.getHeaders(), command);
                    } else {
                        // Logged at debug because repeated polls can miss many times before the
                        // timeline is reached.
                        log.debug(String.format(FAIL_MESSAGE, request.getPort(), request.getTimelineId(), result));
                        // The same text goes into the exception, so the failure the breaker
                        // reports carries the port, the timeline and the command's output.
                        throw new CommandExecutorException(ERROR_CODE,
                                String.format(FAIL_MESSAGE, request.getPort(), request.getTimelineId(), result));
                    }
                })
                .onComplete(promise));
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.AWAIT_DATABASE_TIMELINE_ID;
    }
}
