package io.arenadata.adbm.agent.grpc;

import ADBM.common.AdbmGrpcResponse;

import io.arenadata.adbm.agent.service.discovery.ManagerDiscoveryService;
import io.vertx.core.Future;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Sends the result of a request to the manager named in its Headers.replyTo ("host:port").
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class AdbmGrpcResponsePublisher {

    private final ManagerDiscoveryService managerDiscoveryService;

    public Future<Void> publish(AdbmGrpcResponse response) {
        String target = response.getHeaders().getReplyTo();
        // A request replayed from the cache after a restart names a manager not yet known here.
        managerDiscoveryService.add(target);
        return managerDiscoveryService.get(target)
                .map(server -> server.getStub().sendResponse(response).<Void>mapEmpty())
                .orElseGet(() -> Future.failedFuture("No manager server " + target))
                .onSuccess(v -> log.debug("Response for operation {} has been sent to {}",
                        response.getHeaders().getOperationId(), target))
                .onFailure(error -> log.error("Failed to send response for operation {} to {}: {}",
                        response.getHeaders().getOperationId(), target, error.getMessage(), error));
    }
}
