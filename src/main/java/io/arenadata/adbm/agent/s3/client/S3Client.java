/*
 * Talks to an S3-compatible endpoint through the AWS SDK's synchronous client, either summing
 * object sizes per top-level prefix of a bucket or checking that a bucket path can be written,
 * read back and deleted. Each public call builds an Apache HTTP client from the TLS settings in
 * S3Config, then an S3 client on top of it, and closes both through try-with-resources when it
 * returns or throws. Addressing, checksum and encryption options from S3Config are applied to the
 * client and to the put and get requests. Nothing is cached between calls, so each call pays for
 * client setup.
 */
package io.arenadata.adbm.agent.s3.client;

import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.TrustManagerFactory;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.checksums.RequestChecksumCalculation;
import software.amazon.awssdk.core.checksums.ResponseChecksumValidation;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.http.SdkHttpClient;
import software.amazon.awssdk.http.SdkHttpConfigurationOption;
import software.amazon.awssdk.http.apache.ApacheHttpClient;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.model.CommonPrefix;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.S3Object;
import software.amazon.awssdk.services.s3.model.ServerSideEncryption;
import software.amazon.awssdk.utils.AttributeMap;

/**
 * Blocking S3 operations on a repository described by an S3Config; each call opens its own client.
 */
@Slf4j
@Component
public class S3Client {

    /**
     * Compared case-insensitively with uriType; any other value, null included, keeps
     * virtual-hosted addressing.
     */
    private static final String PATH_URI_TYPE = "path";
    /**
     * S3's SSE-C algorithm name, sent on both the put and the get.
     */
    private static final String SSE_CUSTOMER_ALGORITHM = "AES256";
    /**
     * Body of the probe object; reading back anything else fails the check.
     */
    private static final String VERIFICATION_CONTENT = "adbm storage verification";

    /**
     * Total size of the objects under each common prefix of the bucket root, e.g. "archive/" and
     * "backup/" for a repository at the root.
     */
    public Map<String, Long> getDirectorySizes(S3Config config, String bucket, String delimiter) throws Exception {
        // LinkedHashMap keeps the prefixes in the order the listing returned them.
        Map<String, Long> sizes = new LinkedHashMap<>();
        try (SdkHttpClient httpClient = buildHttpClient(config);
             software.amazon.awssdk.services.s3.S3Client s3 = buildClient(config, httpClient)) {
            // With a delimiter and no prefix, commonPrefixes yields only top-level groups; objects
            // stored directly at the bucket root are counted under no key.
            for (CommonPrefix prefix : s3.listObjectsV2Paginator(ListObjectsV2Request.builder()
                    .bucket(bucket)
                    .delimiter(delimiter)
                    .build()).commonPrefixes()) {
                long size = 0;
                // A second listing per prefix, without a delimiter, so nested objects count too;
                // e.g. prefix "backup/" holding objects of 10 and 5 bytes maps to 15.
                for (S3Object object : s3.listObjectsV2Paginator(ListObjectsV2Request.builder()
                        .bucket(bucket)
                        .prefix(prefix.prefix())
                        .build()).contents()) {
                    // Sizes accumulate in a long; the paginator fetches further pages lazily as
                    // the loop advances.
                    size += object.size();
                }
                sizes.put(prefix.prefix(), size);
            }
        }
        return sizes;
    }

    /**
     * Writes the object path/fileName, reads it back and deletes it; any failed step throws.
     */
    public String verifyStorage(S3Config config, String bucket, String path, String fileName) throws Exception {
        // strip removes leading and trailing slashes, so "/a/b/" and "a/b" both give key "a/b/"
        // followed by fileName, and an empty path gives fileName alone.
        String prefix = StringUtils.strip(path, "/");
        String key = prefix.isEmpty() ? fileName : prefix + "/" + fileName;
        try (SdkHttpClient httpClient = buildHttpClient(config);
             software.amazon.awssdk.services.s3.S3Client s3 = buildClient(config, httpClient)) {
            // The write comes first, so the read and delete below only touch an object this call
            // created.
            s3.putObject(buildPutRequest(config, bucket, key), RequestBody.fromString(VERIFICATION_CONTENT));

            GetObjectRequest.Builder getRequest = GetObjectRequest.builder().bucket(bucket).key(key);
            // An SSE-C object can only be read by sending the same key and its MD5 again; a
            // KMS-encrypted object needs nothing extra on get.
            if (StringUtils.isNotBlank(config.getSseCustomerKey())) {
                getRequest.sseCustomerAlgorithm(SSE_CUSTOMER_ALGORITHM)
                        .sseCustomerKey(config.getSseCustomerKey())
                        .sseCustomerKeyMD5(customerKeyMd5(config.getSseCustomerKey()));
            }
            String content = s3.getObjectAsBytes(getRequest.build()).asUtf8String();
            // Compared as a UTF-8 string; a mismatch throws before the delete, so the probe object
            // stays in the bucket.
            if (!VERIFICATION_CONTENT.equals(content)) {
                throw new IllegalStateException(String.format("Object s3://%s/%s was read back with other content", bucket, key));
            }

            s3.deleteObject(DeleteObjectRequest.builder().bucket(bucket).key(key).build());
        }
        // Built after both clients are closed, so an exception while closing also surfaces instead
        // of the success message.
        String message = String.format("Object s3://%s/%s was written, read and deleted", bucket, key);
        log.info(message);
        return message;
    }

