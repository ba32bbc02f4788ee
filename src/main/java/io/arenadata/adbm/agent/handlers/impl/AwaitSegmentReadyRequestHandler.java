/*
 * Checks whether a Postgres segment is alive and ready by running two shell steps inside a circuit
 * breaker. The first step tests for postmaster.pid in the request's data directory. A missing file
 * means the server is dead: that case is recorded as an exception inside an AwaitSegmentResult
 * instead of failing the breaker. When the file is present, a readiness command runs; which
 * command depends on CompatibilityProperties and a request flag. After the breaker, a recorded
 * exception becomes a failed gRPC response, and a plain result becomes a success response. Both
 * responses list the two commands.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.AwaitSegmentReadyRequest;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.configuration.properties.CompatibilityProperties;
import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.dto.AwaitSegmentResult;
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
import io.vertx.core.json.Json;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class AwaitSegmentReadyRequestHandler extends AbstractServiceHandler<AwaitSegmentReadyRequest> {
    private static final Logger log = LoggerFactory.getLogger(AwaitSegmentReadyRequestHandler.class);
    private static final String SUCCESS_MESSAGE = "Postgres on host: %s port: %s is ready. Response code: %s ";
    private static final String FAIL_MESSAGE = "Postgres on host: %s port: %s is not ready yet. Response code: %s ";
    private static final String CIRCUIT_BREAKER_NAME = "check-segment-started-breaker";
    private final BashCommandExecutor bashCommandExecutor;
    private final CircuitBreaker circuitBreaker;
    private final CompatibilityProperties compatibilityProperties;

    public AwaitSegmentReadyRequestHandler(final AdbmGrpcResponsePublisher publisher,
                                           final CacheMessageService<String, MessageContext<String>> cacheMessageService,
                                           final BashCommandExecutor bashCommandExecutor,
                                           CircuitBreakerFactory circuitBreakerFactory,
                                           CompatibilityProperties compatibilityProperties) {
        super(publisher, cacheMessageService);
        this.bashCommandExecutor = bashCommandExecutor;
        this.circuitBreaker = circuitBreakerFactory.createCircuitBreaker(CIRCUIT_BREAKER_NAME);
        this.compatibilityProperties = compatibilityProperties;
    }

    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(Message<AwaitSegmentReadyRequest> message,
                                                                       Headers headers) {
        final AwaitSegmentReadyRequest request = message.body();
        log.debug("Received await segment ready request for executing {}", message.body());
        // echo $? prints the exit status of test -f, so the output is "0" only when postmaster.pid
        // exists; the data directory is shell-quoted.
        String checkPostmasterAlive = String.format("test -f %s/postmaster.pid; echo $?", shellQuote(request.getPostgresPath()));
        String checkSegmentReadyCommand = getCheckSegmentReadyCommand(request);
        // The explicit type lets the breaker's promise carry an AwaitSegmentResult, which can hold
        // either a result or an exception.
        return () -> circuitBreaker.<AwaitSegmentResult>execute(promise -> {
            bashCommandExecutor.execute(checkPostmasterAlive)
                    .compose(aliveResult -> {
                        // Any output other than "0", including an empty one, is treated as a
                        // missing pid file.
                        if (!"0".equals(aliveResult)) {
                            log.warn(String.format("Postgres on port: %s is dead (postmaster.pid is missing in data directory %s). Terminating.", request.getPort(), request.getPostgresPath()));
                            CommandExecutorException execException = new CommandExecutorException(1,
                                    String.format("Postgres on port: %s is dead (postmaster.pid is missing in data directory %s). Terminating.",
                                            request.getPort(), request.getPostgresPath()));
                            // Completing the promise before the throw is what sends a dead segment
                            // to the failed-response branch below instead of failing the breaker
                            // call. The throw only keeps the readiness command from running.
                            promise.complete(AwaitSegmentResult.builder().exception(execException).build());
                            throw execException;
                        } else {
                            // This is reached only when postmaster.pid exists.
                            return bashCommandExecutor.execute(checkSegmentReadyCommand);
                        }
                    })
                    .map(result -> {
                        // Output "0" from the readiness command means ready; any other value is a
                        // not-ready failure.
                        if ("0".equals(result)) {
                            log.info(String.format(SUCCESS_MESSAGE, request.getHost(), request.getPort(), result));
                            return AwaitSegmentResult.builder().result("Success").build();
                        } else {
                            log.debug(String.format(FAIL_MESSAGE, request.getHost(), request.getPort(), result));
                            // This failure reaches the breaker's promise through onComplete. There
                            // is then no AwaitSegmentResult, so the compose below is skipped and
                            // the returned future fails.
                            throw new CommandExecutorException(1, String.format(FAIL_MESSAGE, request.getHost(), request.getPort(), result));
                        }
                    })
                    .onComplete(promise);
        }).compose(asr -> {
            // Only the dead-postmaster path sets the exception.
            if (asr.getException() != null) {
                // The failed response's output is JSON of the form {"out": message}. It lists both
                // commands, although only the first one ran.
                return Future.succeededFuture(HandleResponseUtil.buildFailedGrpcResponse(
                        request.getHeaders(),
                        Json.encode(Map.of("out", asr.getException().getMessage())),
                        asr.getException(),
                        List.of(checkPostmasterAlive, checkSegmentReadyCommand)));
            } else {
                return Future.succeededFuture(HandleResponseUtil.buildSuccessGrpcResponse(request.getHeaders(), List.of(checkPostmasterAlive, checkSegmentReadyCommand)));
            }
        });
    }

    /**
     * ADPG with the recovery-ready-file flag fills the template with the cluster id from the
     * headers. ADPG without the flag uses only the port. Any other setting uses the shell-quoted
     * host and the port.
     */
    private String getCheckSegmentReadyCommand(AwaitSegmentReadyRequest request) {
        if (compatibilityProperties.isAdpg()) {
            if (request.getUseRecoveryReadyFile()) {
                return AgentCommands.ADPG_WAIT_RECOVERY_BY_RECOVERY_READY_FILE_COMMAND_TEMPLATE.formatted(request.getHeaders().getClusterId());
            } else {
                return AgentCommands.ADPG_IS_READY_COMMAND_TEMPLATE.formatted(request.getPort());
            }
        } else {
            return AgentCommands.PG_IS_READY_COMMAND_TEMPLATE.formatted(
                    shellQuote(request.getHost()),
                    request.getPort());
        }
    }

    /**
     * Same single-quote wrapping as above: each embedded ' becomes '\'' so the value stays one
     * literal shell word.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }


    @Override
    public AgentOperation getOperation() {
        return AgentOperation.AWAIT_SEGMENT_READY;
    }
}
