package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.CleanupBackupRequest;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.grpc.AdbmGrpcResponsePublisher;
import io.arenadata.adbm.agent.handlers.AbstractServiceHandler;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.pgbackrest.client.PgBackRestClient;
import io.arenadata.adbm.agent.pgbackrest.dto.StanzaParam;
import io.arenadata.adbm.agent.pgbackrest.dto.config.PgBackRestBackupConfig;
import io.arenadata.adbm.agent.pgbackrest.dto.response.CleanupBackupResponse;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestCommandType;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.agent.utils.HandleResponseUtil;
import io.arenadata.adbm.common.utils.FutureExecutor;
import io.vertx.core.CompositeFuture;
import io.vertx.core.Future;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.Json;

import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Runs pgBackRest expire for every stanza of the request, of the named set or else by the retention of the config.
 * Any failed stanza fails the whole request.
 */
@Component
public class CleanupBackupServiceHandler extends AbstractServiceHandler<CleanupBackupRequest> {

    private static final Logger log = LoggerFactory.getLogger(CleanupBackupServiceHandler.class);
    private static final String OPERATION = AgentOperation.CLEANUP_BACKUP.getName();

    private final PgBackRestClient pgBackRestClient;
    private final FutureExecutor futureExecutor;

    @Autowired
    public CleanupBackupServiceHandler(AdbmGrpcResponsePublisher publisher,
                                       PgBackRestClient pgBackRestClient,
                                       FutureExecutor futureExecutor,
                                       CacheMessageService<String, MessageContext<String>> cacheMessageService) {
        super(publisher, cacheMessageService);
        this.pgBackRestClient = pgBackRestClient;
        this.futureExecutor = futureExecutor;
    }

    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(Message<CleanupBackupRequest> message, Headers headers) {
        return () -> Future.future(promise -> {
            try {
                final CleanupBackupRequest request = message.body();
                log.debug("Received request for executing {}", message.body());

                cacheIfNeeded(message, headers, getStanzaNames(request.getStanzaList()))
                        .compose(v -> expire(request))
                        .map(resps -> HandleResponseUtil.processResponsesWithResult(resps, PgBackRestCommandType.CLEANUP_BACKUP.getCommand()))
                        .map(responses -> HandleResponseUtil.buildSuccessGrpcResponseWithCommands(
                                request.getHeaders(),
                                Json.encode(responses),
                                HandleResponseUtil.getCommands(responses)))
                        .onComplete(promise);
            } catch (Exception e) {
                log.error("Failed to start request: " + headers + "; " + e.getMessage(), e);
                promise.fail(e);
            }
        });
    }

    private Future<List<CleanupBackupResponse>> expire(CleanupBackupRequest request) {
        return CompositeFuture.join(request.getStanzaList()
                .stream()
                .map(stanza -> {
                    final io.arenadata.adbm.agent.pgbackrest.dto.request.CleanupBackupRequest expireRequest =
                            new io.arenadata.adbm.agent.pgbackrest.dto.request.CleanupBackupRequest(
                                    request.getHeaders().getOperationId(),
                                    OPERATION,
                                    new PgBackRestBackupConfig(
                                            request.getHeaders().getTimelineId(),
                                            request.getBackupConfigParam().getBackupConfigId(),
                                            request.getBackupConfigParam().getRepoHash(),
                                            false),
                                    new StanzaParam(stanza.getName(), stanza.getSegmentId()),
                                    request.getSet());
                    return futureExecutor.tryExecuteBlocking(() -> pgBackRestClient.expire(expireRequest));
                })
                .collect(Collectors.toList()))
                .map(futureList -> futureList.<CleanupBackupResponse>list()
                        .stream()
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList()));
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.CLEANUP_BACKUP;
    }
}
