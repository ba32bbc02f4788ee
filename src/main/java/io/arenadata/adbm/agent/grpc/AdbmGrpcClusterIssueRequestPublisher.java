package io.arenadata.adbm.agent.grpc;

import ADBM.common.ClusterIssueRequest;

import io.vertx.core.Future;

/**
 * Sends cluster issues to a manager server.
 */
public interface AdbmGrpcClusterIssueRequestPublisher {

    Future<Void> publish(ClusterIssueRequest request);
}
