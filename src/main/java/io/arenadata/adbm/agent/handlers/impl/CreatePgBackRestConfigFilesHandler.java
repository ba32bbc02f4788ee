/*
 * Writes pgBackRest config files from the backup config carried in the request. The embedded
 * config is rebuilt with the message's headers, and the message is cached under the config's
 * stanza names. Then two createBackupConfigFile calls run in the blocking executor. Their results
 * are formatted into command strings that make up the success response. A failure while caching or
 * writing fails the response future, and no response is built here.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.ApplyBackupConfigRequest;
import ADBM.agent.CreateBackupConfigFilesRequest;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.grpc.AdbmGrpcResponsePublisher;
import io.arenadata.adbm.agent.handlers.AbstractServiceHandler;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.pgbackrest.model.AgentCommands;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.agent.service.config.PgBackRestConfigurationService;
import io.arenadata.adbm.agent.utils.HandleResponseUtil;
import io.arenadata.adbm.common.utils.FutureExecutor;
import io.vertx.core.Future;
import io.vertx.core.eventbus.Message;

import java.util.List;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Handles CREATE_PGBACKREST_CONFIG_FILES: writes the pgBackRest config and temp config of the request's backup
 * config (as drafts when asked), without stanza commands and without touching the link.
 */
@Component
public class CreatePgBackRestConfigFilesHandler extends AbstractServiceHandler<CreateBackupConfigFilesRequest> {

    private static final Logger log = LoggerFactory.getLogger(CreatePgBackRestConfigFilesHandler.class);
    private final PgBackRestConfigurationService pgBackRestConfigurationService;
    private final FutureExecutor futureExecutor;

    public CreatePgBackRestConfigFilesHandler(AdbmGrpcResponsePublisher publisher,
                                              CacheMessageService<String, MessageContext<String>> cacheMessageService,
                                              PgBackRestConfigurationService pgBackRestConfigurationService,
                                              FutureExecutor futureExecutor) {
        super(publisher, cacheMessageService);
        this.pgBackRestConfigurationService = pgBackRestConfigurationService;
        this.futureExecutor = futureExecutor;
    }

    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(Message<CreateBackupConfigFilesRequest> message, Headers headers) {
        return () -> {
            CreateBackupConfigFilesRequest request = message.body();
            log.debug("Received request for executing {}", request);
            // The copy carries the headers passed to this method in place of the embedded config's
            // own headers, so the written files see the caller's headers.
            ApplyBackupConfigRequest config = request.getConfig().toBuilder().setHeaders(headers).build();
            // The stanzas of the rebuilt config are the names the message is cached under.
            return cacheIfNeeded(message, headers, getStanzaNames(config.getStanzaList()))
                    .compose(v -> futureExecutor.tryExecuteBlocking(() -> List.of(
                            AgentCommands.CREATE_PGBACKREST_CONFIG_TEMPLATE.formatted(
                                    pgBackRestConfigurationService.createBackupConfigFile(config, false, request.getDraft())),
                            AgentCommands.CREATE_PGBACKREST_CONFIG_TEMPLATE.formatted(
                                    pgBackRestConfigurationService.createBackupConfigFile(config, true, request.getDraft())))))
                    .map(commands -> HandleResponseUtil.buildSuccessGrpcResponse(headers, commands));
        };
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.CREATE_PGBACKREST_CONFIG_FILES;
    }
}
