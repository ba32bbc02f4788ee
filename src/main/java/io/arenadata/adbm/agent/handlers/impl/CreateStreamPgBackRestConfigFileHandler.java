/*
 * Turns a stream config-file request into a success response that lists two command strings. The
 * executable function copies the request's backup config with the current headers and caches the
 * message under that config's stanza names. Then, in one task passed to tryExecuteBlocking, it
 * asks the configuration service for the stream config file and for the link to it. Each value the
 * service returns is formatted into an AgentCommands template. If any step fails, the returned
 * future fails and no response is built here.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.ApplyBackupConfigRequest;
import ADBM.agent.CreateStreamConfigFileRequest;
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
 * Handles CREATE_STREAM_PGBACKREST_CONFIG_FILE: writes the pgBackRest config of a stream and links the stream
 * config path to it.
 */
@Component
public class CreateStreamPgBackRestConfigFileHandler extends AbstractServiceHandler<CreateStreamConfigFileRequest> {

    private static final Logger log = LoggerFactory.getLogger(CreateStreamPgBackRestConfigFileHandler.class);
    private final PgBackRestConfigurationService pgBackRestConfigurationService;
    private final FutureExecutor futureExecutor;

    public CreateStreamPgBackRestConfigFileHandler(AdbmGrpcResponsePublisher publisher,
                                                   CacheMessageService<String, MessageContext<String>> cacheMessageService,
                                                   PgBackRestConfigurationService pgBackRestConfigurationService,
                                                   FutureExecutor futureExecutor) {
        super(publisher, cacheMessageService);
        this.pgBackRestConfigurationService = pgBackRestConfigurationService;
        this.futureExecutor = futureExecutor;
    }

    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(Message<CreateStreamConfigFileRequest> message, Headers headers) {
        // The work is wrapped in a Supplier, so nothing is read, cached or written until get() is
        // called on it.
        return () -> {
            CreateStreamConfigFileRequest request = message.body();
            log.debug("Received request for executing {}", request);
            // The nested config's own headers field is overwritten with the headers passed in.
            // This way the configuration service sees this operation's headers and not whatever
            // the sender put inside the config.
            ApplyBackupConfigRequest config = request.getConfig().toBuilder().setHeaders(headers).build();
            // The file work is composed after cacheIfNeeded, so it runs only once caching
            // succeeds. Inside the task, List.of evaluates its arguments in order: the config file
            // is created before the link. If the first call throws, the link is never attempted.
            return cacheIfNeeded(message, headers, getStanzaNames(config.getStanzaList()))
                    .compose(v -> futureExecutor.tryExecuteBlocking(() -> List.of(
                            AgentCommands.CREATE_PGBACKREST_CONFIG_TEMPLATE.formatted(
                                    pgBackRestConfigurationService.createStreamConfigFile(config, request.getStreamId())),
                            AgentCommands.CREATE_SYMLINK_TO_PGBACKREST_CONFIG_TEMPLATE.formatted(
                                    pgBackRestConfigurationService.createLinkToStreamConfig(request.getStreamId())))))
                    .map(commands -> HandleResponseUtil.buildSuccessGrpcResponse(headers, commands));
        };
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.CREATE_STREAM_PGBACKREST_CONFIG_FILE;
    }
}
