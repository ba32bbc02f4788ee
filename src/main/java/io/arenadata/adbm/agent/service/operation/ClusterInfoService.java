/*
 * Reports the database cluster's version, start time and up/down status, and reads single server
 * settings. getInfo chooses the source of the data. For an ADB-compatible agent asked for SQL it
 * queries the database directly; otherwise it runs a version shell command through
 * BashCommandExecutor and takes the status from ClusterStateService. getPgSetting formats a
 * settings query and runs it through SqlCommandExecutor. Both SQL paths read the executor result
 * as a "rows" array of arrays of JSON objects and take a single object from it.
 */
package io.arenadata.adbm.agent.service.operation;

import ADBM.agent.ClusterInfoResponse;
import ADBM.agent.ClusterStatus;
import ADBM.agent.CommandRequest;
import ADBM.agent.CommandType;
import ADBM.agent.GetPgSettingRequest;
import ADBM.agent.GetPgSettingResponse;

import io.arenadata.adbm.agent.configuration.properties.AdbmAgentProperties;
import io.arenadata.adbm.agent.configuration.properties.CompatibilityProperties;
import io.arenadata.adbm.agent.pgbackrest.model.AgentCommands;
import io.arenadata.adbm.agent.service.common.ClusterStateService;
import io.arenadata.adbm.agent.service.operation.impl.BashCommandExecutor;
import io.arenadata.adbm.agent.service.operation.impl.SqlCommandExecutor;
import io.arenadata.adbm.common.model.cluster.ClusterVersionPatterns;
import io.arenadata.adbm.common.model.cluster.DatabaseClusterState;
import io.vertx.core.Future;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.regex.Matcher;

import org.springframework.stereotype.Component;

@Component
public class ClusterInfoService {
    private final BashCommandExecutor bashCommandExecutor;
    private final SqlCommandExecutor sqlCommandExecutor;
    private final AdbmAgentProperties adbmAgentProperties;
    private final ClusterStateService clusterStateService;
    private final CompatibilityProperties compatibilityProperties;

    public Future<ClusterInfoResponse> getInfo(CommandType type) {
        // The map step is attached only to getInfoFromCommand(), so the SQL branch returns
        // getInfoFromDb's response unchanged. The command branch copies version and start time
        // into a new response whose status starts as CLUSTER_DOWN and becomes CLUSTER_UP only when
        // the known cluster state is IN_PRODUCTION.
        return (compatibilityProperties.isAdb() && CommandType.SQL == type) ? getInfoFromDb() : getInfoFromCommand()
                .map(info -> {
                    ClusterInfoResponse.Builder response = ClusterInfoResponse.newBuilder()
                            .setVersion(info.getVersion())
                            .setStartTime(info.getStartTime())
                            .setStatus(ClusterStatus.CLUSTER_DOWN);
                    // If the state service returns an empty Optional, the status stays
                    // CLUSTER_DOWN.
                    clusterStateService.getClusterState().ifPresent(state ->
                            response.setStatus(state == DatabaseClusterState.IN_PRODUCTION ? ClusterStatus.CLUSTER_UP : ClusterStatus.CLUSTER_DOWN)
                    );
                    return response.build();
                });
    }

    public Future<GetPgSettingResponse> getPgSetting(GetPgSettingRequest pgSettingRequest) {
        // single quotes are doubled so the name stays inside the SQL string literal
        String command = String.format(AgentCommands.GET_PG_SETTING_TEMPLATE, pgSettingRequest.getName().replace("'", "''"));
        // The query is bounded by adbInfoRequestTimeout. If it yields no row, orElseThrow raises
        // NoSuchElementException inside map, so the returned future fails instead of carrying an
        // empty value.
        return sqlCommandExecutor.execute(CommandRequest.newBuilder()
                        .setType(CommandType.SQL)
                        .addCommand(command)
                        .setTimeoutMs(adbmAgentProperties.getAdbInfoRequestTimeout())
                        .build()
        ).map(result -> result.getJsonArray("rows")
                .stream()
                .flatMap(row -> ((JsonArray) row).stream())
                .map(row -> (JsonObject) row)
                .map(row -> GetPgSettingResponse.newBuilder()
                        .setValue(row.getString("setting"))
                        .build())
                .findAny()
                .orElseThrow());
    }

    /**
     * A single query returns both the version string and the postmaster start time, and the start
     * time text is parsed as a ZonedDateTime and turned into epoch milliseconds. A returned row
     * means the server answered, so the status is CLUSTER_UP. No row gives a response with only
     * CLUSTER_DOWN set. Start time text that ZonedDateTime.parse cannot read throws inside map and
     * fails the future.
     */
    private Future<ClusterInfoResponse> getInfoFromDb() {
        return sqlCommandExecutor.execute(CommandRequest.newBuilder()
                .setType(CommandType.SQL)
                .addAllCommand(Collections.singletonList("select version(), pg_postmaster_start_time();"))
                .setTimeoutMs(adbmAgentProperties.getAdbInfoRequestTimeout())
                .build()
        ).map(result -> result.getJsonArray("rows")
                .stream()
                .flatMap(row -> ((JsonArray) row).stream())
                .map(row -> (JsonObject) row)
                .map(row -> ClusterInfoResponse.newBuilder()
                        .setVersion(row.getString("version"))
                        .setStartTime(ZonedDateTime.parse(row.getString("pg_postmaster_start_time")).toInstant().toEpochMilli())
                        .setStatus(ClusterStatus.CLUSTER_UP)
                        .build())
                .findAny()
                .orElseGet(() -> ClusterInfoResponse.newBuilder().setStatus(ClusterStatus.CLUSTER_DOWN).build()));
    }

    private Future<ClusterInfoResponse> getInfoFromCommand() {
        // ADPG uses its own version command and every other flavour uses the pg_ctl-based one.
        var command = compatibilityProperties.isAdpg()
                ? AgentCommands.PG_GET_VERSION_COMMAND
                : AgentCommands.GP_GET_VERSION_PG_CTL_COMMAND;
        // The request carries only the command, with no type or timeout set here.
        return bashCommandExecutor.execute(CommandRequest.newBuilder().addCommand(command).build())
                .map(info -> {
                    String out = info.getString("out");
                    // Only the first substring of the command's "out" text that matches the
                    // internal cluster version pattern is kept; with no match the version becomes
                    // "-1.-1.-1". No start time or status is set in this method.
                    Matcher matcher = ClusterVersionPatterns.INTERNAL_CLUSTER_VERSION_PATTERN.matcher(out);
                    String version = matcher.find() ? matcher.group() : "-1.-1.-1";
                    return ClusterInfoResponse.newBuilder()
                            .setVersion(version)
                            .build();
                });
    }

    public ClusterInfoService(final BashCommandExecutor bashCommandExecutor,
                              final SqlCommandExecutor sqlCommandExecutor,
                              final AdbmAgentProperties adbmAgentProperties,
                              final ClusterStateService clusterStateService,
                              final CompatibilityProperties compatibilityProperties) {
        this.bashCommandExecutor = bashCommandExecutor;
        this.sqlCommandExecutor = sqlCommandExecutor;
        this.adbmAgentProperties = adbmAgentProperties;
        this.clusterStateService = clusterStateService;
        this.compatibilityProperties = compatibilityProperties;
    }
}