    /**
     * KMS and SSE-C options are each added independently when non-blank; with neither set the put
     * carries no encryption headers.
     */
    private PutObjectRequest buildPutRequest(S3Config config, String bucket, String key) throws Exception {
        PutObjectRequest.Builder request = PutObjectRequest.builder().bucket(bucket).key(key);
        if (StringUtils.isNotBlank(config.getKmsKeyId())) {
            request.serverSideEncryption(ServerSideEncryption.AWS_KMS).ssekmsKeyId(config.getKmsKeyId());
        }
        if (StringUtils.isNotBlank(config.getSseCustomerKey())) {
            request.sseCustomerAlgorithm(SSE_CUSTOMER_ALGORITHM)
                    .sseCustomerKey(config.getSseCustomerKey())
                    .sseCustomerKeyMD5(customerKeyMd5(config.getSseCustomerKey()));
        }
        // Asks the SDK to compute a checksum with the named algorithm for the upload.
        if (StringUtils.isNotBlank(config.getChecksumAlgorithm())) {
            request.checksumAlgorithm(config.getChecksumAlgorithm());
        }
        return request.build();
    }

    /**
     * The customer key is given base64-encoded, as pgBackRest takes it.
     */
    private static String customerKeyMd5(String sseCustomerKey) throws Exception {
        // S3 expects the base64 MD5 of the raw key, so the key is decoded from base64 before
        // hashing; a value that is not valid base64 throws IllegalArgumentException.
        byte[] digest = MessageDigest.getInstance("MD5").digest(Base64.getDecoder().decode(sseCustomerKey));
        return Base64.getEncoder().encodeToString(digest);
    }

    private software.amazon.awssdk.services.s3.S3Client buildClient(S3Config config, SdkHttpClient httpClient) {
        String endpoint = config.getEndpoint().contains("://") ? config.getEndpoint() : "https://" + config.getEndpoint();
        var builder = software.amazon.awssdk.services.s3.S3Client.builder()
                .endpointOverride(URI.create(endpoint))
                .region(Region.of(config.getRegion()))
                .credentialsProvider(StaticCredentialsProvider.create(
                        AwsBasicCredentials.create(config.getKey(), config.getKeySecret())))
                .forcePathStyle(PATH_URI_TYPE.equalsIgnoreCase(config.getUriType()))
                .httpClient(httpClient);
        // One config value sets both request checksum calculation and response checksum
        // validation, so it must be a name both enums accept.
        if (StringUtils.isNotBlank(config.getRequestChecksumCalculation())) {
            builder.requestChecksumCalculation(RequestChecksumCalculation.fromValue(config.getRequestChecksumCalculation()))
                    .responseChecksumValidation(ResponseChecksumValidation.fromValue(config.getRequestChecksumCalculation()));
        }
        return builder.build();
    }

    /**
     * Trusts every certificate when TLS verification is off, the certificates of caFile (a name
     * inside caDirectory) when one is given, and the default trust store otherwise.
     */
    private SdkHttpClient buildHttpClient(S3Config config) throws Exception {
        // TRUST_ALL_CERTIFICATES turns off certificate checks for this one HTTP client only.
        if (!config.isTlsVerificationRequiredParam()) {
            return ApacheHttpClient.builder().buildWithDefaults(AttributeMap.builder()
                    .put(SdkHttpConfigurationOption.TRUST_ALL_CERTIFICATES, Boolean.TRUE)
                    .build());
        }
        ApacheHttpClient.Builder builder = ApacheHttpClient.builder();
        if (StringUtils.isNotBlank(config.getCaFile())) {
            // caFile is resolved against caDirectory; an absolute caFile replaces the directory,
            // as Path.resolve does.
            Path caFile = Paths.get(config.getCaDirectory()).resolve(config.getCaFile());
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null, null) starts an empty store, so only the file's certificates are trusted
            // and the JVM's default anchors are left out.
            trustStore.load(null, null);
            try (InputStream in = Files.newInputStream(caFile)) {
                int index = 0;
                // Each certificate in the file becomes its own entry, aliased ca-0, ca-1 and so
                // on.
                for (Certificate certificate : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
                    trustStore.setCertificateEntry("ca-" + index++, certificate);
                }
            }
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(trustStore);
            // The method reference hands the SDK the trust managers built from the loaded store
            // when it builds the client.
            builder.tlsTrustManagersProvider(trustManagerFactory::getTrustManagers);
        }
        return builder.build();
    }
}
