/*
 * Checks which stanzas exist in the pgBackRest repository by listing each one's backup directory.
 * execute builds the repo-ls call for a single stanza, and toJsonBody folds the collected listing
 * responses into one JSON object of booleans. getCommandType gives the base stanza handler REPO_LS
 * as the pgBackRest command of this operation.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.CheckStanzaExistsRequest;
import ADBM.agent.Stanza;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.grpc.AdbmGrpcResponsePublisher;
import io.arenadata.adbm.agent.handlers.AbstractStanzaCommandHandler;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.pgbackrest.client.PgBackRestClient;
import io.arenadata.adbm.agent.pgbackrest.dto.StanzaParam;
import io.arenadata.adbm.agent.pgbackrest.dto.request.RepositoryListRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.response.RepositoryListResponse;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestCommandType;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.common.utils.FutureExecutor;
import io.vertx.core.json.JsonObject;

import java.util.Collection;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Lists the backup path of every stanza of the request in the repository. A stanza exists when its backup.info is
 * there (stanza-create writes it); the body maps each stanza name to true or false, e.g. {"seg0":true,"seg1":false}.
 */
@Component
public class CheckStanzaExistsServiceHandler extends AbstractStanzaCommandHandler<CheckStanzaExistsRequest, RepositoryListResponse> {

    /**
     * Example: stanza "seg0" gives the repository path "backup/seg0".
     */
    private static final String STANZA_BACKUP_PATH_TEMPLATE = "backup/%s";
    private static final String STANZA_BACKUP_INFO_FILE = "backup.info";

    private final PgBackRestClient pgBackRestClient;

    public CheckStanzaExistsServiceHandler(AdbmGrpcResponsePublisher publisher,
                                           PgBackRestClient pgBackRestClient,
                                           FutureExecutor futureExecutor,
                                           CacheMessageService<String, MessageContext<String>> cacheMessageService) {
        super(publisher, futureExecutor, cacheMessageService);
        this.pgBackRestClient = pgBackRestClient;
    }

    @Override
    protected List<Stanza> getStanzas(CheckStanzaExistsRequest request) {
        return request.getStanzaList();
    }

    @Override
    protected RepositoryListResponse execute(CheckStanzaExistsRequest request, Headers headers, StanzaParam stanzaParam) {
        // Every listing gets the same operation id, the same operation name, and the config
        // resolved from the headers and the request's backup config param. Only the stanza and its
        // path change between stanzas.
        return pgBackRestClient.repositoryList(new RepositoryListRequest(
                headers.getOperationId(), getOperation().getName(), getConfig(headers, request.getBackupConfigParam()),
                stanzaParam, String.format(STANZA_BACKUP_PATH_TEMPLATE, stanzaParam.getStanza())));
    }

    @Override
    protected PgBackRestCommandType getCommandType() {
        return PgBackRestCommandType.REPO_LS;
    }

    /**
     * The output of repo-ls --output=json is an object keyed by the names in the listed path.
     */
    @Override
    protected String toJsonBody(Collection<RepositoryListResponse> responses) {
        JsonObject stanzas = new JsonObject();
        // A listing without a backup.info key maps to false, whatever else it holds. Output that
        // is not a JSON object makes the JsonObject constructor throw. A stanza named twice keeps
        // the value of its last response.
        responses.forEach(response -> stanzas.put(response.getStanzaParam().getStanza(),
                new JsonObject(response.getOutput()).containsKey(STANZA_BACKUP_INFO_FILE)));
        // Encoded compactly, e.g. {"seg0":true}, with keys in the order the responses were
        // iterated.
        return stanzas.encode();
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.CHECK_STANZA_EXISTS;
    }
}
