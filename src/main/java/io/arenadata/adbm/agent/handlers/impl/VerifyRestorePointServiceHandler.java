/*
 * Supplies the stanza-command base class with what a restore-point verify needs: the request's
 * stanza list, the command type VERIFY_RESTORE_POINT and, for one stanza at a time, a blocking
 * call to the pgBackRest client's verify. Each call builds a pgBackRest-level
 * VerifyRestorePointRequest from five values: the operation id from the headers, this handler's
 * operation name, the config that getConfig resolves from the headers and the backup config
 * parameter, the stanza, and the request's target.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.VerifyRestorePointRequest;
import ADBM.agent.Stanza;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.grpc.AdbmGrpcResponsePublisher;
import io.arenadata.adbm.agent.handlers.AbstractStanzaCommandHandler;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.pgbackrest.client.PgBackRestClient;
import io.arenadata.adbm.agent.pgbackrest.dto.StanzaParam;
import io.arenadata.adbm.agent.pgbackrest.dto.response.VerifyRestorePointResponse;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestCommandType;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.common.utils.FutureExecutor;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Runs pgBackRest verify for every stanza of the request before a restore to the named restore point. Any failed
 * stanza fails the whole request.
 */
@Component
public class VerifyRestorePointServiceHandler extends AbstractStanzaCommandHandler<VerifyRestorePointRequest, VerifyRestorePointResponse> {

    private final PgBackRestClient pgBackRestClient;

    public VerifyRestorePointServiceHandler(AdbmGrpcResponsePublisher publisher,
                                            PgBackRestClient pgBackRestClient,
                                            FutureExecutor futureExecutor,
                                            CacheMessageService<String, MessageContext<String>> cacheMessageService) {
        super(publisher, futureExecutor, cacheMessageService);
        this.pgBackRestClient = pgBackRestClient;
    }

    @Override
    protected List<Stanza> getStanzas(VerifyRestorePointRequest request) {
        // Returns the protobuf stanza list itself, unfiltered and uncopied.
        return request.getStanzaList();
    }

    @Override
    protected VerifyRestorePointResponse execute(VerifyRestorePointRequest request, Headers headers, StanzaParam stanzaParam) {
        // The request type is fully qualified because the protobuf class of the same simple name
        // is imported. Passing this type picks the verify overload bound to the restore-point
        // executor rather than the backup one. The target is passed through without any check.
        return pgBackRestClient.verify(new io.arenadata.adbm.agent.pgbackrest.dto.request.VerifyRestorePointRequest(
                headers.getOperationId(), getOperation().getName(), getConfig(headers, request.getBackupConfigParam()),
                stanzaParam, request.getTarget()));
    }

    @Override
    protected PgBackRestCommandType getCommandType() {
        return PgBackRestCommandType.VERIFY_RESTORE_POINT;
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.VERIFY_RESTORE_POINT;
    }
}
