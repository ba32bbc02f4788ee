/*
 * Answers a database-list request that arrives on the Vert.x event bus. It calls the database
 * service's list and replies with the result on success, or fails the message with HTTP 500 and
 * the error's message. getOperation binds the handler to GET_DATABASES, and getLogger exposes its
 * logger.
 */
package io.arenadata.adbm.agent.handlers.impl;


import com.google.protobuf.Empty;

import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.handlers.ServiceHandler;
import io.arenadata.adbm.agent.service.operation.DatabaseService;
import io.vertx.core.eventbus.Message;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.http.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class GetDatabasesHandler implements ServiceHandler<Empty> {
    private static final Logger log = LoggerFactory.getLogger(GetDatabasesHandler.class);

    private final DatabaseService databaseService;

    @Override
    public void handle(Message<Empty> requestMessage) {
        // The try covers only exceptions thrown while the call is being started; failures of the
        // returned future are handled in onFailure instead.
        try {
            databaseService.list()
                .onSuccess(res -> {
                    log.debug("Got database list: {}", res);
                    requestMessage.reply(res);
                })
                .onFailure(error -> {
                    log.error("Failed to get database list: " + error.getMessage(), error);
                    requestMessage.fail(HttpStatus.SC_INTERNAL_SERVER_ERROR, error.getMessage());
                });
        }
        catch (Exception e) {
            log.error("Failed to start request: " + e.getMessage(), e);
            // For exceptions thrown at start-up, the reply carries the root cause's message rather
            // than the top-level one, so a wrapped error reports its innermost reason.
            requestMessage.fail(HttpStatus.SC_INTERNAL_SERVER_ERROR, ExceptionUtils.getRootCauseMessage(e));
        }
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.GET_DATABASES;
    }

    @Override
    public Logger getLogger() {
        return log;
    }
}
