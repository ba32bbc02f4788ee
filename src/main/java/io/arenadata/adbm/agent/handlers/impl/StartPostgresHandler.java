/*
 * Starts Postgres on this host and confirms the cluster reached the state named in the request.
 * The command text is built from the master data directory, and the expected state is resolved,
 * while the supplier is being prepared. When the supplier runs, it executes the shell command,
 * ignores its outcome, and then compares the cluster state inside a single circuit breaker call. A
 * match yields a success gRPC response. Any other result fails the breaker's promise.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;
import ADBM.common.StartPostgresRequest;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.exception.CommandExecutorException;
import io.arenadata.adbm.agent.factory.CircuitBreakerFactory;
import io.arenadata.adbm.agent.grpc.AdbmGrpcResponsePublisher;
import io.arenadata.adbm.agent.handlers.AbstractServiceHandler;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.pgbackrest.model.AgentCommands;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.agent.service.common.ClusterStateService;
import io.arenadata.adbm.agent.service.operation.impl.BashCommandExecutor;
import io.arenadata.adbm.agent.utils.HandleResponseUtil;
import io.arenadata.adbm.common.model.cluster.DatabaseClusterState;
import io.vertx.circuitbreaker.CircuitBreaker;
import io.vertx.core.Future;
import io.vertx.core.eventbus.Message;

import java.util.function.Supplier;

import lombok.SneakyThrows;
import lombok.val;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class StartPostgresHandler extends AbstractServiceHandler<StartPostgresRequest> {
    private static final Logger log = LoggerFactory.getLogger(StartPostgresHandler.class);
    /**
     * Code carried by the CommandExecutorException raised when the observed cluster state differs
     * from the expected one.
     */
    private static final int ERROR_CODE = 1;
    private static final String SUCCESS_MESSAGE = "Postgres is ready.";
    private static final String FAIL_MESSAGE = "Postgres is not ready yet. ";
    /**
     * Passed to the factory once in the constructor, so a single breaker instance is shared by
     * every request this handler serves.
     */
    private static final String CIRCUIT_BREAKER_NAME = "check-segment-started-breaker";
    private final BashCommandExecutor bashCommandExecutor;
    private final ClusterStateService clusterStateService;
    private final CircuitBreaker circuitBreaker;

    public StartPostgresHandler(AdbmGrpcResponsePublisher publisher,
                                CacheMessageService<String, MessageContext<String>> cacheMessageService,
                                BashCommandExecutor bashCommandExecutor,
                                ClusterStateService clusterStateService,
                                CircuitBreakerFactory circuitBreakerFactory) {
        super(publisher, cacheMessageService);
        this.bashCommandExecutor = bashCommandExecutor;
        this.clusterStateService = clusterStateService;
        this.circuitBreaker = circuitBreakerFactory.createCircuitBreaker(CIRCUIT_BREAKER_NAME);
    }

    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(Message<StartPostgresRequest> message, Headers headers) {
        val request = message.body();
        // Built eagerly, not inside the supplier, so a failure to read the data directory surfaces
        // from this method before any supplier exists.
        val command = String.format(AgentCommands.START_POSTGRES, getMasterDataDir());
        // An unknown state value makes orElseThrow throw NoSuchElementException here, again before
        // the supplier is returned.
        val expectedState = DatabaseClusterState.getByValue(request.getState()).orElseThrow();

        // pg_ctl fails when the start takes longer than its one second, so the state check runs
        // whatever pg_ctl returned.
        return () -> bashCommandExecutor.execute(command)
                .otherwise(command)
                .compose(result -> circuitBreaker
                        .execute(promise -> {
                            // An empty Optional counts as a mismatch and takes the failure branch,
                            // the same as a different state.
                            val clusterState = clusterStateService.getClusterState();
                            if (clusterState.isPresent() && clusterState.get().equals(expectedState)) {
                                log.info(SUCCESS_MESSAGE);
                                // The response carries the headers and the command string, not the
                                // shell output, which the otherwise step has already replaced with
                                // the command.
                                promise.complete(HandleResponseUtil.buildSuccessGrpcResponse(headers, command));
                            } else {
                                log.debug(FAIL_MESSAGE);
                                // Failing the promise hands the outcome to the breaker; whether it
                                // retries or counts the failure depends on how the factory
                                // configured it.
                                promise.fail(new CommandExecutorException(ERROR_CODE, FAIL_MESSAGE));
                            }
                        }));
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.START_POSTGRES;
    }

    /**
     * SneakyThrows lets a checked exception from the service propagate without a throws clause,
     * which keeps the call usable inside String.format above.
     */
    @SneakyThrows
    private String getMasterDataDir() {
        return clusterStateService.getMasterDataDir();
    }
}
