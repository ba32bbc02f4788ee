package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.GetBackupInfoRequest;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.grpc.AdbmGrpcResponsePublisher;
import io.arenadata.adbm.agent.handlers.AbstractServiceHandler;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.pgbackrest.client.PgBackRestClient;
import io.arenadata.adbm.agent.pgbackrest.dto.StanzaParam;
import io.arenadata.adbm.agent.pgbackrest.dto.config.PgBackRestBackupConfig;
import io.arenadata.adbm.agent.pgbackrest.dto.response.GetBackupInfoResponse;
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
 * Runs pgBackRest info for every stanza of the request; the body holds the responses, each with the info JSON as
 * its output. Any failed stanza fails the whole request.
 */
@Component
public class GetBackupInfoServiceHandler extends AbstractServiceHandler<GetBackupInfoRequest> {

    private static final Logger log = LoggerFactory.getLogger(GetBackupInfoServiceHandler.class);
    private static final String OPERATION = AgentOperation.GET_BACKUP_INFO.getName();

    private final PgBackRestClient pgBackRestClient;
    private final FutureExecutor futureExecutor;

    @Autowired
    public GetBackupInfoServiceHandler(AdbmGrpcResponsePublisher publisher,
                                       PgBackRestClient pgBackRestClient,
                                       FutureExecutor futureExecutor,
                                       CacheMessageService<String, MessageContext<String>> cacheMessageService) {
        super(publisher, cacheMessageService);
        this.pgBackRestClient = pgBackRestClient;
        this.futureExecutor = futureExecutor;
    }

    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(Message<GetBackupInfoRequest> message, Headers headers) {
        return () -> Future.future(promise -> {
            try {
                final GetBackupInfoRequest request = message.body();
                log.debug("Received request for executing {}", message.body());

                cacheIfNeeded(message, headers, getStanzaNames(request.getStanzaList()))
                        .compose(v -> info(request))
                        .map(resps -> HandleResponseUtil.processResponsesWithResult(resps, PgBackRestCommandType.GET_BACKUP_INFO.getCommand()))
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

    private Future<List<GetBackupInfoResponse>> info(GetBackupInfoRequest request) {
        return CompositeFuture.join(request.getStanzaList()
                .stream()
                .map(stanza -> {
                    final io.arenadata.adbm.agent.pgbackrest.dto.request.GetBackupInfoRequest infoRequest =
                            new io.arenadata.adbm.agent.pgbackrest.dto.request.GetBackupInfoRequest(
                                    request.getHeaders().getOperationId(),
                                    OPERATION,
                                    new PgBackRestBackupConfig(
                                            request.getHeaders().getTimelineId(),
                                            request.getBackupConfigParam().getBackupConfigId(),
                                            request.getBackupConfigParam().getRepoHash(),
                                            false),
                                    new StanzaParam(stanza.getName(), stanza.getSegmentId()),
                                    request.getSet(),
                                    false);
                    return futureExecutor.tryExecuteBlocking(() -> pgBackRestClient.info(infoRequest));
                })
                .collect(Collectors.toList()))
                .map(futureList -> futureList.<GetBackupInfoResponse>list()
                        .stream()
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList()));
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.GET_BACKUP_INFO;
    }
}
