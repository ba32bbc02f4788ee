/*
 * Supplies the per-stanza hooks that AbstractStanzaCommandHandler needs for a backup-info request:
 * the stanza list, the command type, and how a single stanza is queried. For each stanza, the base
 * class calls execute with a StanzaParam. execute builds a pgBackRest-side request and returns the
 * client's result directly rather than a future.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.GetBackupInfoRequest;
import ADBM.agent.Stanza;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.grpc.AdbmGrpcResponsePublisher;
import io.arenadata.adbm.agent.handlers.AbstractStanzaCommandHandler;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.pgbackrest.client.PgBackRestClient;
import io.arenadata.adbm.agent.pgbackrest.dto.StanzaParam;
import io.arenadata.adbm.agent.pgbackrest.dto.response.GetBackupInfoResponse;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestCommandType;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.common.utils.FutureExecutor;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Runs pgBackRest info for every stanza of the request; the body holds the responses, each with the info JSON as
 * its output. Any failed stanza fails the whole request.
 */
@Component
public class GetBackupInfoServiceHandler extends AbstractStanzaCommandHandler<GetBackupInfoRequest, GetBackupInfoResponse> {

    private final PgBackRestClient pgBackRestClient;

    public GetBackupInfoServiceHandler(AdbmGrpcResponsePublisher publisher,
                                       PgBackRestClient pgBackRestClient,
                                       FutureExecutor futureExecutor,
                                       CacheMessageService<String, MessageContext<String>> cacheMessageService) {
        super(publisher, futureExecutor, cacheMessageService);
        this.pgBackRestClient = pgBackRestClient;
    }

    @Override
    protected List<Stanza> getStanzas(GetBackupInfoRequest request) {
        // The protobuf list is returned as-is. With an empty list there is no stanza to query.
        return request.getStanzaList();
    }

    @Override
    protected GetBackupInfoResponse execute(GetBackupInfoRequest request, Headers headers, StanzaParam stanzaParam) {
        // The DTO has the same simple name as the protobuf request, hence the fully qualified
        // name. It receives the operation id, this handler's operation name, the config resolved
        // from the headers and backup config param, the stanza, and the requested set. Its last
        // flag is false, whereas PgBackrestProgressServiceHandler passes true and a null set.
        return pgBackRestClient.info(new io.arenadata.adbm.agent.pgbackrest.dto.request.GetBackupInfoRequest(
                headers.getOperationId(), getOperation().getName(), getConfig(headers, request.getBackupConfigParam()),
                stanzaParam, request.getSet(), false));
    }

    @Override
    protected PgBackRestCommandType getCommandType() {
        return PgBackRestCommandType.GET_BACKUP_INFO;
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.GET_BACKUP_INFO;
    }
}
