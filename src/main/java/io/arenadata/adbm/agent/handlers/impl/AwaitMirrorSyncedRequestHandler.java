/*
 * Waits for a primary's mirror to report as synced by running a shell check inside a circuit
 * breaker and turning the check's output into a gRPC response. If the request says the primary has
 * no mirror, it answers with success and runs nothing. Otherwise it builds the check command from
 * the shell-quoted host and the port and runs it through BashCommandExecutor. Only the exact
 * output "sync" counts as success; any other output fails the breaker's attempt with a
 * CommandExecutorException. All of this sits inside the returned Supplier, so nothing runs until
 * the caller invokes it.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.AwaitMirrorSyncedRequest;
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

@Component
public class AwaitMirrorSyncedRequestHandler extends AbstractServiceHandler<AwaitMirrorSyncedRequest> {
    private static final Logger log = LoggerFactory.getLogger(AwaitMirrorSyncedRequestHandler.class);
    /**
     * Compared with equals, so any other output counts as not synced, including the same word with
     * surrounding whitespace or different case.
     */
    private static final String MIRROR_SUCCESS_RESULT = "sync";
    private static final int ERROR_CODE = 1;
    private static final String SUCCESS_MESSAGE = "Mirror for primary on host: %s port: %s is synced. Response code: %s ";
    private static final String FAIL_MESSAGE =
            "Mirror for primary on host: %s port: %s is not synced yet. Response code: %s ";
    /**
     * Name given to CircuitBreakerFactory when this handler's single breaker is created.
     */
    private static final String CIRCUIT_BREAKER_NAME = "check-mirror-synced-breaker";
    /**
     * Text of the success reply sent when the request reports no mirror.
     */
    protected static final String EMPTY_COMMAND_MESSAGE = "No command was executed due to lack of mirror";
    private final BashCommandExecutor bashCommandExecutor;
    private final CircuitBreaker circuitBreaker;

    public AwaitMirrorSyncedRequestHandler(final AdbmGrpcResponsePublisher publisher,
                                           final CacheMessageService<String, MessageContext<String>> cacheMessageService,
                                           final BashCommandExecutor bashCommandExecutor,
                                           CircuitBreakerFactory circuitBreakerFactory) {
        super(publisher, cacheMessageService);
        this.bashCommandExecutor = bashCommandExecutor;
        // One breaker is built per handler instance, so the successes and failures of every
        // request this handler serves count against the same breaker.
        this.circuitBreaker = circuitBreakerFactory.createCircuitBreaker(CIRCUIT_BREAKER_NAME);
    }

    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(Message<AwaitMirrorSyncedRequest> message,
                                                                       Headers headers) {
        final AwaitMirrorSyncedRequest request = message.body();
        log.debug("Received await mirror sync request for executing {}", message.body());
        // This path builds no command and bypasses the breaker, so a primary without a mirror
        // always gets a success reply.
        if (!request.getHasMirror()) {
            return () -> Future.succeededFuture(HandleResponseUtil.buildSuccessGrpcResponse(request.getHeaders(), EMPTY_COMMAND_MESSAGE));
        }
        // The host is shell-quoted because it comes from the request, while the port goes into the
        // template as it is.
        final String command =
                String.format(
                        AgentCommands.MIRROR_SYNCED_COMMAND_TEMPLATE,
                        shellQuote(request.getHost()),
                        request.getPort());
        // onComplete(promise) hands the mapped response, or the exception thrown inside map, to
        // the breaker as the outcome of this attempt.
        return () -> circuitBreaker.execute(promise -> bashCommandExecutor.execute(command)
                .map(result -> {
                    if (MIRROR_SUCCESS_RESULT.equals(result)) {
                        log.info(String.format(SUCCESS_MESSAGE, request.getHost(), request.getPort(), result));
                        // The success response carries the command text that was run.
                        return HandleResponseUtil.buildSuccessGrpcResponse(request.getHeaders(), command);
                    } else {
                        log.debug(String.format(FAIL_MESSAGE, request.getHost(), request.getPort(), result));
                        // Throwing inside map turns the future into a failure, which the breaker
                        // records as a failed call.
                        throw new CommandExecutorException(ERROR_CODE, String.format(FAIL_MESSAGE, request.getHost(), request.getPort(), result));
                    }
                })
                .onComplete(promise));
    }

    /**
     * Wraps the value in single quotes and rewrites each embedded quote as '\'' (close, escaped
     * quote, reopen), so the shell reads it literally; o'host becomes 'o'\''host'.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.AWAIT_MIRROR_SYNCED;
    }
}
