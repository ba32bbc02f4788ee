/*
 * Starts a restore for the given request, completing with a gRPC response.
 */
package io.arenadata.adbm.agent.service.operation;

import ADBM.agent.StartRestoreRequest;
import ADBM.common.AdbmGrpcResponse;

import io.vertx.core.Future;

public interface StartRestoreService {

    Future<AdbmGrpcResponse> execute(StartRestoreRequest request);
}
