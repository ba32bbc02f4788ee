/*
 * Turns a start-backup request into one pgBackRest backup per stanza, runs each backup on the
 * worker pool through FutureExecutor, and packs the checked results into a success response.
 * execute calls the private backup(request), which fans out to backup(dto) once per stanza and
 * gathers the results with CompositeFuture.join. processResponsesWithResult throws inside
 * Future.map, so a response with a non-OK status turns the returned future into a failure instead
 * of a success response. The class keeps no state of its own besides the two injected
 * collaborators.
 */
package io.arenadata.adbm.agent.service.operation.impl;

import ADBM.agent.StartBackupRequest;
import ADBM.common.AdbmGrpcResponse;

import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.pgbackrest.client.PgBackRestClient;
import io.arenadata.adbm.agent.pgbackrest.dto.StanzaParam;
import io.arenadata.adbm.agent.pgbackrest.dto.config.PgBackRestBackupConfig;
import io.arenadata.adbm.agent.pgbackrest.dto.response.StartBackupResponse;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestCommandType;
import io.arenadata.adbm.agent.service.operation.StartBackupService;
import io.arenadata.adbm.agent.utils.HandleResponseUtil;
import io.arenadata.adbm.common.utils.FutureExecutor;
import io.vertx.core.CompositeFuture;
import io.vertx.core.Future;
import io.vertx.core.json.Json;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;

/**
 * Runs a pgBackRest backup for every stanza of the request. join waits for all stanzas; any failed backup
 * fails the whole operation.
 */
@Service
@RequiredArgsConstructor
public class StartBackupServiceImpl implements StartBackupService {
    /**
     * Operation name put into every per-stanza request DTO; all stanzas of one call share it.
     */
    private static final String OPERATION = AgentOperation.START_BINARY_BACKUP.getName();

    /**
     * Moves the blocking pgBackRest call off the calling thread.
     */
    private final FutureExecutor futureExecutor;
    private final PgBackRestClient pgBackRestClient;

    /**
     * The JSON body is the encoded list of all backup responses; the command list takes each
     * response's command and exit code, in the same order.
     */
    @Override
    public Future<AdbmGrpcResponse> execute(StartBackupRequest request) {
        // Vert.x map turns the IllegalStateException thrown for a non-OK status into a failed
        // future, so the second map runs only when every status is OK.
        return backup(request)
                .map(resps -> HandleResponseUtil.processResponsesWithResult(resps, PgBackRestCommandType.START_BACKUP.getCommand()))
                .map(responses -> HandleResponseUtil.buildSuccessGrpcResponseWithCommands(
                        request.getHeaders(),
                        Json.encode(responses),
                        HandleResponseUtil.getCommands(responses)));
    }

    /**
     * Every DTO shares the operation id, timeline id, backup config id and repo hash from the
     * request; only the stanza name and segment id differ. For stanzas seg0 and seg1, two DTOs run
     * in parallel. With an empty stanza list, join completes at once with no results, giving a
     * body of [] and no commands.
     */
    private Future<List<StartBackupResponse>> backup(StartBackupRequest request) {
        // join waits until every stanza's future has completed, even after one has failed, and
        // only then completes.
        return CompositeFuture.join(request.getStanzaList()
                .stream()
                .map(stanza -> backup(
                        new io.arenadata.adbm.agent.pgbackrest.dto.request.StartBackupRequest(
                                request.getHeaders().getOperationId(),
                                OPERATION,
                                new PgBackRestBackupConfig(
                                        request.getHeaders().getTimelineId(),
                                        request.getBackupConfigParam().getBackupConfigId(),
                                        request.getBackupConfigParam().getRepoHash(),
                                        false),
                                new StanzaParam(stanza.getName(), stanza.getSegmentId()))))
                .collect(Collectors.toList()))
                .map(futureList -> futureList.<StartBackupResponse>list()
                        .stream()
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList()));
    }

    /**
     * Runs one blocking pgBackRest backup; an exception from the client fails only this stanza's
     * future, which then fails the join.
     */
    private Future<StartBackupResponse> backup(io.arenadata.adbm.agent.pgbackrest.dto.request.StartBackupRequest requestDto) {
        return futureExecutor.tryExecuteBlocking(() -> pgBackRestClient.backup(requestDto));
    }
}
