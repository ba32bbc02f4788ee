/*
 * Expires backups in the pgBackRest repository stanza by stanza. execute turns one stanza of the
 * request into a pgBackRest expire call, and getCommandType names CLEANUP_BACKUP as the command
 * for the base stanza handler. getStanzas returns the request's stanza list as it stands, with no
 * filtering here.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.CleanupBackupRequest;
import ADBM.agent.Stanza;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.grpc.AdbmGrpcResponsePublisher;
import io.arenadata.adbm.agent.handlers.AbstractStanzaCommandHandler;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.pgbackrest.client.PgBackRestClient;
import io.arenadata.adbm.agent.pgbackrest.dto.StanzaParam;
import io.arenadata.adbm.agent.pgbackrest.dto.response.CleanupBackupResponse;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestCommandType;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.common.utils.FutureExecutor;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Runs pgBackRest expire for every stanza of the request, of the named set or else by the retention of the config.
 * Any failed stanza fails the whole request.
 */
@Component
public class CleanupBackupServiceHandler extends AbstractStanzaCommandHandler<CleanupBackupRequest, CleanupBackupResponse> {

    private final PgBackRestClient pgBackRestClient;

    public CleanupBackupServiceHandler(AdbmGrpcResponsePublisher publisher,
                                       PgBackRestClient pgBackRestClient,
                                       FutureExecutor futureExecutor,
                                       CacheMessageService<String, MessageContext<String>> cacheMessageService) {
        super(publisher, futureExecutor, cacheMessageService);
        this.pgBackRestClient = pgBackRestClient;
    }

    @Override
    protected List<Stanza> getStanzas(CleanupBackupRequest request) {
        return request.getStanzaList();
    }

    @Override
    protected CleanupBackupResponse execute(CleanupBackupRequest request, Headers headers, StanzaParam stanzaParam) {
        // The pgBackRest DTO shares its simple name with the imported protobuf request, hence the
        // fully qualified name. request.getSet() is passed unchanged for every stanza, so a named
        // set applies to each stanza of the request alike. Operation id, operation name and the
        // config resolved from the headers also repeat per stanza.
        return pgBackRestClient.expire(new io.arenadata.adbm.agent.pgbackrest.dto.request.CleanupBackupRequest(
                headers.getOperationId(), getOperation().getName(), getConfig(headers, request.getBackupConfigParam()),
                stanzaParam, request.getSet()));
    }

    @Override
    protected PgBackRestCommandType getCommandType() {
        return PgBackRestCommandType.CLEANUP_BACKUP;
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.CLEANUP_BACKUP;
    }
}
