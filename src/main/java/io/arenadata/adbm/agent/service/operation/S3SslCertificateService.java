package io.arenadata.adbm.agent.service.operation;

import ADBM.agent.GetS3CaCertResponse;
import ADBM.agent.GetS3SslCertificatesDetailsRequest;
import ADBM.agent.SaveS3SslCertificateRequest;
import ADBM.common.AdbmGrpcResponse;

import io.vertx.core.Future;

public interface S3SslCertificateService {

    /**
     * Subject, issuer and validity of the saved certificate named by the request.
     */
    Future<GetS3CaCertResponse> get(GetS3SslCertificatesDetailsRequest request);

    /**
     * Writes the PEM text of the request into the certificate directory under its file name.
     */
    Future<AdbmGrpcResponse> save(SaveS3SslCertificateRequest request);
}
