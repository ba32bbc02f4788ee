/*
 * Table restore as three asynchronous calls sharing one response type: fetching the data for
 * restore, restoring a table and cleaning up the temporary data.
 */
package io.arenadata.adbm.agent.service.operation;

import ADBM.agent.CleanupTempDataRequest;
import ADBM.agent.FetchDataForRestoreRequest;
import ADBM.agent.RestoreTableRequest;
import ADBM.common.AdbmGrpcResponse;

import io.vertx.core.Future;

public interface TableRestoreService {

    Future<AdbmGrpcResponse> fetchData(FetchDataForRestoreRequest request);

    Future<AdbmGrpcResponse> restoreTable(RestoreTableRequest request);

    Future<AdbmGrpcResponse> cleanupTempData(CleanupTempDataRequest request);
}
