/*
 * Verifies write access to backup storages and returns one result for every storage in the
 * request. execute groups the requested storages by a StorageKey made of type and location, and
 * runs verifyStorage once per distinct key. It waits for all checks with CompositeFuture.join and
 * copies each outcome to every storage sharing that key. POSIX and CIFS paths are tested by a
 * shell script that creates and deletes a uniquely named file, while S3 is delegated to S3Client
 * through futureExecutor.
 */
package io.arenadata.adbm.agent.service.operation.impl;

import ADBM.agent.BackupRepositoryStorage;
import ADBM.agent.BackupStorageType;
import ADBM.agent.VerifyStorageRequest;
import ADBM.common.AdbmGrpcResponse;

import io.arenadata.adbm.agent.configuration.properties.FsAvailabilityProperties;
import io.arenadata.adbm.agent.configuration.properties.S3SslCertificateProperties;
import io.arenadata.adbm.agent.exception.StorageVerificationException;
import io.arenadata.adbm.agent.s3.client.S3Client;
import io.arenadata.adbm.agent.service.config.PgBackRestConfigurationService;
import io.arenadata.adbm.common.model.response.VerifyStoragesAccessResponse;
import io.arenadata.adbm.common.model.response.VerifyStoragesAccessResult;
import io.arenadata.adbm.common.utils.FutureExecutor;
import io.vertx.core.CompositeFuture;
import io.vertx.core.Future;
import io.vertx.core.json.JsonObject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.ToString;
import lombok.extern.slf4j.Slf4j;
import lombok.val;
import org.springframework.stereotype.Component;

@Slf4j
@Component("verifyStorageService")
public class VerifyStorageAccessWriteServiceImpl extends AbstractVerifyStorageAccessService {
    private static final String TEST_FILE_NAME = "verification-storage-write-test-";
    /**
     * Exact output the POSIX script prints when every step worked; any other output, including
     * empty output, counts as failure.
     */
    private static final String SUCCESS_RESULT = "0";
    private final BashCommandExecutor bashCommandExecutor;
    private final FutureExecutor futureExecutor;
    private final S3Client s3Client;
    private final String posixCommandTemplate;

    public VerifyStorageAccessWriteServiceImpl(S3SslCertificateProperties s3SslCertificateProperties,
                                               PgBackRestConfigurationService pgBackRestConfigurationService,
                                               BashCommandExecutor bashCommandExecutor,
                                               FutureExecutor futureExecutor,
                                               S3Client s3Client,
                                               FsAvailabilityProperties fsAvailabilityProperties) {
        super(s3SslCertificateProperties, pgBackRestConfigurationService);
        this.bashCommandExecutor = bashCommandExecutor;
        this.futureExecutor = futureExecutor;
        this.s3Client = s3Client;
        // A missing properties bean counts as true, so the directory is created unless
        // configuration turns that off.
        boolean isCreateDirectoryDuringStorageVerification = Optional.ofNullable(fsAvailabilityProperties)
                .map(FsAvailabilityProperties::isCreateDirectoryDuringStorageVerification).orElse(true);
        // MessageFormat turns each doubled quote into one literal quote, giving timeout 60 bash -c
        // '<script>' bash {0} {1}, where the script sees the path as $1 and the file name as $2.
        // The && chain stops at the first failing step and prints 1, otherwise 0. The -- markers
        // keep names starting with a dash from being read as options. If timeout ends the script
        // after 60 seconds, nothing is printed.
        this.posixCommandTemplate = "timeout 60 bash -c ''" +
                (isCreateDirectoryDuringStorageVerification ? "mkdir -p -- \"$1\" && " : "") +
                "cd -- \"$1\" && touch -- \"$2\" && rm -- \"$2\" && echo 0 || echo 1'' bash {0} {1}";
    }

