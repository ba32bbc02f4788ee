/*
 * Asynchronously returns the cluster's segment configuration as a gRPC response.
 */
package io.arenadata.adbm.agent.service.operation;

import ADBM.agent.AdbSegmentConfigurationResponse;

import io.vertx.core.Future;

public interface AdbSegmentConfigurationService {

    Future<AdbSegmentConfigurationResponse> getConfiguration();
}
