/*
 * Lists the non-template databases by sending one SQL query to SqlCommandExecutor and reading the
 * datname column of its result. The executor returns one array of rows per command, so with the
 * single query the flatMap yields exactly that query's rows, still in name order. A failed query
 * fails the returned future, since map runs only on success.
 */
package io.arenadata.adbm.agent.service.operation.impl;

import ADBM.agent.CommandRequest;
import ADBM.agent.CommandType;
import ADBM.agent.GetDatabasesResponse;

import io.arenadata.adbm.agent.service.operation.DatabaseService;
import io.vertx.core.Future;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class DatabaseServiceImpl implements DatabaseService {

    /**
     * Templates are filtered out and the names sorted by the server, so nothing is sorted in Java.
     */
    private static final String GET_DATABASES_QUERY = "select datname from pg_database where not datistemplate order by datname";

    private final SqlCommandExecutor sqlCommandExecutor;

    @Override
    public Future<GetDatabasesResponse> list() {
        // No timeout is set, so the executor gets 0 and runs psql without its timeout wrapper.
        return sqlCommandExecutor.execute(CommandRequest.newBuilder()
                        .setType(CommandType.SQL)
                        .addCommand(GET_DATABASES_QUERY)
                        .build())
                .map(result -> GetDatabasesResponse.newBuilder()
                        .addAllDatabases(result.getJsonArray("rows").stream()
                                .flatMap(rows -> ((JsonArray) rows).stream())
                                .map(row -> ((JsonObject) row).getString("datname"))
                                .collect(Collectors.toList()))
                        .build());
    }
}
