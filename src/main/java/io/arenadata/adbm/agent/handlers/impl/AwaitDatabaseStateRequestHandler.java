/*
 * Turns an await-state request into one shell check and runs it through a circuit breaker.
 * getExecutableFunction checks the requested state and formats the command at once, then returns a
 * supplier. Each call of that supplier gives the breaker a step that runs the command and maps the
 * result. An exit status of "0" becomes a success response; any other output becomes a
 * CommandExecutorException. The step then completes the breaker's promise with that outcome.
 * Whether a failed check is retried, and how often, is left to the breaker that the factory
 * builds.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.AwaitDatabaseStateRequest;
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
import io.arenadata.adbm.common.model.cluster.DatabaseClusterState;
import io.vertx.circuitbreaker.CircuitBreaker;
import io.vertx.core.Future;
import io.vertx.core.eventbus.Message;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Handles AWAIT_DATABASE_STATE: polls pg_controldata of $PGDATA in a circuit breaker until its
 * "Database cluster state" is the requested one.
 */
@Component
public class AwaitDatabaseStateRequestHandler extends AbstractServiceHandler<AwaitDatabaseStateRequest> {
    private static final Logger log = LoggerFactory.getLogger(AwaitDatabaseStateRequestHandler.class);
    /**
     * Status code carried by the exception that marks a check whose state did not match yet.
     */
    private static final int ERROR_CODE = 1;
    private static final String SUCCESS_MESSAGE = "Database cluster state is '%s'. Response code: %s ";
    private static final String FAIL_MESSAGE = "Database cluster state is not '%s' yet. Response code: %s ";
    private static final String CIRCUIT_BREAKER_NAME = "check-database-state-breaker";
    private final BashCommandExecutor bashCommandExecutor;
    /**
     * One breaker serves every request this handler receives, so its failure count and open state
     * are shared between requests.
     */
    private final CircuitBreaker circuitBreaker;

    public AwaitDatabaseStateRequestHandler(final AdbmGrpcResponsePublisher publisher,
                                            final CacheMessageService<String, MessageContext<String>> cacheMessageService,
                                            final BashCommandExecutor bashCommandExecutor,
                                            CircuitBreakerFactory circuitBreakerFactory) {
        super(publisher, cacheMessageService);
        this.bashCommandExecutor = bashCommandExecutor;
        this.circuitBreaker = circuitBreakerFactory.createCircuitBreaker(CIRCUIT_BREAKER_NAME);
    }

    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(Message<AwaitDatabaseStateRequest> message,
                                                                       Headers headers) {
        final AwaitDatabaseStateRequest request = message.body();
        log.debug("Received await database state request for executing {}", request);
        // An unknown state fails at once, as in StartPostgresHandler; a known one goes to grep as
        // its pg_controldata text.
        final String state = DatabaseClusterState.getByValue(request.getState()).orElseThrow().getValue();
        final String command = String.format(AgentCommands.DATABASE_STATE_COMMAND_TEMPLATE, state);
        // The breaker invokes this step again on each attempt it makes, so a retry runs the whole
        // shell check again, not only the mapping.
        return () -> circuitBreaker.execute(promise -> bashCommandExecutor.execute(command)
                .map(result -> {
                    // The command echoes grep's exit status, so "0" means the state line matched.
                    if ("0".equals(result)) {
                        log.info(String.format(SUCCESS_MESSAGE, state, result));
                        return HandleResponseUtil.buildSuccessGrpcResponse(request.getHeaders(), command);
                    } else {
                        // A mismatch is logged at debug, not info, since a poll may miss many
                        // times before the state is reached. The exception thrown next fails the
                        // mapped future, which onComplete passes to the promise as a failed
                        // attempt.
                        log.debug(String.format(FAIL_MESSAGE, state, result));
                        throw new CommandExecutorException(ERROR_CODE, String.format(FAIL_MESSAGE, state, result));
                    }
                })
                .onComplete(promise));
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.AWAIT_DATABASE_STATE;
    }
}
