/*
 * Swaps a backup config's draft files into place inside one task passed to tryExecuteBlocking,
 * making two passes over the temp flags. The first pass checks that every draft exists and throws
 * before anything moves. The second pass moves each draft over its target and records a command
 * string. The configuration service maps timeline id, backup config id, temp flag and draft flag
 * to a path; this handler only tests and moves those paths. A thrown exception fails the future,
 * so no success response is built.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.ReplaceWithDraftBackupConfigFileRequest;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.grpc.AdbmGrpcResponsePublisher;
import io.arenadata.adbm.agent.handlers.AbstractServiceHandler;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.agent.service.config.PgBackRestConfigurationService;
import io.arenadata.adbm.agent.utils.HandleResponseUtil;
import io.arenadata.adbm.common.utils.FutureExecutor;
import io.vertx.core.Future;
import io.vertx.core.eventbus.Message;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Handles REPLACE_WITH_DRAFT_BACKUP_CONFIG_FILE: moves the draft config and temp config of the backup config over
 * the files in use; when a draft is missing nothing is replaced and the request fails.
 */
@Component
public class ReplaceWithDraftBackupConfigFileHandler extends AbstractServiceHandler<ReplaceWithDraftBackupConfigFileRequest> {

    private static final Logger log = LoggerFactory.getLogger(ReplaceWithDraftBackupConfigFileHandler.class);
    private static final String REPLACE_CONFIG_TEMPLATE = "replace pgbackrest config %s with %s";
    /**
     * The order is false, then true: the regular config first, then the temp one. Both passes use
     * this order.
     */
    private static final boolean[] TEMP_FLAGS = {false, true};
    private final PgBackRestConfigurationService pgBackRestConfigurationService;
    private final FutureExecutor futureExecutor;

    public ReplaceWithDraftBackupConfigFileHandler(AdbmGrpcResponsePublisher publisher,
                                                   CacheMessageService<String, MessageContext<String>> cacheMessageService,
                                                   PgBackRestConfigurationService pgBackRestConfigurationService,
                                                   FutureExecutor futureExecutor) {
        super(publisher, cacheMessageService);
        this.pgBackRestConfigurationService = pgBackRestConfigurationService;
        this.futureExecutor = futureExecutor;
    }

    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(Message<ReplaceWithDraftBackupConfigFileRequest> message, Headers headers) {
        return () -> {
            log.debug("Received request for executing {}", message.body());
            // Only the backup config id comes from the body. The timeline id is read from the
            // headers inside the task, and together they select the file pair.
            int backupConfigId = message.body().getBackupConfigParam().getBackupConfigId();
            return futureExecutor.tryExecuteBlocking(() -> {
                        int timelineId = headers.getTimelineId();
                        // Checking both drafts before any move keeps the pair together: if only
                        // the temp draft is missing, the regular config is not replaced either.
                        for (boolean isTemp : TEMP_FLAGS) {
                            Path draft = pgBackRestConfigurationService.getConfigFilePath(timelineId, backupConfigId, isTemp, true);
                            if (!Files.exists(draft)) {
                                throw new IllegalStateException("No draft pgbackrest config: " + draft);
                            }
                        }
                        List<String> commands = new ArrayList<>();
                        for (boolean isTemp : TEMP_FLAGS) {
                            Path draft = pgBackRestConfigurationService.getConfigFilePath(timelineId, backupConfigId, isTemp, true);
                            Path config = pgBackRestConfigurationService.getConfigFilePath(timelineId, backupConfigId, isTemp, false);
                            // REPLACE_EXISTING lets the move overwrite the config in use; without
                            // it, Files.move throws when the target exists. Afterwards the draft
                            // no longer exists, so repeating the same request fails the existence
                            // check.
                            Files.move(draft, config, StandardCopyOption.REPLACE_EXISTING);
                            // The template takes the target first and the draft second, giving
                            // "replace pgbackrest config <config path> with <draft path>".
                            commands.add(REPLACE_CONFIG_TEMPLATE.formatted(config, draft));
                        }
                        return commands;
                    })
                    .map(commands -> HandleResponseUtil.buildSuccessGrpcResponse(headers, commands));
        };
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.REPLACE_WITH_DRAFT_BACKUP_CONFIG_FILE;
    }
}
