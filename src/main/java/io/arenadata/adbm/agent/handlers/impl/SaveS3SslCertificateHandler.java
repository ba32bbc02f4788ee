/*
 * Passes a save-certificate request straight to S3SslCertificateService and returns the service's
 * future as the response. Unlike most handlers here, it neither calls cacheIfNeeded nor uses the
 * headers argument, so the message is not cached before the save runs.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.SaveS3SslCertificateRequest;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.grpc.AdbmGrpcResponsePublisher;
import io.arenadata.adbm.agent.handlers.AbstractServiceHandler;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.agent.service.operation.S3SslCertificateService;
import io.vertx.core.Future;
import io.vertx.core.eventbus.Message;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Handles SAVE_S3_SSL_CERTIFICATE by writing the PEM text into the certificate directory.
 */
@Component
public class SaveS3SslCertificateHandler extends AbstractServiceHandler<SaveS3SslCertificateRequest> {

    private static final Logger log = LoggerFactory.getLogger(SaveS3SslCertificateHandler.class);

    private final S3SslCertificateService s3SslCertificateService;

    public SaveS3SslCertificateHandler(final AdbmGrpcResponsePublisher publisher,
                                       final CacheMessageService<String, MessageContext<String>> cacheMessageService,
                                       final S3SslCertificateService s3SslCertificateService) {
        super(publisher, cacheMessageService);
        this.s3SslCertificateService = s3SslCertificateService;
    }

    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(Message<SaveS3SslCertificateRequest> message, Headers headers) {
        return () -> {
            SaveS3SslCertificateRequest request = message.body();
            // Only the filename is logged, not the whole request, so the certificate text stays
            // out of the debug log.
            log.debug("Received save s3 ssl certificate request: {}", request.getFilename());
            // The service returns the AdbmGrpcResponse itself. A failed save leaves this future
            // failed, and nothing here retries it.
            return s3SslCertificateService.save(request);
        };
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.SAVE_S3_SSL_CERTIFICATE;
    }
}
