/*
 * Runs a CommandRequest into a JSON result future; getType tells which CommandType an
 * implementation handles.
 */
package io.arenadata.adbm.agent.service.operation;

import ADBM.agent.CommandRequest;
import ADBM.agent.CommandType;

import io.vertx.core.Future;
import io.vertx.core.json.JsonObject;

public interface CommandExecutor {

    Future<JsonObject> execute(CommandRequest request);

    CommandType getType();
}
