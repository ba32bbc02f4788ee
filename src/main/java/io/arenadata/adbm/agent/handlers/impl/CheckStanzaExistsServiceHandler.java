package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.CheckStanzaExistsRequest;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.grpc.AdbmGrpcResponsePublisher;
import io.arenadata.adbm.agent.handlers.AbstractServiceHandler;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.pgbackrest.client.PgBackRestClient;
import io.arenadata.adbm.agent.pgbackrest.dto.StanzaParam;
import io.arenadata.adbm.agent.pgbackrest.dto.config.PgBackRestBackupConfig;
import io.arenadata.adbm.agent.pgbackrest.dto.request.RepositoryListRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.response.RepositoryListResponse;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestCommandType;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.agent.utils.HandleResponseUtil;
import io.arenadata.adbm.common.utils.FutureExecutor;
import io.vertx.core.CompositeFuture;
import io.vertx.core.Future;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Lists the backup path of every stanza of the request in the repository. A stanza exists when its backup.info is
 * there (stanza-create writes it); the body maps each stanza name to true or false, e.g. {"seg0":true,"seg1":false}.
 */
@Component
public class CheckStanzaExistsServiceHandler extends AbstractServiceHandler<CheckStanzaExistsRequest> {

    private static final Logger log = LoggerFactory.getLogger(CheckStanzaExistsServiceHandler.class);
    private static final String OPERATION = AgentOperation.CHECK_STANZA_EXISTS.getName();
    private static final String STANZA_BACKUP_PATH_TEMPLATE = "backup/%s";
    private static final String STANZA_BACKUP_INFO_FILE = "backup.info";

    private final PgBackRestClient pgBackRestClient;
    private final FutureExecutor futureExecutor;

    @Autowired
    public CheckStanzaExistsServiceHandler(AdbmGrpcResponsePublisher publisher,
                                           PgBackRestClient pgBackRestClient,
                                           FutureExecutor futureExecutor,
                                           CacheMessageService<String, MessageContext<String>> cacheMessageService) {
        super(publisher, cacheMessageService);
        this.pgBackRestClient = pgBackRestClient;
        this.futureExecutor = futureExecutor;
    }

    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(Message<CheckStanzaExistsRequest> message, Headers headers) {
        return () -> Future.future(promise -> {
            try {
                final CheckStanzaExistsRequest request = message.body();
                log.debug("Received request for executing {}", message.body());

                repositoryList(request)
                        .map(resps -> HandleResponseUtil.processResponsesWithResult(resps, PgBackRestCommandType.REPO_LS.getCommand()))
                        .map(responses -> HandleResponseUtil.buildSuccessGrpcResponseWithCommands(
                                request.getHeaders(),
                                getStanzasExistence(responses).encode(),
                                HandleResponseUtil.getCommands(responses)))
                        .onComplete(promise);
            } catch (Exception e) {
                log.error("Failed to start request: " + headers + "; " + e.getMessage(), e);
                promise.fail(e);
            }
        });
    }

    private Future<List<RepositoryListResponse>> repositoryList(CheckStanzaExistsRequest request) {
        return CompositeFuture.join(request.getStanzaList()
                .stream()
                .map(stanza -> {
                    final RepositoryListRequest repositoryListRequest = new RepositoryListRequest(
                            request.getHeaders().getOperationId(),
                            OPERATION,
                            new PgBackRestBackupConfig(
                                    request.getHeaders().getTimelineId(),
                                    request.getBackupConfigParam().getBackupConfigId(),
                                    request.getBackupConfigParam().getRepoHash(),
                                    false),
                            new StanzaParam(stanza.getName(), stanza.getSegmentId()),
                            String.format(STANZA_BACKUP_PATH_TEMPLATE, stanza.getName()));
                    return futureExecutor.tryExecuteBlocking(() -> pgBackRestClient.repositoryList(repositoryListRequest));
                })
                .collect(Collectors.toList()))
                .map(futureList -> futureList.<RepositoryListResponse>list()
                        .stream()
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList()));
    }

    /**
     * The output of repo-ls --output=json is an object keyed by the names in the listed path.
     */
    private JsonObject getStanzasExistence(Collection<RepositoryListResponse> responses) {
        JsonObject stanzas = new JsonObject();
        responses.forEach(response -> stanzas.put(response.getStanzaParam().getStanza(),
                new JsonObject(response.getOutput()).containsKey(STANZA_BACKUP_INFO_FILE)));
        return stanzas;
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.CHECK_STANZA_EXISTS;
    }
}
