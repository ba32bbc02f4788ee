/*
 * Answers a body-less event-bus request by fetching segment configurations from
 * AdbSegmentConfigurationService and replying with the result. On failure it logs the error and
 * fails the message with status 500 and the root-cause message. No gRPC response or circuit
 * breaker is involved: the reply goes straight back over the event bus.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.AdbSegmentConfigurationResponse;

import com.google.protobuf.Empty;

import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.handlers.ServiceHandler;
import io.arenadata.adbm.agent.service.operation.AdbSegmentConfigurationService;
import io.vertx.core.eventbus.Message;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.http.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class GetAdbSegmentConfigurationsHandler implements ServiceHandler<Empty> {

    private static final Logger log = LoggerFactory.getLogger(GetAdbSegmentConfigurationsHandler.class);

    private final AdbSegmentConfigurationService adbSegmentConfigurationService;

    public GetAdbSegmentConfigurationsHandler(AdbSegmentConfigurationService adbSegmentConfigurationService) {
        this.adbSegmentConfigurationService = adbSegmentConfigurationService;
    }

    @Override
    public void handle(Message<Empty> emptyRequest) {
        // handle returns at once; the reply or the failure is sent when the service's future
        // completes.
        adbSegmentConfigurationService.getConfiguration()
                .onSuccess(res -> {
                    log.debug("Got adb segment configurations: {}", res);
                    emptyRequest.reply(res);
                })
                .onFailure(error -> {
                    log.error(error.getMessage(), error);
                    // getRootCauseMessage reports the innermost cause in the chain, so wrapped
                    // errors still show their underlying reason.
                    emptyRequest.fail(HttpStatus.SC_INTERNAL_SERVER_ERROR, ExceptionUtils.getRootCauseMessage(error));
                });
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.GET_ADB_SEGMENT_CONFIGURATIONS;
    }

    /**
     * Gives the ServiceHandler interface access to this class's logger.
     */
    @Override
    public Logger getLogger() {
        return log;
    }
}
