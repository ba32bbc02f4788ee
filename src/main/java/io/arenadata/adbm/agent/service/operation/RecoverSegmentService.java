/*
 * Starts recovery of the segments in the request, completing with a gRPC response.
 */
package io.arenadata.adbm.agent.service.operation;

import ADBM.agent.RecoverSegmentRequest;
import ADBM.common.AdbmGrpcResponse;

import io.vertx.core.Future;

public interface RecoverSegmentService {

    Future<AdbmGrpcResponse> execute(RecoverSegmentRequest request);
}
