/*
 * Returns the details of an S3 CA certificate chosen by filename in the request, using the
 * certificate service, and replies with the service's response. Both async failures and exceptions
 * thrown while starting the call fail the message with HTTP 500 and the root cause's message. The
 * service is injected through the explicit constructor, and getOperation binds the handler to
 * GET_S3_SSL_CERTIFICATES_DETAILS.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.GetS3SslCertificatesDetailsRequest;

import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.handlers.ServiceHandler;
import io.arenadata.adbm.agent.service.operation.S3SslCertificateService;
import io.vertx.core.eventbus.Message;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.http.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GetS3SslCertificatesDetailsServiceHandler implements ServiceHandler<GetS3SslCertificatesDetailsRequest> {
    private static final Logger log = LoggerFactory.getLogger(GetS3SslCertificatesDetailsServiceHandler.class);

    private final S3SslCertificateService s3SslCertificateService;

    @Autowired
    public GetS3SslCertificatesDetailsServiceHandler(S3SslCertificateService s3SslCertificateService) {
        this.s3SslCertificateService = s3SslCertificateService;
    }

    @Override
    public void handle(Message<GetS3SslCertificatesDetailsRequest> message) {
        try {
            GetS3SslCertificatesDetailsRequest request = message.body();
            log.debug("Received request for executing {}", message.body());
            s3SslCertificateService.get(request)
                    .map(response -> {
                        log.debug("Got s3 ca certificate by filename: {}", request.getFilename());
                        return response;
                    })
                    .onSuccess(message::reply)
                    .onFailure(error -> {
                        log.error(error.getMessage(), error);
                        // Unlike the database and setting handlers, async failures here also reply
                        // with the root cause's message, not the top-level one.
                        message.fail(HttpStatus.SC_INTERNAL_SERVER_ERROR, ExceptionUtils.getRootCauseMessage(error));
                    });
        }
        catch (Exception e) {
            // Covers exceptions thrown before the service returns a future, for example while
            // reading the body.
            log.error("Failed to start request: " + e.getMessage(), e);
            message.fail(HttpStatus.SC_INTERNAL_SERVER_ERROR, ExceptionUtils.getRootCauseMessage(e));
        }
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.GET_S3_SSL_CERTIFICATES_DETAILS;
    }

    @Override
    public Logger getLogger() {
        return log;
    }
}
