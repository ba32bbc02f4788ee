/*
 * Applies a backup configuration request and handles a CASArchiveCommand, each completing with the
 * shared gRPC response type.
 */
package io.arenadata.adbm.agent.service.operation;

import ADBM.agent.ApplyBackupConfigRequest;
import ADBM.agent.CASArchiveCommand;
import ADBM.common.AdbmGrpcResponse;

import io.vertx.core.Future;

public interface ApplyBackupConfigService {

    Future<AdbmGrpcResponse> execute(ApplyBackupConfigRequest request);

    Future<AdbmGrpcResponse> casArchiveCommand(CASArchiveCommand casArchiveCommand);
}
