/*
 * Replies to a cluster-info event-bus request by asking ClusterInfoService for information of the
 * requested type and sending the result back. Failures take one of two paths. If the returned
 * future fails later, the message fails with 500 and that error's own message. If reading the body
 * or starting the call throws, the catch fails the message with 500 and the root-cause message.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.ClusterInfoRequest;
import ADBM.agent.ClusterInfoResponse;

import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.handlers.ServiceHandler;
import io.arenadata.adbm.agent.service.operation.ClusterInfoService;
import io.vertx.core.eventbus.Message;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.http.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class GetClusterInfoHandler implements ServiceHandler<ClusterInfoRequest> {

    private static final Logger log = LoggerFactory.getLogger(GetClusterInfoHandler.class);

    private final ClusterInfoService clusterInfoService;

    public GetClusterInfoHandler(ClusterInfoService clusterInfoService) {
        this.clusterInfoService = clusterInfoService;
    }

    @Override
    public void handle(Message<ClusterInfoRequest> requestMessage) {
        // The try covers only the synchronous work; errors that arrive later go to the onFailure
        // callback.
        try {
            ClusterInfoRequest clusterInfoRequest = requestMessage.body();
            clusterInfoService.getInfo(clusterInfoRequest.getType())
                    .onSuccess(res -> {
                        log.debug("Got adb cluster version: {}", res);
                        requestMessage.reply(res);
                    })
                    .onFailure(error -> {
                        log.error(error.getMessage(), error);
                        // Unlike the catch below, this reports the top-level message of the error
                        // and not its root cause.
                        requestMessage.fail(HttpStatus.SC_INTERNAL_SERVER_ERROR, error.getMessage());
                    });
        } catch (Exception e) {
            log.error("Failed to start request: " + e.getMessage(), e);
            requestMessage.fail(HttpStatus.SC_INTERNAL_SERVER_ERROR, ExceptionUtils.getRootCauseMessage(e));
        }
    }

    /**
     * Identifies the operation this handler serves.
     */
    @Override
    public AgentOperation getOperation() {
        return AgentOperation.GET_CLUSTER_INFO;
    }

    @Override
    public Logger getLogger() {
        return log;
    }
}