    /**
     * Wraps the value in single quotes and rewrites each embedded quote as '\'' so the shell sees
     * one literal word, e.g. O'Brien becomes 'O'\''Brien'; a null value becomes the word null.
     */
    private static String shellQuote(String value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    /**
     * Verifies write access:
     * 1) POSIX & CIFS storages by creating and removing a test file in the storage path
     * 2) S3 storages via the S3 client
     */
    @Override
    public Future<AdbmGrpcResponse> execute(VerifyStorageRequest request) {
        return Future.<List<VerifyStoragesAccessResult>>future(promise -> {
            // Create unique storages for verification
            val uniqStorages = request.getStorageList().stream()
                    .collect(Collectors.groupingBy(this::getStorageKey));
            val storageKeys = new ArrayList<>(uniqStorages.keySet());

            // Make request for each uniq storage; the key index is used as a temporary storage id
            List<Future<VerifyStoragesAccessResult>> responses = new ArrayList<>();
            for (int i = 0; i < storageKeys.size(); i++) {
                val storageKey = storageKeys.get(i);
                val storage = uniqStorages.get(storageKey).stream().findFirst().orElseThrow(IllegalStateException::new);
                val configParams = collectToMap(storage.getStorageConfigList());
                responses.add(verifyStorage(i, storage.getStorageType(), configParams));
            }

            // Fill response to all storageId's
            CompositeFuture.join(Collections.unmodifiableList(responses))
                    .onComplete(event -> promise.complete(
                            responses.stream().flatMap(response -> {
                                // Copy the result to every storage sharing the key
                                if (response.succeeded()) {
                                    val result = response.result();
                                    // The id inside a result is the loop index, e.g. 1 maps to
                                    // storageKeys.get(1) and from there to every original storage
                                    // id in that group.
                                    val storageKey = storageKeys.get(result.getStorageId());
                                    return uniqStorages.get(storageKey).stream().map(storage ->
                                            new VerifyStoragesAccessResult(storage.getStorageId(), result.isSuccess(), result.getMessage()));
                                } else {
                                    // Report the failure for every storage sharing the key
                                    final Throwable cause = response.cause();
                                    // A failed future has no result to read, so its key comes from
                                    // its position in responses, which equals the loop index it
                                    // was created with.
                                    val storageKey = storageKeys.get(responses.indexOf(response));
                                    return uniqStorages.get(storageKey).stream().map(storage ->
                                            new VerifyStoragesAccessResult(storage.getStorageId(), false, cause.getMessage()));
                                }
                            }).collect(Collectors.toList())));
        }).map(results -> AdbmGrpcResponse.newBuilder()
                .setHeaders(request.getHeaders())
                .setSuccess(true)
                .setJsonBody(JsonObject.mapFrom(new VerifyStoragesAccessResponse(results)).encode())
                .build());
    }

    /**
     * Completes with a success result, or fails with StorageVerificationException carrying
     * storageId so the caller can map the failure back to its key.
     */
    public Future<VerifyStoragesAccessResult> verifyStorage(int storageId, BackupStorageType storageType, Map<String, String> configParams) {
        return Future.future(promise -> {
            // A fresh name per call keeps concurrent checks of one location from touching the same
            // file.
            val fileName = generateTestFileName();
            switch (storageType) {
                case S3:
                    // The string S3Client returns becomes the message of the success result.
                    futureExecutor.<String>tryExecuteBlocking(() -> {
                        val s3Config = buildS3Config(configParams);
                        val bucket = extractParam(configParams, "bucket");
                        val path = extractParam(configParams, "path");

                        return s3Client.verifyStorage(s3Config, bucket, path, fileName);
                    }).onSuccess(command -> promise.complete(new VerifyStoragesAccessResult(storageId, true, command)))
                            .onFailure(error -> {
                                val message = "S3 storage verification failed: " + error.getMessage();
                                log.error(message, error);
                                promise.fail(new StorageVerificationException(message, storageId));
                            });
                    break;
                case POSIX:
                case CIFS:
                    val path = extractParam(configParams, "path");
                    String command = MessageFormat.format(posixCommandTemplate, shellQuote(path), shellQuote(fileName));
                    bashCommandExecutor.execute(command)
                            .map(result -> {
                                if (SUCCESS_RESULT.equals(result)) {
                                    return new VerifyStoragesAccessResult(storageId, true, command);
                                }
                                log.error("Verify storage got an unexpected result, command: {} result: {}", command, result);
                                // Throwing inside map fails the mapped future, which onComplete
                                // hands on to the promise; the exception names type and path,
                                // while the raw script output goes only to the log.
                                throw new StorageVerificationException(String.format("%s storage verification failed path: %s", storageType.name(), path), storageId);
                            }).onComplete(promise);
                    break;
                default:
                    final String message = "Not supported storage type:" + storageType;
                    log.error(message);
                    promise.fail(new StorageVerificationException(message, storageId));
            }
        });
    }

    public String generateTestFileName() {
        return TEST_FILE_NAME + UUID.randomUUID();
    }

    @Override
    public VerifyStorageRequest.AccessType getAccessType() {
        return VerifyStorageRequest.AccessType.WRITE;
    }

    /**
     * S3 storages share a key when type, path, endpoint and bucket match, and POSIX and CIFS
     * storages when type and path match, so one path listed under both types is still checked
     * twice. Storages that differ only in other config entries are checked once, using the first
     * entry's settings.
     */
    private StorageKey getStorageKey(BackupRepositoryStorage storage) {
        val storageType = storage.getStorageType();
        val configParams = collectToMap(storage.getStorageConfigList());
        val path = extractParam(configParams, "path");
        switch (storageType) {
            case S3:
                val endpoint = extractParam(configParams, "endpoint");
                val bucket = extractParam(configParams, "bucket");
                return new StorageKey(storageType.name(), path, endpoint, bucket);
            case POSIX:
            case CIFS:
                return new StorageKey(storageType.name(), path);
            default:
                final String message = "Not supported storage type:" + storageType;
                log.error(message);
                throw new StorageVerificationException(message, storage.getStorageId());
        }
    }

    /**
     * Key over a variable-length list of strings; the array is copied so that changing the
     * caller's array cannot alter a key already stored in the map.
     */
    @ToString
    private static class StorageKey {
        private final String[] data;

        public StorageKey(String... data) {
            this.data = Arrays.copyOf(data, data.length);
        }

        /**
         * Compares contents, since an array's own equals is identity; hashCode uses the same
         * contents, so equal keys land in the same HashMap group.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o != null && getClass() == o.getClass()) {
                StorageKey that = (StorageKey) o;
                return Arrays.equals(data, that.data);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(data);
        }
    }
}
