/*
 * Shared helpers for storage-access verification services that turn a list of named storage config
 * parameters into an S3 client configuration. A subclass calls collectToMap on the request's
 * parameters and then passes the map to buildS3Config. buildS3Config requires some keys, passes
 * others through unchanged, and works out the CA directory and the TLS verification flag itself.
 */
package io.arenadata.adbm.agent.service.operation.impl;

import ADBM.agent.BackupRepositoryStorageConfigParam;

import io.arenadata.adbm.agent.configuration.properties.S3SslCertificateProperties;
import io.arenadata.adbm.agent.exception.StorageVerificationException;
import io.arenadata.adbm.agent.s3.client.S3Config;
import io.arenadata.adbm.agent.service.config.PgBackRestConfigurationService;
import io.arenadata.adbm.agent.service.operation.VerifyStorageAccessService;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.util.Strings;

public abstract class AbstractVerifyStorageAccessService implements VerifyStorageAccessService {

    private final S3SslCertificateProperties s3SslCertificateProperties;
    private final PgBackRestConfigurationService pgBackRestConfigurationService;

    protected AbstractVerifyStorageAccessService(S3SslCertificateProperties s3SslCertificateProperties, PgBackRestConfigurationService pgBackRestConfigurationService) {
        this.s3SslCertificateProperties = s3SslCertificateProperties;
        this.pgBackRestConfigurationService = pgBackRestConfigurationService;
    }

    /**
     * endpoint, region, key, keySecret and uriType are required, and a missing one throws
     * StorageVerificationException. caFile, kmsKeyId, sseCustomerKey, calculateRequestCheckSum and
     * checksumAlgorithm may be absent and are passed on as null.
     */
    protected S3Config buildS3Config(Map<String, String> configParams) {
        return S3Config.builder()
            .endpoint(extractParam(configParams, "endpoint"))
            .region(extractParam(configParams, "region"))
            .key(extractParam(configParams, "key"))
            .keySecret(extractParam(configParams, "keySecret"))
            .uriType(extractParam(configParams, "uriType"))
            .caFile(configParams.get("caFile"))
            .caDirectory(getCaPath(configParams).toString())
            .isTlsVerificationRequiredParam(getIsTlsVerificationRequiredParam(configParams))
            .kmsKeyId(configParams.get("kmsKeyId"))
            .sseCustomerKey(configParams.get("sseCustomerKey"))
                .requestChecksumCalculation(configParams.get("calculateRequestCheckSum"))
                .checksumAlgorithm(configParams.get("checksumAlgorithm"))
            .build();
    }

    /**
     * Collectors.toMap throws IllegalStateException when two parameters share a name, so duplicate
     * names abort the conversion.
     */
    protected Map<String, String> collectToMap(List<BackupRepositoryStorageConfigParam> storageConfigList) {
        return storageConfigList.stream()
            .collect(Collectors.toMap(BackupRepositoryStorageConfigParam::getName, BackupRepositoryStorageConfigParam::getValue));
    }

    /**
     * Only an absent key or a null value counts as missing, so an empty string is returned as it
     * is; the exception carries code -1.
     */
    protected String extractParam(Map<String, String> params, String paramName) {
        return Optional.ofNullable(params.get(paramName))
            .orElseThrow(() -> new StorageVerificationException("Config params list doesn't contain param: " + paramName, -1));
    }

    /**
     * With a non-blank streamId the CA directory is that stream's pgBackRest config directory;
     * otherwise it is the directory from the S3 SSL certificate properties. A streamId that is not
     * an integer makes Integer.parseInt throw NumberFormatException.
     */
    private Path getCaPath(Map<String, String> configParams) {
        String streamId = configParams.get("streamId");
        if (Strings.isNotBlank(streamId)) {
            return pgBackRestConfigurationService.getStreamConfigFileDir(Integer.parseInt(streamId));
        } else {
            return Paths.get(s3SslCertificateProperties.getDirectoryPath());
        }
    }

    /**
     * Verification is required when the key is absent. Boolean.parseBoolean returns true only for
     * "true" in any letter case, so a value such as "yes" or "1" turns verification off.
     */
    private boolean getIsTlsVerificationRequiredParam(Map<String, String> configParams) {
        String param = configParams.get("isTlsVerificationRequired");
        if (param == null) {
            return true;
        } else {
            return Boolean.parseBoolean(param);
        }
    }

}
