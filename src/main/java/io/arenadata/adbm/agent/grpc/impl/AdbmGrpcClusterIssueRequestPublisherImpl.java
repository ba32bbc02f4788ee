/*
 * Reports a cluster issue to a manager server over gRPC, guarded by a Vert.x circuit breaker.
 * publish asks the discovery service for a manager stub right away. It then hands the breaker an
 * operation that either fails at once when no stub is found or calls addClusterIssue on the stub
 * it found. A failed call asks the discovery service to drop that stub's target before the
 * returned future fails.
 */
package io.arenadata.adbm.agent.grpc.impl;

import ADBM.common.ClusterIssueRequest;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.dto.ManagerServerStub;
import io.arenadata.adbm.agent.grpc.AdbmGrpcClusterIssueRequestPublisher;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.agent.service.discovery.ManagerDiscoveryService;
import io.vertx.circuitbreaker.CircuitBreaker;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Promise;

import java.util.Optional;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class AdbmGrpcClusterIssueRequestPublisherImpl implements AdbmGrpcClusterIssueRequestPublisher {
    private static final Logger log = LoggerFactory.getLogger(AdbmGrpcClusterIssueRequestPublisherImpl.class);
    private final ManagerDiscoveryService managerDiscoveryService;
    private final CircuitBreaker circuitBreaker;
    private final CacheMessageService<String, MessageContext<String>> cacheMessageService;


    public AdbmGrpcClusterIssueRequestPublisherImpl(
            final ManagerDiscoveryService managerDiscoveryService,
            final CircuitBreaker circuitBreaker,
            final CacheMessageService<String, MessageContext<String>> cacheMessageService) {
        this.managerDiscoveryService = managerDiscoveryService;
        this.circuitBreaker = circuitBreaker;
        this.cacheMessageService = cacheMessageService;
    }

    @Override
    public Future<Void> publish(ClusterIssueRequest request) {
        // publishExecute(request) is evaluated as the argument here, so the manager lookup happens
        // once per publish call, before the breaker decides whether to run the operation. The
        // caller gets the breaker's future, which fails when the operation fails or when the
        // breaker does not run it.
        return circuitBreaker
                .execute(publishExecute(request));
    }

    private Handler<Promise<Void>> publishExecute(ClusterIssueRequest request) {
        Optional<ManagerServerStub> adbmCore = managerDiscoveryService.get();
        if (adbmCore.isEmpty()) {
            log.error("No any available manager server");
            // Even with no manager, the failure still goes through the breaker by failing its
            // promise, so this case counts as a breaker failure just like a failed gRPC call.
            return promise -> promise.fail(new IllegalStateException("No any available manager server"));
        }

        log.debug("Try to send cluster issue {} to core {} for cluster {}", request.getReason(), adbmCore.get(), request.getClusterGuid());
        return promise -> sendClusterIssue(request, promise, adbmCore.get());

    }

    private void sendClusterIssue(ClusterIssueRequest request, Promise<Void> promise, ManagerServerStub adbmCore) {
        adbmCore.getStub().addClusterIssue(request)
                .onSuccess(res -> {
                    log.info("Cluster issue {} for cluster {} has been sent successfully", request.getReason(), request.getClusterGuid());
                    promise.complete();
                })
                .onFailure(error -> {
                    String errorMessage = ExceptionUtils.getRootCauseMessage(error);
                    log.error("Failed to send cluster issue: " + errorMessage, error);
                    // Removal happens before the promise fails, so it is already done by the time
                    // the publish future reports the failure.
                    managerDiscoveryService.remove(adbmCore.getTarget());
                    // The promise fails with a new exception that holds only the root cause
                    // message. Callers of publish never see the original error object; its full
                    // stack trace is kept only in the log above.
                    promise.fail(new IllegalStateException(errorMessage));
                });
    }
}
