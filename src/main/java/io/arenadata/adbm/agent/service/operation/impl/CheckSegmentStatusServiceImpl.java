/*
 * Reads gp_segment_configuration rows through AdbClusterDao to decide whether mirrors or a standby
 * master exist and whether segments answer a readiness probe, and waits a grace time. checkStatus
 * and checkMirrorStatus share one path: pick segments, run one bash probe per segment through
 * BashCommandExecutor, and wait for all of them with CompositeFuture.join. They then keep the
 * results whose printed code differs from the expected value and fail if any remain. Mirrors are
 * probed only on hosts where an agent is registered in Eureka under agentName. startWait reads the
 * wait time in seconds over SQL, falls back to the configured default, then completes after a
 * Vert.x timer.
 */
package io.arenadata.adbm.agent.service.operation.impl;

import ADBM.agent.CommandRequest;
import ADBM.agent.EmptyRequest;

import com.netflix.discovery.EurekaClient;
import com.netflix.discovery.shared.Application;

import io.arenadata.adbm.agent.configuration.properties.AdbmAgentProperties;
import io.arenadata.adbm.agent.dao.adb.AdbClusterDao;
import io.arenadata.adbm.agent.dao.adb.model.SegmentConfigurationEntity;
import io.arenadata.adbm.agent.dto.CheckSegmentStatusResult;
import io.arenadata.adbm.agent.pgbackrest.model.AgentCommands;
import io.arenadata.adbm.agent.service.operation.CheckSegmentStatusService;
import io.arenadata.adbm.common.model.instance.InstanceMetadataType;
import io.vertx.core.CompositeFuture;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class CheckSegmentStatusServiceImpl implements CheckSegmentStatusService {

    private static final Logger log = LoggerFactory.getLogger(CheckSegmentStatusServiceImpl.class);
    /**
     * Expected printed probe codes: primaries must report PQPING_OK and mirrors
     * PQPING_MIRROR_READY; any other value counts as not ready.
     */
    private static final int PQPING_OK = 0;
    private static final int PQPING_MIRROR_READY = 64;
    private static final long MILLISECONDS_IN_SECOND = 1000;
    private final Vertx vertx;
    private final BashCommandExecutor bashCommandExecutor;
    private final SqlCommandExecutor sqlCommandExecutor;
    private final AdbClusterDao adbClusterDao;
    /**
     * Seconds to wait when the SQL lookup of the wait time fails or gives no usable value.
     */
    private final int defaultWaitTime;
    private final EurekaClient eurekaClient;
    /**
     * Eureka application name used to find live agent hosts; it is "ADBM AGENT" when the property
     * is unset.
     */
    private final String agentName;

    public CheckSegmentStatusServiceImpl(BashCommandExecutor bashCommandExecutor,
                                         SqlCommandExecutor sqlCommandExecutor,
                                         AdbClusterDao adbClusterDao,
                                         @Qualifier("coreVertx") Vertx vertx,
                                         AdbmAgentProperties adbmAgentProperties,
                                         EurekaClient eurekaClient,
                                         @Value("${spring.application.name:ADBM AGENT}") String agentName) {
        this.bashCommandExecutor = bashCommandExecutor;
        this.sqlCommandExecutor = sqlCommandExecutor;
        this.adbClusterDao = adbClusterDao;
        this.vertx = vertx;
        this.defaultWaitTime = adbmAgentProperties.getWaitTimeBeforeRecoverSeg();
        this.eurekaClient = eurekaClient;
        this.agentName = agentName;
    }

    @Override
    public Future<Boolean> isMirrorPresent() {
        // The promise fails with a message string, so callers get the text but not the original
        // error object.
        return Future.future(promise ->
                adbClusterDao.getSegmentConfiguration()
                        .onSuccess(segmentConfigurations -> promise.complete(isMirrorPresent(segmentConfigurations)))
                        .onFailure(error -> {
                            String errMsg = String.format("Cannot get information about mirror segments from gp_segment_configuration table: %s", error.getMessage());
                            log.error(errMsg, error);
                            promise.fail(errMsg);
                        })
        );
    }

    @Override
    public Future<Void> startWait(EmptyRequest request) {
        CommandRequest waitTimeCommandRequest = getWaitTimeRequest(request);
        // getWaitTime already turns its own failures into the default, so the failure branch here
        // falls back to the same value a second time.
        return Future.future(promise -> getWaitTime(waitTimeCommandRequest)
                .onSuccess(waitTimeSec -> startWait(waitTimeSec, promise))
                .onFailure(error -> startWait(defaultWaitTime, promise)));
    }

    private List<SegmentConfigurationEntity> getMirrorSegments(List<SegmentConfigurationEntity> segmentConfigurations) {
        // Hosts of agents registered in Eureka, by instance host name and by host name metadata
        // An agent application missing from the registry has no hosts.
        Set<String> liveHosts = Optional.ofNullable(eurekaClient.getApplication(agentName))
                .map(Application::getInstances).orElse(List.of()).stream()
                .flatMap(instanceInfo -> Stream.of(
                        instanceInfo.getHostName(),
                        instanceInfo.getMetadata().get(InstanceMetadataType.HOST_NAME.getValue()))
                ).collect(Collectors.toSet());

        // An instance without host name metadata adds null to liveHosts. Current mirrors are kept
        // by role, not preferred role, and only on live hosts. Segment id -1, which
        // isStandbyPresent treats as the standby master, is skipped.
        return segmentConfigurations.stream()
                .filter(seg -> liveHosts.contains(seg.getHost()))
                .filter(seg -> "m".equalsIgnoreCase(seg.getRole()))
                .filter(seg -> seg.getSegmentId() != -1)
                .collect(Collectors.toList());
    }

    /**
     * Preferred role is used, so a mirror now acting as primary still counts; segment id -1 is
     * left to isStandbyPresent.
     */
    private boolean isMirrorPresent(List<SegmentConfigurationEntity> segmentConfigurations) {
        return segmentConfigurations.stream()
                .anyMatch(segmentConfiguration -> segmentConfiguration.getSegmentId() != -1 &&
                        "m".equalsIgnoreCase(segmentConfiguration.getPreferredRole()));
    }

    private CommandRequest getWaitTimeRequest(EmptyRequest request) {
        // sum() returns a single row named "setting". If both settings are missing, that value is
        // null, and parsing it falls back to the default.
        return CommandRequest.newBuilder()
                .setHeaders(request.getHeaders())
                .addCommand(AgentCommands.SQL_GET_WAIT_TIME_COMMAND)
                .build();
    }

    /**
     * Never fails: SQL errors complete with defaultWaitTime, and getWaitTimeValue handles its own
     * parse errors the same way.
     */
    private Future<Integer> getWaitTime(CommandRequest waitTimeCommandRequest) {
        return Future.future(promise -> sqlCommandExecutor.execute(waitTimeCommandRequest)
                .onSuccess(result -> promise.complete(getWaitTimeValue(result)))
                .onFailure(error -> {
                    String errMsg = String.format("Cannot get sum of 'gp_fts_mark_mirror_down_grace_period' and" +
                            " 'gp_fts_probe_interval' value. Use default value %d. Error: %s", defaultWaitTime, error.getMessage());
                    log.error(errMsg, error);
                    promise.complete(defaultWaitTime);
                }));
    }

    private Integer getWaitTimeValue(JsonObject result) {
        try {
            // Each row is itself an array of objects, and the first "setting" found is parsed, so
            // a setting of "75" gives 75 seconds. No rows gives the default. A null or non-numeric
            // setting throws into the catch below, which also returns the default.
            return result.getJsonArray("rows").stream()
                    .flatMap(row -> ((JsonArray) row).stream())
                    .map(JsonObject.class::cast)
                    .map(row -> row.getString("setting"))
                    .map(Integer::parseInt)
                    .findFirst()
                    .orElseGet(() -> {
                        log.warn("Didn't find 'gp_fts_mark_mirror_down_grace_period' or" +
                                " 'gp_fts_probe_interval' values. Use default value: {}", defaultWaitTime);
                        return defaultWaitTime;
                    });
        } catch (Exception e) {
            String errMsg = String.format("Failed to get sum of 'gp_fts_mark_mirror_down_grace_period' and" +
                    " 'gp_fts_probe_interval' value. Use default value %d. Error: %s", defaultWaitTime, e.getMessage());
            log.error(errMsg, e);
            return defaultWaitTime;
        }

    }

    private void startWait(int waitTimeSec, Promise<Void> promise) {
        log.debug("Start waiting {} seconds to be sure that segments have been synced with gp_segment_configuration", waitTimeSec);
        // Seconds become a long millisecond delay, for example 75 s gives 75000 ms; the promise
        // completes when the one-shot timer fires.
        vertx.setTimer(waitTimeSec * MILLISECONDS_IN_SECOND, timerId -> promise.complete());
    }

    @Override
    public Future<Boolean> isStandbyPresent() {
        return Future.future(promise ->
                adbClusterDao.getSegmentConfiguration()
                        .onSuccess(segmentConfigurations -> promise.complete(isStandbyPresent(segmentConfigurations)))
                        .onFailure(error -> {
                            String errMsg = String.format("Cannot get information about standby master server from gp_segment_configuration table: %s", error.getMessage());
                            log.error(errMsg, error);
                            promise.fail(errMsg);
                        })
        );
    }

    @Override
    public Future<Void> checkStatus(EmptyRequest request) {
        return Future.future(promise -> adbClusterDao.getSegmentConfiguration()
                .onSuccess(segments -> {
                    // Primaries are picked by current role "p" with no host filter. An empty list
                    // makes join succeed with no results, so the check passes.
                    getSegmentStatuses(request, getPrimarySegments(segments))
                            .map(this::getNotSyncedSegments)
                            .onSuccess(notSyncedSegments -> {
                                if (notSyncedSegments.isEmpty()) {
                                    log.debug("All primary segments are synced with gp_segment_configuration");
                                    promise.complete();
                                } else {
                                    String message = String.format("Some primary segments are not synced with gp_segment_configuration: %s", notSyncedSegments);
                                    log.error(message);
                                    promise.fail(message);
                                }
                            })
                            .onFailure(error -> {
                                // A probe whose bash shell exits non-zero fails its future, and
                                // join then fails the whole check with that error instead of
                                // listing the segment.
                                log.error(error.getMessage());
                                promise.fail(error);
                            });
                })
                .onFailure(error -> {
                    String message = String.format("Failed to get segments from gp_segment_configuration: %s", error.getMessage());
                    log.error(message, error);
                    promise.fail(message);
                }));
    }

    @Override
    public Future<Void> checkMirrorStatus(EmptyRequest request) {
        return Future.future(promise -> adbClusterDao.getSegmentConfiguration()
                .onSuccess(segments -> {
                    // Unlike checkStatus, only mirrors on hosts with a registered agent are
                    // probed, and mirrors on other hosts go unchecked.
                    getSegmentStatuses(request, getMirrorSegments(segments))
                            .map(this::getNotSyncedSegments)
                            .onSuccess(notSyncedSegments -> {
                                if (notSyncedSegments.isEmpty()) {
                                    log.debug("All mirror segments responding to pg_isready");
                                    promise.complete();
                                } else {
                                    String message = String.format("Some mirror segments not responding after recovery: %s", notSyncedSegments);
                                    log.error(message);
                                    promise.fail(message);
                                }
                            })
                            .onFailure(error -> {
                                log.error(error.getMessage());
                                promise.fail(error);
                            });
                })
                .onFailure(error -> {
                    String message = String.format("Failed to get segments from gp_segment_configuration for check mirror status: %s", error.getMessage());
                    log.error(message, error);
                    promise.fail(message);
                }));
    }

    private List<SegmentConfigurationEntity> getPrimarySegments(List<SegmentConfigurationEntity> segmentConfigurations) {
        return segmentConfigurations.stream()
                .filter(segmentConfiguration -> "p".equalsIgnoreCase(segmentConfiguration.getRole()))
                .collect(Collectors.toList());
    }

    /**
     * The expected code follows the role in each result: exactly "m" expects PQPING_MIRROR_READY,
     * and any other role expects PQPING_OK.
     */
    private List<CheckSegmentStatusResult> getNotSyncedSegments(List<CheckSegmentStatusResult> results) {
        return results.stream()
                .filter(segmentStatusResult ->
                        !isReadyToRecover(segmentStatusResult, segmentStatusResult.getRole().equals("m"))
                ).collect(Collectors.toList());
    }

    private Future<List<CheckSegmentStatusResult>> getSegmentStatuses(EmptyRequest request, List<SegmentConfigurationEntity> segments) {
        // join waits for every probe even after one fails and fails if any did; on success the
        // results keep the order of the segments.
        return CompositeFuture.join(segments.stream()
                        .map(segment -> bashCommandExecutor
                                .execute(createCheckStatusCommandRequest(request, segment))
                                .map(result -> new CheckSegmentStatusResult(
                                        segment.getDbId(),
                                        segment.getSegmentId(),
                                        segment.getRole(),
                                        segment.getStatus(),
                                        result
                                )))
                        .collect(Collectors.toList()))
                .map(futureList -> futureList.<CheckSegmentStatusResult>list()
                        .stream()
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList()));
    }

    /**
     * No ignore-exit-codes param is set, so BashCommandExecutor rejects any non-zero shell exit,
     * and the readiness code is read from the printed output.
     */
    private CommandRequest createCheckStatusCommandRequest(EmptyRequest request, SegmentConfigurationEntity segment) {
        return CommandRequest.newBuilder()
                .setHeaders(request.getHeaders())
                .addCommand(String.format(AgentCommands.PG_IS_READY_COMMAND_TEMPLATE,
                        segment.getHost(),
                        segment.getPort()))
                .build();
    }

    private boolean isReadyToRecover(CheckSegmentStatusResult segmentResult, boolean isMirror) {
        try {
            // Output that is not a number, such as empty text, throws here, and the segment counts
            // as not ready.
            int exitCode = getExitCode(segmentResult.getResult());
            String status = segmentResult.getStatus();
            log.debug("Segment dbId: {}, Segment Id: {}, Role: {}, Status: {}, Exit code from pg_isready: {}",
                    segmentResult.getDbId(),
                    segmentResult.getSegId(),
                    segmentResult.getRole(),
                    status,
                    exitCode);
            // Status is only logged and the decision rests on the code alone: a mirror printing 64
            // is ready, while one printing 0 is not.
            return isMirror ? exitCode == PQPING_MIRROR_READY : exitCode == PQPING_OK;
        } catch (Exception e) {
            log.error("Failed to check whether the segments are ready for gprecoverseg" + e.getMessage(), e);
            return false;
        }
    }

    private int getExitCode(JsonObject result) {
        // BashCommandExecutor already trims its output, so removing a trailing newline usually
        // changes nothing; any other text around the number still fails the parse.
        String exitCode = StringUtils.removeEnd(result.getString("out"), "\n");
        return Integer.parseInt(exitCode);
    }

    private boolean isStandbyPresent(List<SegmentConfigurationEntity> segmentConfigurations) {
        // The standby master is the segment with id -1 whose preferred role is mirror.
        return segmentConfigurations.stream()
                .anyMatch(segmentConfiguration -> segmentConfiguration.getSegmentId() == -1
                        && "m".equalsIgnoreCase(segmentConfiguration.getPreferredRole()));
    }
}
