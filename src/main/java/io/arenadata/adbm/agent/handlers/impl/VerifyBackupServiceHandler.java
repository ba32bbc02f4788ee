/*
 * Supplies the stanza-command base class with what a backup verify needs: the request's stanza
 * list, the command type VERIFY_BACKUP and, for one stanza at a time, a blocking call to the
 * pgBackRest client's verify. Each call builds a pgBackRest-level VerifyBackupRequest from five
 * values: the operation id from the headers, this handler's operation name, the config that
 * getConfig picks from the headers and the backup config parameter, the stanza, and the request's
 * set.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.VerifyBackupRequest;
import ADBM.agent.Stanza;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.grpc.AdbmGrpcResponsePublisher;
import io.arenadata.adbm.agent.handlers.AbstractStanzaCommandHandler;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.pgbackrest.client.PgBackRestClient;
import io.arenadata.adbm.agent.pgbackrest.dto.StanzaParam;
import io.arenadata.adbm.agent.pgbackrest.dto.response.VerifyBackupResponse;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestCommandType;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.common.utils.FutureExecutor;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Runs pgBackRest verify for every stanza of the request, of the named set or else of the whole repository of the
 * stanza. Any failed stanza fails the whole request.
 */
@Component
public class VerifyBackupServiceHandler extends AbstractStanzaCommandHandler<VerifyBackupRequest, VerifyBackupResponse> {

    private final PgBackRestClient pgBackRestClient;

    public VerifyBackupServiceHandler(AdbmGrpcResponsePublisher publisher,
                                      PgBackRestClient pgBackRestClient,
                                      FutureExecutor futureExecutor,
                                      CacheMessageService<String, MessageContext<String>> cacheMessageService) {
        super(publisher, futureExecutor, cacheMessageService);
        this.pgBackRestClient = pgBackRestClient;
    }

    @Override
    protected List<Stanza> getStanzas(VerifyBackupRequest request) {
        // Returns the protobuf stanza list itself, unfiltered and uncopied.
        return request.getStanzaList();
    }

    @Override
    protected VerifyBackupResponse execute(VerifyBackupRequest request, Headers headers, StanzaParam stanzaParam) {
        // The request type is fully qualified because the protobuf VerifyBackupRequest already
        // holds the simple name through the import. The overload of verify is chosen by this
        // static type, so the call reaches the backup verify executor.
        return pgBackRestClient.verify(new io.arenadata.adbm.agent.pgbackrest.dto.request.VerifyBackupRequest(
                headers.getOperationId(), getOperation().getName(), getConfig(headers, request.getBackupConfigParam()),
                stanzaParam, request.getSet()));
    }

    @Override
    protected PgBackRestCommandType getCommandType() {
        return PgBackRestCommandType.VERIFY_BACKUP;
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.VERIFY_BACKUP;
    }
}
