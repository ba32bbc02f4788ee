package io.arenadata.adbm.agent.service.operation.impl;

import ADBM.agent.CommandRequest;
import ADBM.agent.CommandType;

import io.arenadata.adbm.agent.service.operation.CommandExecutor;
import io.arenadata.adbm.common.utils.FutureExecutor;
import io.arenadata.adbm.common.utils.Utils;
import io.vertx.core.Future;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Runs each command of the request as one psql call on the local master and returns
 * {"rows": [[{column: value, ..}, ..], ..]}, one inner array per command, every value a string.
 * A query is wrapped so the server returns its rows as one JSON line, which renders timestamps
 * in ISO-8601 with offset; any other statement is run as it is and gives an empty array.
 */
@Component
public class SqlCommandExecutor implements CommandExecutor {

    private static final Pattern QUERY_PATTERN = Pattern.compile("^(select|with|values|table)\\b");
    private static final String JSON_ROWS_TEMPLATE = "select coalesce(array_to_json(array_agg(t)), '[]') from (%s) t";

    private final BashCommandExecutor bashCommandExecutor;
    private final FutureExecutor futureExecutor;
    private final String database;
    private final String port;
    private final String user;

    public SqlCommandExecutor(BashCommandExecutor bashCommandExecutor,
                              FutureExecutor futureExecutor,
                              @Value("${adbm.agent.psql.database:postgres}") String database,
                              @Value("${adbm.agent.psql.port:}") String port,
                              @Value("${adbm.agent.psql.user:}") String user) {
        this.bashCommandExecutor = bashCommandExecutor;
        this.futureExecutor = futureExecutor;
        this.database = database;
        this.port = port;
        this.user = user;
    }

    /**
     * Commands run one after another; the first failing one (non-zero psql exit, or the timeout
     * of timeoutMs per command) fails the future with a CommandExecutorException.
     */
    @Override
    public Future<JsonObject> execute(CommandRequest request) {
        return futureExecutor.tryExecuteBlocking(() -> {
            JsonArray rows = new JsonArray();
            for (String statement : request.getCommandList()) {
                rows.add(query(statement, request.getTimeoutMs()));
            }
            return new JsonObject().put("rows", rows);
        });
    }

    private JsonArray query(String statement, int timeoutMs) throws Exception {
        String sql = StringUtils.stripEnd(statement.trim(), "; \t\r\n");
        boolean isQuery = QUERY_PATTERN.matcher(sql.toLowerCase(Locale.ROOT)).find();
        String output = bashCommandExecutor.run(
                List.of(psqlCommand(isQuery ? String.format(JSON_ROWS_TEMPLATE, sql) : sql, timeoutMs)),
                timeoutMs,
                null);
        if (!isQuery) {
            return new JsonArray();
        }
        // The JSON is the last line; anything before it is what the login shell or the server
        // printed on the way.
        JsonArray result = new JsonArray(StringUtils.substringAfterLast("\n" + output, "\n"));
        JsonArray rows = new JsonArray();
        result.forEach(row -> rows.add(toStringValues((JsonObject) row)));
        return rows;
    }

    private JsonObject toStringValues(JsonObject row) {
        JsonObject result = new JsonObject();
        for (Map.Entry<String, Object> column : row) {
            Object value = column.getValue();
            if (value == null) {
                result.putNull(column.getKey());
            } else if (value instanceof JsonObject || value instanceof JsonArray) {
                result.put(column.getKey(), Json.encode(value));
            } else {
                result.put(column.getKey(), value.toString());
            }
        }
        return result;
    }

    private String psqlCommand(String sql, int timeoutMs) {
        List<String> parts = new ArrayList<>();
        if (timeoutMs > 0) {
            parts.add("timeout " + (timeoutMs / 1000.0));
        }
        parts.add("psql -X -q -A -t -v ON_ERROR_STOP=1 -d " + Utils.shellQuote(database));
        if (StringUtils.isNotBlank(port)) {
            parts.add("-p " + Utils.shellQuote(port));
        }
        if (StringUtils.isNotBlank(user)) {
            parts.add("-U " + Utils.shellQuote(user));
        }
        parts.add("-c " + Utils.shellQuote(sql));
        return String.join(" ", parts);
    }

    @Override
    public CommandType getType() {
        return CommandType.SQL;
    }
}
