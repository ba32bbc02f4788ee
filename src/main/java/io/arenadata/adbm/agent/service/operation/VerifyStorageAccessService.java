/*
 * Checks storage access for a request; getAccessType names the VerifyStorageRequest access type an
 * implementation covers.
 */
package io.arenadata.adbm.agent.service.operation;

import ADBM.agent.VerifyStorageRequest;
import ADBM.common.AdbmGrpcResponse;

import io.vertx.core.Future;

public interface VerifyStorageAccessService {

    Future<AdbmGrpcResponse> execute(VerifyStorageRequest request);

    VerifyStorageRequest.AccessType getAccessType();
}
