/*
 * Starts a pgBackRest restore for each segment backup named in a gRPC start-restore request and
 * answers with a JSON restore report. execute builds one restore request DTO per segment and runs
 * each restore as a blocking pgBackRest client call through the future executor. It then waits for
 * all of them with a join. For mirror stanzas, or when the target archive mode is OFF, a
 * successful restore is followed by setting archive_mode to off in that segment's postgresql.conf.
 * Null responses are dropped, and the rest go through HandleResponseUtil and mapToRestoreInfo to
 * form a RestoreInfoResponse stamped with this host's name.
 */
package io.arenadata.adbm.agent.service.operation.impl;

import ADBM.agent.StartRestoreRequest;
import ADBM.common.AdbmGrpcResponse;

import com.netflix.appinfo.ApplicationInfoManager;

import io.arenadata.adbm.agent.configuration.properties.CompatibilityProperties;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.pgbackrest.client.PgBackRestClient;
import io.arenadata.adbm.agent.pgbackrest.dto.StanzaParam;
import io.arenadata.adbm.agent.pgbackrest.dto.config.PgBackRestBackupConfig;
import io.arenadata.adbm.agent.pgbackrest.dto.config.PgBackRestConfig;
import io.arenadata.adbm.agent.pgbackrest.dto.config.PgBackRestStreamConfig;
import io.arenadata.adbm.agent.pgbackrest.dto.response.StartRestoreResponse;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestCommandType;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestExecutorStatus;
import io.arenadata.adbm.agent.service.config.PgBackRestConfigurationService;
import io.arenadata.adbm.agent.service.operation.StartRestoreService;
import io.arenadata.adbm.agent.utils.HandleResponseUtil;
import io.arenadata.adbm.agent.utils.PostgresqlConfUtil;
import io.arenadata.adbm.common.model.instance.InstanceMetadataType;
import io.arenadata.adbm.common.model.response.RestoreDetail;
import io.arenadata.adbm.common.model.response.RestoreInfoResponse;
import io.arenadata.adbm.common.model.restore.ArchiveMode;
import io.arenadata.adbm.common.model.restore.PgbackrestArchiveMode;
import io.arenadata.adbm.common.utils.FutureExecutor;
import io.vertx.core.CompositeFuture;
import io.vertx.core.Future;
import io.vertx.core.json.Json;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class StartRestoreServiceImpl implements StartRestoreService {

    private final FutureExecutor futureExecutor;
    private final PgBackRestClient pgBackRestClient;
    private final ApplicationInfoManager applicationInfoManager;
    private final CompatibilityProperties compatibilityProperties;
    private final PgBackRestConfigurationService configurationService;
    private final BashCommandExecutor bashCommandExecutor;
    /**
     * Label passed as the operation name into every restore request DTO built below.
     */
    private static final String OPERATION = AgentOperation.START_BINARY_RESTORE.getName();

    @Override
    public Future<AdbmGrpcResponse> execute(final StartRestoreRequest request) {
        // The joined per-segment responses are first handed to HandleResponseUtil with the
        // start-restore command name. The result is then both JSON-encoded as the restore report
        // and scanned for the commands that go into the gRPC reply.
        return executePerSegmentRestores(request)
                .map(resps -> HandleResponseUtil.processResponsesWithResult(resps, PgBackRestCommandType.START_RESTORE.getCommand()))
                .map(responses -> HandleResponseUtil.buildSuccessGrpcResponseWithCommands(
                        request.getHeaders(),
                        Json.encode(mapToRestoreInfo(responses)),
                        HandleResponseUtil.getCommands(responses)));
    }

    /**
     * The host name is read from the instance metadata under the HOST_NAME key. restoreFinish is
     * taken from the clock while the report is built, not when each restore ended, so every detail
     * gets nearly the same timestamp.
     */
    private RestoreInfoResponse mapToRestoreInfo(Collection<StartRestoreResponse> responses) {
        return RestoreInfoResponse.builder()
                .hostName(applicationInfoManager.getInfo().getMetadata().get(InstanceMetadataType.HOST_NAME.getValue()))
                .restoreDetails(responses.stream().map(restoreResponse -> RestoreDetail.builder()
                        .stanza(restoreResponse.getStanzaParam().getStanza())
                        .segmentId(restoreResponse.getStanzaParam().getSegmentId())
                        .isMirror(restoreResponse.isMirror())
                        .message(restoreResponse.getMessage())
                        .restoreFinish(System.currentTimeMillis())
                        .build())
                        .collect(Collectors.toList()))
                .build();
    }

    private Future<Collection<StartRestoreResponse>> executePerSegmentRestores(final StartRestoreRequest request) {
        // Vert.x join waits until every per-segment future has completed, even when some fail, and
        // then fails if any of them failed. An empty segment list yields an empty response
        // collection.
        return CompositeFuture.join(request.getSegmentBackupNamesList()
                .stream()
                .map(segmentBackupInfo -> {
                    // The mode depends only on the request, so every segment gets the same value.
                    PgbackrestArchiveMode targetArchiveMode = getTargetArchiveMode(request);
                    // A stanza role of "m" marks a mirror segment; any other role is handled as a
                    // primary.
                    boolean isMirror = "m".equals(segmentBackupInfo.getStanza().getRole());
                    // The DTO constructor takes positional arguments, so the order here must match
                    // its parameter order exactly.
                    io.arenadata.adbm.agent.pgbackrest.dto.request.StartRestoreRequest requestDto =
                            new io.arenadata.adbm.agent.pgbackrest.dto.request.StartRestoreRequest(
                                    request.getHeaders().getOperationId(),
                                    OPERATION,
                                    getPgBackRestBackupConfig(request),
                                    new StanzaParam(segmentBackupInfo.getStanza().getName(), segmentBackupInfo.getStanza().getSegmentId()),
                                    segmentBackupInfo.getBackupName(),
                                    request.getRestorePointName(),
                                    request.getPostgresTimeLineId(),
                                    new HashSet<>(request.getDatabasesList()),
                                    new HashSet<>(request.getExcludedDatabasesList()),
                                    request.getIsDelta(),
                                    request.getIsForce(),
                                    request.getProcessCount(),
                                    "m".equals(segmentBackupInfo.getStanza().getRole()),
                                    request.getIsParallelMirrorRestore(),
                                    request.getIsForStreamingRestorePoints(),
                                    null,
                                    null,
                                    request.getRestoreTargetType(),
                                    targetArchiveMode,
                                    request.getIsMirrorsRestored());
                    // Examples: with PRESERVE and a primary, the restore runs alone. With PRESERVE
                    // and a mirror, or with OFF and any segment, postgresql.conf is also rewritten
                    // after a successful restore.
                    if (targetArchiveMode != PgbackrestArchiveMode.OFF && !isMirror) {
                        return start(requestDto);
                    } else {
                        return start(requestDto)
                                .map(response -> modifyPostgresqlConf(response, requestDto));
                    }
                })
                .collect(Collectors.toList()))
                .map(compositeFuture -> compositeFuture.<StartRestoreResponse>list()
                        .stream()
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList()));
    }

    /**
     * Only an OK status leads to the config change, and the same response object is returned in
     * every case. An exception from changeArchiveMode fails this segment's future and therefore
     * the joined result.
     */
    private StartRestoreResponse modifyPostgresqlConf(StartRestoreResponse startRestoreResponse,
                                                      io.arenadata.adbm.agent.pgbackrest.dto.request.StartRestoreRequest request) {
        if (startRestoreResponse.getStatus() != PgBackRestExecutorStatus.OK) {
            return startRestoreResponse;
        }
        // The config path is resolved from the request DTO, so it points at the restored stanza's
        // data directory.
        String configFilePath = configurationService.getConfigFilePath(request);
        ArchiveMode targetArchiveMode = ArchiveMode.off;
        PostgresqlConfUtil.changeArchiveMode(
                configFilePath,
                request.getStanzaParam().getStanza(),
                targetArchiveMode,
                bashCommandExecutor);
        return startRestoreResponse;
    }

    /**
     * When the optional field is absent, the mode defaults to PRESERVE. Otherwise the protobuf
     * enum is mapped by its name, so its constant names must match PgbackrestArchiveMode, or
     * valueOf throws IllegalArgumentException.
     */
    private static PgbackrestArchiveMode getTargetArchiveMode(StartRestoreRequest request) {
        if (!request.hasTargetArchiveMode()) {
            return PgbackrestArchiveMode.PRESERVE;
        } else {
            return PgbackrestArchiveMode.valueOf(request.getTargetArchiveMode().name());
        }
    }

    /**
     * For streaming, a stream config is built from the stream id alone; otherwise a backup config
     * is built from the header timeline, the backup config id and the repo hash.
     */
    private PgBackRestConfig getPgBackRestBackupConfig(StartRestoreRequest request) {
        return request.getIsForStream()
                ? new PgBackRestStreamConfig(request.getStreamId())
                : new PgBackRestBackupConfig(
                request.getHeaders().getTimelineId(),
                request.getBackupConfigParam().getBackupConfigId(),
                request.getBackupConfigParam().getRepoHash(),
                false);
    }

    /**
     * Hands the blocking pgBackRest restore call to the future executor, so the caller receives a
     * Future with the client's response or failure.
     */
    private Future<StartRestoreResponse> start(final io.arenadata.adbm.agent.pgbackrest.dto.request.StartRestoreRequest requestDto) {
        return futureExecutor.tryExecuteBlocking(() -> pgBackRestClient.restore(requestDto));
    }

    /**
     * The constructor injects all collaborators; each one is stored unchanged in a final field.
     */
    public StartRestoreServiceImpl(final FutureExecutor futureExecutor,
                                   final PgBackRestClient pgBackRestClient,
                                   final ApplicationInfoManager applicationInfoManager,
                                   final CompatibilityProperties compatibilityProperties,
                                   final PgBackRestConfigurationService configurationService,
                                   final BashCommandExecutor bashCommandExecutor) {
        this.futureExecutor = futureExecutor;
        this.pgBackRestClient = pgBackRestClient;
        this.applicationInfoManager = applicationInfoManager;
        this.compatibilityProperties = compatibilityProperties;
        this.configurationService = configurationService;
        this.bashCommandExecutor = bashCommandExecutor;
    }
}
