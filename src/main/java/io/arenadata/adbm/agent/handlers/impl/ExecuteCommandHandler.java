/*
 * Dispatches a command request to the first injected CommandExecutor whose type equals the
 * request's type. The executor's result is wrapped, encoded as a string, in a success response
 * together with the request's command list. Unlike most handlers here, no cacheIfNeeded step runs
 * before execution.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.CommandRequest;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.grpc.AdbmGrpcResponsePublisher;
import io.arenadata.adbm.agent.handlers.AbstractServiceHandler;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.agent.service.operation.CommandExecutor;
import io.arenadata.adbm.agent.utils.HandleResponseUtil;
import io.vertx.core.Future;
import io.vertx.core.eventbus.Message;

import java.util.List;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Handles EXECUTE_COMMAND with the command executor of the request's type (BASH or SQL).
 */
@Component
public class ExecuteCommandHandler extends AbstractServiceHandler<CommandRequest> {

    private static final Logger log = LoggerFactory.getLogger(ExecuteCommandHandler.class);

    /**
     * This holds every CommandExecutor bean. Because findFirst takes the earliest match, list
     * order decides which executor wins if two report the same type.
     */
    private final List<CommandExecutor> commandExecutors;

    public ExecuteCommandHandler(final AdbmGrpcResponsePublisher publisher,
                                 final CacheMessageService<String, MessageContext<String>> cacheMessageService,
                                 final List<CommandExecutor> commandExecutors) {
        super(publisher, cacheMessageService);
        this.commandExecutors = commandExecutors;
    }

    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(Message<CommandRequest> message, Headers headers) {
        return () -> {
            CommandRequest request = message.body();
            log.debug("Received command request: {}", request.getType());
            // When no executor matches, the result is a failed future whose message names the
            // type, and the final map is skipped. For example, a SQL request with only a BASH
            // executor registered fails without running anything.
            return commandExecutors.stream()
                    .filter(executor -> executor.getType() == request.getType())
                    .findFirst()
                    .map(executor -> executor.execute(request))
                    .orElseGet(() -> Future.failedFuture("No command executor for type " + request.getType()))
                    .map(result -> HandleResponseUtil.buildSuccessGrpcResponse(headers, result.encode(), request.getCommandList()));
        };
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.EXECUTE_COMMAND;
    }
}
