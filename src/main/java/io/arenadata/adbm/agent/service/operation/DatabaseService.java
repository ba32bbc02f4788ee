package io.arenadata.adbm.agent.service.operation;

import ADBM.agent.GetDatabasesResponse;

import io.vertx.core.Future;

public interface DatabaseService {

    /**
     * Names of the databases that are not templates.
     */
    Future<GetDatabasesResponse> list();
}
