/*
 * Starts a backup for the given request, completing with a gRPC response.
 */
package io.arenadata.adbm.agent.service.operation;

import ADBM.agent.StartBackupRequest;
import ADBM.common.AdbmGrpcResponse;

import io.vertx.core.Future;

public interface StartBackupService {

    Future<AdbmGrpcResponse> execute(StartBackupRequest request);
}
