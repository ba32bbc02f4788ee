/*
 * Reads the value of one server setting, named in the request, through the cluster info service,
 * and replies with it. Failures fail the message with HTTP 500. As with the other simple handlers,
 * start-up exceptions report their root cause, while async failures report the failure's own
 * message.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.GetPgSettingRequest;

import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.handlers.ServiceHandler;
import io.arenadata.adbm.agent.service.operation.ClusterInfoService;
import io.vertx.core.eventbus.Message;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.http.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class GetPgSettingHandler implements ServiceHandler<GetPgSettingRequest> {
    private static final Logger log = LoggerFactory.getLogger(GetPgSettingHandler.class);

    private final ClusterInfoService clusterInfoService;

    @Override
    public void handle(Message<GetPgSettingRequest> requestMessage) {
        try {
            // The body is read once, so both callbacks log the same setting name.
            GetPgSettingRequest getPgSettingRequest = requestMessage.body();
            clusterInfoService.getPgSetting(getPgSettingRequest)
                .onSuccess(res -> {
                    log.debug("Got value of pgSetting of {}: {}", getPgSettingRequest.getName(), res);
                    requestMessage.reply(res);
                })
                .onFailure(error -> {
                    // SLF4J takes a trailing throwable as the exception to log, not as a
                    // placeholder value, so the two placeholders receive the name and the message
                    // and the stack trace is still logged.
                    log.error("Failed to get value of pgSetting {}: {}", getPgSettingRequest.getName(), error.getMessage(), error);
                    requestMessage.fail(HttpStatus.SC_INTERNAL_SERVER_ERROR, error.getMessage());
                });
        } catch (Exception e) {
            // Reached only when the service call throws before it returns a future.
            log.error("Failed to start request: {}", e.getMessage(), e);
            requestMessage.fail(HttpStatus.SC_INTERNAL_SERVER_ERROR, ExceptionUtils.getRootCauseMessage(e));
        }
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.GET_PG_SETTING;
    }

    @Override
    public Logger getLogger() {
        return log;
    }
}
