/*
 * Lists the cluster's segment layout. One query over gp_segment_configuration goes through
 * SqlCommandExecutor, and each returned row, whose columns all arrive as strings, is parsed into a
 * SegmentConfigurationEntity. The list keeps the query's order, by content id and then dbid.
 */
package io.arenadata.adbm.agent.dao.adb;

import ADBM.agent.CommandRequest;
import ADBM.agent.CommandType;

import io.arenadata.adbm.agent.dao.adb.model.SegmentConfigurationEntity;
import io.arenadata.adbm.agent.service.operation.impl.SqlCommandExecutor;
import io.vertx.core.Future;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;

/**
 * Reads the cluster catalog of the local master through psql.
 */
@Component
@RequiredArgsConstructor
public class AdbClusterDao {

    /**
     * Sorting by content puts the master and standby rows (content -1) first, then the segments in
     * ascending content order with dbid breaking ties.
     */
    private static final String SEGMENT_CONFIGURATION_QUERY = "select dbid, content, role, preferred_role, mode, status," +
            " port, hostname, address, datadir from gp_segment_configuration order by content, dbid";

    private final SqlCommandExecutor sqlCommandExecutor;

    /**
     * "rows" holds an array of row arrays, which are flattened into one list; a missing "rows" key
     * or a row that fails to parse makes map throw, and the returned future fails.
     */
    public Future<List<SegmentConfigurationEntity>> getSegmentConfiguration() {
        return sqlCommandExecutor.execute(CommandRequest.newBuilder()
                        .setType(CommandType.SQL)
                        .addCommand(SEGMENT_CONFIGURATION_QUERY)
                        .build())
                .map(result -> result.getJsonArray("rows").stream()
                        .flatMap(rows -> ((JsonArray) rows).stream())
                        .map(JsonObject.class::cast)
                        .map(this::toEntity)
                        .collect(Collectors.toList()));
    }

    /**
     * Numeric columns are parsed from strings here; a null or non-numeric dbid, content or port
     * throws NumberFormatException, which fails the whole list.
     */
    private SegmentConfigurationEntity toEntity(JsonObject row) {
        return SegmentConfigurationEntity.builder()
                .dbId(Integer.parseInt(row.getString("dbid")))
                .segmentId(Integer.parseInt(row.getString("content")))
                .role(row.getString("role"))
                .preferredRole(row.getString("preferred_role"))
                .mode(row.getString("mode"))
                .status(row.getString("status"))
                .port(Integer.parseInt(row.getString("port")))
                .host(row.getString("hostname"))
                .address(row.getString("address"))
                .dataDir(row.getString("datadir"))
                .build();
    }
}
