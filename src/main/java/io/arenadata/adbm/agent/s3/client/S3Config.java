package io.arenadata.adbm.agent.s3.client;

import lombok.Builder;
import lombok.Getter;

/**
 * Connection settings of one S3 repository, as the pgBackRest repository options give them.
 * caFile is a file name inside caDirectory.
 */
@Getter
@Builder
public class S3Config {
    private final String endpoint;
    private final String region;
    private final String key;
    private final String keySecret;
    /**
     * "path" for path-style addressing, anything else for virtual-host style.
     */
    private final String uriType;
    private final String caFile;
    private final String caDirectory;
    private final boolean isTlsVerificationRequiredParam;
    private final String kmsKeyId;
    private final String sseCustomerKey;
    /**
     * WHEN_SUPPORTED or WHEN_REQUIRED; the SDK default when null.
     */
    private final String requestChecksumCalculation;
    private final String checksumAlgorithm;
}
