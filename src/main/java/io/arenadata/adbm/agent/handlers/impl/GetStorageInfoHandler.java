/*
 * Builds a storage report for a backup repository: availability, used and total size, and the
 * space taken by archive and backup data. The request's storage config parameters become a
 * name-to-value map. S3 repositories are measured by asking the S3 client for directory sizes in
 * the bucket. Other repositories are measured with shell commands on the "path" parameter: a
 * findmnt mount check, a size command, and a find/du scan. Each measuring step catches and logs
 * its own errors, so a failed step leaves its fields unset and the reply is still sent. A property
 * can switch measuring off and return fixed values instead.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.BackupRepositoryStorageConfigParam;
import ADBM.agent.BackupStorageType;
import ADBM.agent.GetStorageInfoRequest;
import ADBM.agent.GetStorageInfoResponse;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.arenadata.adbm.agent.configuration.properties.FsAvailabilityProperties;
import io.arenadata.adbm.agent.configuration.properties.PosixStorageProperties;
import io.arenadata.adbm.agent.configuration.properties.S3SslCertificateProperties;
import io.arenadata.adbm.agent.dto.FsCheckResult;
import io.arenadata.adbm.agent.dto.FsSizeResult;
import io.arenadata.adbm.agent.dto.FsStorageSizeResult;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.handlers.ServiceHandler;
import io.arenadata.adbm.agent.pgbackrest.model.AgentCommands;
import io.arenadata.adbm.agent.s3.client.S3Client;
import io.arenadata.adbm.agent.s3.client.S3Config;
import io.arenadata.adbm.agent.service.operation.impl.BashCommandExecutor;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.Json;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class GetStorageInfoHandler implements ServiceHandler<GetStorageInfoRequest> {
    private static final Logger log = LoggerFactory.getLogger(GetStorageInfoHandler.class);

    protected static final String ARCHIVE = "archive";
    protected static final String BACKUP = "backup";
    /**
     * Decimal gigabyte, 10^9 bytes, which still fits in an int.
     */
    protected static final int ONE_GB = 1000 * 1000 * 1000;

    private final BashCommandExecutor bashCommandExecutor;
    private final ObjectMapper jsonMapper;
    private final S3Client s3Client;
    private final S3SslCertificateProperties s3SslCertificateProperties;
    private final FsAvailabilityProperties fsAvailabilityProperties;
    private final PosixStorageProperties posixStorageProperties;

    @Override
    public void handle(Message<GetStorageInfoRequest> request) {
        GetStorageInfoRequest storageRequest = request.body();
        // Collectors.toMap throws IllegalStateException on a repeated parameter name. This happens
        // outside any try, so handle throws and this method sends no reply.
        Map<String, String> paramMap = storageRequest.getStorageConfigList().stream()
                .collect(Collectors.toMap(BackupRepositoryStorageConfigParam::getName, BackupRepositoryStorageConfigParam::getValue));
        GetStorageInfoResponse.Builder responseBuilder = GetStorageInfoResponse.newBuilder();
        // When disabled, no storage is touched. The reply is fixed: available, zero usage, and a
        // total of ONE_GB.
        if (!fsAvailabilityProperties.isStorageInfoEnabled()) {
            responseBuilder
                    .setAvailable(true)
                    .setBackup(0L)
                    .setArchive(0L)
                    .setUsedSize(0L)
                    .setTotalSize(ONE_GB);
            request.reply(responseBuilder.build());
            return;
        }
        // On the S3 branch getS3Sizes sets availability itself. On the other branch the mount
        // check runs first, then the two size scans.
        if (storageRequest.getStorageType() == BackupStorageType.S3) {
            getS3Sizes(paramMap, responseBuilder);
        } else {
            // Each of these three calls catches its own exceptions, so a failure in one does not
            // stop the later ones. Fields a failed call never set keep the builder's defaults.
            checkAvailability(paramMap, responseBuilder);
            getStorageSizes(paramMap, responseBuilder);
            getRepositorySizes(paramMap, responseBuilder);
        }
        request.reply(responseBuilder.build());
    }

    private void checkAvailability(Map<String, String> paramMap, GetStorageInfoResponse.Builder responseBuilder) {
        boolean fsAvailable = true;
        // With the check turned off, no command runs and the path is reported available.
        if (fsAvailabilityProperties.isCheckFsAvailability()) {
            try {
                // findmnt prints the type, source and mount target of the filesystem holding the
                // path, and awk turns those three columns into one JSON object. Each %% survives
                // formatted as a single % for awk's printf, while %s takes the quoted path.
                String result = bashCommandExecutor.run(
                        "findmnt --target %s --noheadings --output FSTYPE,SOURCE,TARGET | awk '{ printf(\"{\\\"type\\\": \\\"%%s\\\", \\\"source\\\": \\\"%%s\\\", \\\"target\\\": \\\"%%s\\\"}\", $1, $2, $3)}'"
                                .formatted(shellQuote(paramMap.get("path"))));
                // Blank output, meaning findmnt reported no filesystem for the path, counts as
                // unavailable.
                if (!StringUtils.isBlank(result)) {
                    FsCheckResult fsResult = Json.decodeValue(result, FsCheckResult.class);
                    // Only filesystem types in the configured network list pass. For example, a
                    // path that resolves to a local disk whose type is not listed is reported
                    // unavailable, with a warning.
                    if (!fsAvailabilityProperties.getNetworkFsTypes().contains(fsResult.getType())) {
                        fsAvailable = false;
                        log.warn("Network mountpoint {} unavailable, instead found fs with type {}, source {} and target {}",
                                paramMap.get("path"), fsResult.getType(), fsResult.getSource(), fsResult.getTarget());
                    }
                } else {
                    fsAvailable = false;
                }
            } catch (Exception e) {
                String message = "Couldn't check fs availability for path %s: %s".formatted(paramMap.get("path"), e.getMessage());
                log.error(message, e);
                // A failing command or undecodable JSON also marks the path unavailable.
                fsAvailable = false;
            }
        }
        responseBuilder.setAvailable(fsAvailable);
    }

    private void getStorageSizes(Map<String, String> paramMap, GetStorageInfoResponse.Builder responseBuilder) {
        try {
            String result = bashCommandExecutor
                    .run(AgentCommands.POSIX_GET_STORAGE_SIZES.formatted(posixStorageProperties.getGetInfoTimeout(), shellQuote(paramMap.get("path"))));
            FsStorageSizeResult fsSizeResult = Json.decodeValue(result, FsStorageSizeResult.class);
            responseBuilder.setUsedSize(fsSizeResult.getUsed());
            responseBuilder.setTotalSize(fsSizeResult.getSize());
        } catch (Exception e) {
            String message = "Couldn't obtain storage size for path %s: %s".formatted(paramMap.get("path"), e.getMessage());
            // On failure usedSize and totalSize stay unset, and availability is not touched.
            log.error(message, e);
        }
    }

    private void getRepositorySizes(Map<String, String> paramMap, GetStorageInfoResponse.Builder responseBuilder) {
        try {
            // find, bounded by timeout, lists the archive directories and the entries named backup
            // under the path. du -B1 -s prints each one's total in bytes, and awk wraps the "size
            // name" lines as a JSON array of {name,size} objects, putting a comma before every
            // record after the first.
            String result = bashCommandExecutor.run(("timeout %d find %s -type d -name %s -o -name %s | xargs du -B1 -s | awk '\n" +
                    "\tBEGIN {\n" +
                    "\t\tprint \"[\"\n" +
                    "\t}\n" +
                    "\tNR > 1 {\n" +
                    "\t    print \",\"\n" +
                    "    }\n" +
                    "\t{\n" +
                    "\t\tprintf  \"{\\\"name\\\":\\\"%%s\\\",\\\"size\\\":\\\"%%s\\\"}\", $2, $1\n" +
                    "\t}\n" +
                    "\tEND {\n" +
                    "\t\tprint \"\\n]\"\n" +
                    "\t}'\n")
                    .formatted(posixStorageProperties.getGetInfoTimeout(), shellQuote(paramMap.get("path")), ARCHIVE, BACKUP));
            List<FsSizeResult> repoSizes = jsonMapper.readValue(result, new TypeReference<>() {
            });
            // AtomicLong serves as a mutable holder, because the lambda below can only capture
            // effectively final locals.
            AtomicLong archiveSize = new AtomicLong();
            AtomicLong backupSize = new AtomicLong();
            repoSizes.forEach(sizeResult -> {
                // du prints full paths, so endsWith tests the last path component, and matches are
                // summed. For example, /r/a/archive at 100 bytes and /r/b/archive at 50 bytes give
                // an archive size of 150.
                if (sizeResult.getName().endsWith(ARCHIVE)) {
                    archiveSize.set(archiveSize.get() + sizeResult.getSize());
                }
                if (sizeResult.getName().endsWith(BACKUP)) {
                    backupSize.set(backupSize.get() + sizeResult.getSize());
                }
            });
            responseBuilder.setArchive(archiveSize.get())
                    .setBackup(backupSize.get());
        } catch (Exception e) {
            String message = "Couldn't detect repository sizes for path %s: %s".formatted(paramMap.get("path"), e.getMessage());
            log.error(message, e);
        }
    }

    private void getS3Sizes(Map<String, String> paramMap, GetStorageInfoResponse.Builder responseBuilder) {
        try {
            S3Config s3Config = buildS3Config(paramMap);
            // The client returns sizes keyed by directory for the bucket root "/". A missing
            // bucket, or any required S3 parameter, throws IllegalArgumentException, which is
            // caught below.
            Map<String, Long> directorySizes = s3Client.getDirectorySizes(s3Config, extractParam(paramMap, "bucket"), "/");
            // Used and total size are both set to this sum of every directory.
            long totalSize = directorySizes.values().stream()
                    .reduce(0L, Long::sum);
            AtomicLong archiveSize = new AtomicLong();
            AtomicLong backupSize = new AtomicLong();
            directorySizes.entrySet().stream()
                    .filter(entry -> entry.getKey().contains(ARCHIVE) || entry.getKey().contains(BACKUP))
                    .forEach(entry -> {
                        // The filter lets a key through when it merely contains a name, but a size
                        // counts only when the key holds that name followed by a slash, such as
                        // "s1/archive/x". A key holding both names adds to both totals.
                        if (entry.getKey().contains(ARCHIVE + "/")) {
                            archiveSize.set(archiveSize.get() + entry.getValue());
                        }
                        if (entry.getKey().contains(BACKUP + "/")) {
                            backupSize.set(backupSize.get() + entry.getValue());
                        }
                    });
            responseBuilder.setAvailable(true)
                    .setUsedSize(totalSize)
                    .setTotalSize(totalSize)
                    .setArchive(archiveSize.get())
                    .setBackup(backupSize.get());
        } catch (Exception e) {
            String message = "Couldn't detect repository sizes for s3 path %s: %s".formatted(paramMap.get("path"), e.getMessage());
            log.error(message, e);
            // On any failure the S3 repository is reported unavailable, and its sizes stay unset.
            responseBuilder.setAvailable(false);
        }
    }

    /**
     * endpoint, region, key, keySecret, uriType and isTlsVerificationRequired are required and
     * throw when absent. The other parameters use get and may be null. parseBoolean yields true
     * only for "true", ignoring case.
     */
    protected S3Config buildS3Config(Map<String, String> configParams) {
        return S3Config.builder()
                .endpoint(extractParam(configParams, "endpoint"))
                .region(extractParam(configParams, "region"))
                .key(extractParam(configParams, "key"))
                .keySecret(extractParam(configParams, "keySecret"))
                .uriType(extractParam(configParams, "uriType"))
                .caFile(configParams.get("caFile"))
                .caDirectory(getCaPath().toString())
                .isTlsVerificationRequiredParam(Boolean.parseBoolean(extractParam(configParams, "isTlsVerificationRequired")))
                .kmsKeyId(configParams.get("kmsKeyId"))
                .sseCustomerKey(configParams.get("sseCustomerKey"))
                .requestChecksumCalculation(configParams.get("calculateRequestCheckSum"))
                .checksumAlgorithm(configParams.get("checksumAlgorithm"))
                .build();
    }

    /**
     * Callers rely on this exception being caught by the measuring step that called it.
     */
    protected String extractParam(Map<String, String> params, String paramName) {
        String paramValue = params.get(paramName);
        if (paramValue == null) {
            throw new IllegalArgumentException("Config params list doesn't contain param: " + paramName);
        }
        return paramValue;
    }

    // Wraps the value in single quotes so the shell treats it as one literal argument
    private static String shellQuote(String value) {
        // Each embedded quote becomes '\'' (close the quote, add an escaped quote, reopen). For
        // example, a'b becomes 'a'\''b'. A null value becomes the literal text null.
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    private Path getCaPath() {
        // Used as the caDirectory for every S3 config, whatever the request's caFile is.
        return Paths.get(s3SslCertificateProperties.getDirectoryPath());
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.GET_STORAGE_INFO;
    }

    @Override
    public Logger getLogger() {
        return log;
    }

}
