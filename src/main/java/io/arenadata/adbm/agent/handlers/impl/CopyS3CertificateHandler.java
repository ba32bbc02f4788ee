/*
 * Distributes one certificate file to the active segment hosts by running four shell commands in
 * sequence. They create the config temp directory, write the active host file, copy the
 * certificate with the version-specific command, and remove the host file. Each step starts only
 * after the previous one succeeds, except the removal, which runs after the chain before it ends
 * either way. The response lists all four commands and wraps the copy command's output as {"out":
 * ...}.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.CopyS3CertificateRequest;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.configuration.properties.CompatibilityProperties;
import io.arenadata.adbm.agent.configuration.properties.S3SslCertificateProperties;
import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.grpc.AdbmGrpcResponsePublisher;
import io.arenadata.adbm.agent.handlers.AbstractServiceHandler;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.pgbackrest.model.AgentCommands;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.agent.service.operation.impl.BashCommandExecutor;
import io.arenadata.adbm.agent.utils.HandleResponseUtil;
import io.arenadata.adbm.common.utils.Utils;
import io.vertx.core.Future;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

import java.nio.file.Paths;
import java.util.List;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Handles COPY_S3_CERTIFICATE: copies a certificate of the certificate directory to the same path on
 * every active segment host with gpscp (gpsync on Greenplum 7), through a temporary host file.
 */
@Component
public class CopyS3CertificateHandler extends AbstractServiceHandler<CopyS3CertificateRequest> {

    private static final Logger log = LoggerFactory.getLogger(CopyS3CertificateHandler.class);

    private final BashCommandExecutor bashCommandExecutor;
    /**
     * Its isGp7 flag selects which copy command template is used.
     */
    private final CompatibilityProperties compatibilityProperties;
    /**
     * Supplies the directory that the requested file name is resolved against.
     */
    private final S3SslCertificateProperties s3SslCertificateProperties;

    public CopyS3CertificateHandler(final AdbmGrpcResponsePublisher publisher,
                                    final CacheMessageService<String, MessageContext<String>> cacheMessageService,
                                    final BashCommandExecutor bashCommandExecutor,
                                    final CompatibilityProperties compatibilityProperties,
                                    final S3SslCertificateProperties s3SslCertificateProperties) {
        super(publisher, cacheMessageService);
        this.bashCommandExecutor = bashCommandExecutor;
        this.compatibilityProperties = compatibilityProperties;
        this.s3SslCertificateProperties = s3SslCertificateProperties;
    }

    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(Message<CopyS3CertificateRequest> message, Headers headers) {
        return () -> {
            CopyS3CertificateRequest request = message.body();
            log.debug("Received copy s3 certificate request: {}", request.getFilename());
            // The absolute path is shell-quoted once and used as both source and destination, so
            // the file lands at the same path on every host.
            String path = Utils.shellQuote(Paths.get(s3SslCertificateProperties.getDirectoryPath())
                    .resolve(request.getFilename()).toAbsolutePath().toString());
            String copyCommand = String.format(compatibilityProperties.isGp7()
                    ? AgentCommands.COPY_CERTIFICATE_TO_ALL_ACTIVE_HOSTS_V7
                    : AgentCommands.COPY_CERTIFICATE_TO_ALL_ACTIVE_HOSTS_V6, path, path);
            // This list is used only when the chain succeeds, that is, when all four commands have
            // run in this order.
            List<String> commands = List.of(AgentCommands.MAKE_CONFIG_TEMP_DIRECTORY, AgentCommands.CREATE_ACTIVE_HOSTS_FILE,
                    copyCommand, AgentCommands.REMOVE_ACTIVE_HOSTS_FILE);
            // The host file is removed whether or not the copy succeeded.
            return bashCommandExecutor.execute(AgentCommands.MAKE_CONFIG_TEMP_DIRECTORY)
                    .compose(v -> bashCommandExecutor.execute(AgentCommands.CREATE_ACTIVE_HOSTS_FILE))
                    .compose(v -> bashCommandExecutor.execute(copyCommand))
                    .eventually(() -> bashCommandExecutor.execute(AgentCommands.REMOVE_ACTIVE_HOSTS_FILE))
                    .map(output -> HandleResponseUtil.buildSuccessGrpcResponse(headers,
                            new JsonObject().put("out", output).encode(), commands));
        };
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.COPY_S3_CERTIFICATE;
    }
}
