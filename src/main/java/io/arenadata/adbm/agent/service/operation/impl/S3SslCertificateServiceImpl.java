/*
 * Reads and writes S3 CA certificates as files in the directory taken from
 * S3SslCertificateProperties, both resolving the file name through the same path helper. Each
 * operation runs as blocking work through FutureExecutor, so any IO or certificate parsing
 * exception fails the returned future. Saving writes the request text as it is, without checking
 * that it parses; reading parses the file and reports subject, issuer and validity.
 */
package io.arenadata.adbm.agent.service.operation.impl;

import ADBM.agent.GetS3CaCertResponse;
import ADBM.agent.GetS3SslCertificatesDetailsRequest;
import ADBM.agent.SaveS3SslCertificateRequest;
import ADBM.common.AdbmGrpcResponse;

import io.arenadata.adbm.agent.configuration.properties.S3SslCertificateProperties;
import io.arenadata.adbm.agent.service.operation.S3SslCertificateService;
import io.arenadata.adbm.agent.utils.HandleResponseUtil;
import io.arenadata.adbm.common.utils.FutureExecutor;
import io.vertx.core.Future;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

/**
 * Keeps the S3 CA certificates as PEM files in the configured certificate directory.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class S3SslCertificateServiceImpl implements S3SslCertificateService {

    private final S3SslCertificateProperties s3SslCertificateProperties;
    private final FutureExecutor futureExecutor;

    /**
     * Reads the first certificate of the file; a missing file or one holding no certificate fails
     * the future.
     */
    @Override
    public Future<GetS3CaCertResponse> get(GetS3SslCertificatesDetailsRequest request) {
        return futureExecutor.tryExecuteBlocking(() -> {
            Path path = getCertificatePath(request.getFilename());
            X509Certificate certificate;
            try (InputStream in = Files.newInputStream(path)) {
                // The standard X.509 factory accepts both PEM text and DER bytes.
                certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
            }
            // Subject and issuer are the RFC 2253 strings of the X500 principals; notBefore and
            // notAfter are milliseconds since the epoch.
            return GetS3CaCertResponse.newBuilder()
                    .setFilename(request.getFilename())
                    .setSubject(certificate.getSubjectX500Principal().getName())
                    .setIssuer(certificate.getIssuerX500Principal().getName())
                    .setNotBefore(certificate.getNotBefore().getTime())
                    .setNotAfter(certificate.getNotAfter().getTime())
                    .build();
        });
    }

    @Override
    public Future<AdbmGrpcResponse> save(SaveS3SslCertificateRequest request) {
        return futureExecutor.tryExecuteBlocking(() -> {
            Path path = getCertificatePath(request.getFilename());
            // Creates the certificate directory, and any subdirectory that the file name itself
            // contains, before writing.
            Files.createDirectories(path.getParent());
            // Creates the file or truncates and replaces an existing one of the same name.
            Files.writeString(path, request.getCertificate(), StandardCharsets.UTF_8);
            log.info("S3 ssl certificate saved to {}", path);
            return HandleResponseUtil.buildSuccessGrpcResponse(request.getHeaders(),
                    List.of(String.format("save s3 ssl certificate: %s", path)));
        });
    }

    private Path getCertificatePath(String filename) {
        // A relative directory resolves against the agent's working directory; the resulting
        // absolute path is what save logs and returns.
        return Paths.get(s3SslCertificateProperties.getDirectoryPath()).resolve(filename).toAbsolutePath();
    }
}
