/*
 * Writes a pgBackRest configuration file from an ApplyBackupConfigRequest. create opens the target
 * path and ensures the log directory exists. It then calls the write helpers in a fixed order: a
 * [global] header, then the repository, timeout, compression, log, run, expire, fork and checksum
 * options, then one section per stanza. Only writeBackupStorageOption prints [global], so it must
 * run first for the later global options to fall under it, and the stanza sections must come last.
 * The installed pgBackRest version is fetched once and decides whether timeouts carry an ms suffix
 * and whether log-level-stderr is written.
 */
package io.arenadata.adbm.agent.factory.impl;

import ADBM.agent.ApplyBackupConfigRequest;
import ADBM.agent.BackupGeneralOption;
import ADBM.agent.BackupRepositoryStorage;
import ADBM.agent.BackupTimeoutOption;
import ADBM.agent.Stanza;

import io.arenadata.adbm.agent.configuration.properties.PgBackRestProperties;
import io.arenadata.adbm.agent.factory.PgBackRestConfigFileGenerator;
import io.arenadata.adbm.agent.factory.dto.PgBackRestConfigParameter;
import io.arenadata.adbm.agent.service.common.ComponentVersionService;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

import static java.lang.String.format;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Locale.ROOT;

@Component
@RequiredArgsConstructor
@Slf4j
public class PgBackRestConfigFileGeneratorImpl implements PgBackRestConfigFileGenerator {
    /**
     * Versions that compare at or above this one get timeouts in milliseconds with an ms suffix,
     * plus a log-level-stderr line; older versions get seconds.
     */
    private static final String PGBACKREST_VERSION_WHICH_TIME_SUFFIX_INTRODUCED = "2.54";
    private static final double MILLISECONDS_IN_SECOND = 1000.0;
    private static final String EXCLUDE_PATH_DELIMITER = ";";
    /**
     * Filled with the cluster id and repo hash, so cluster 7 and hash abc give /tmp/adbm/7/abc.
     */
    private static final String LOCK_PATH_TEMPLATE = "/tmp/adbm/%d/%s";
    private static final String DEFAULT_LOG_LEVEL_STDERR = "warn";
    private final ComponentVersionService componentVersionService;
    private final PgBackRestProperties pgBackRestProperties;

    @Override
    public void create(PgBackRestConfigParameter configParameter) {
        ApplyBackupConfigRequest request = configParameter.getRequest();
        String pgbackrestVersion = componentVersionService.getPgbackrestVersion();
        // FileWriter creates or truncates the file as soon as it opens; try-with-resources flushes
        // and closes it on both success and failure.
        try (PrintWriter writer = getPrintWriter(configParameter.getConfigPath())) {
            // Creates the directory with any missing parents before log-path is written. An
            // existing directory is not an error.
            Files.createDirectories(Paths.get(pgBackRestProperties.getLogPath()));
            writeBackupStorageOption(configParameter, writer);
            writeBackupRepositoryOption(request, writer, pgbackrestVersion);
            writeBackupTimeoutOption(request, writer, pgbackrestVersion);
            writeBackupCompressionOption(request, writer);
            writeBackupGeneralOption(request, writer, pgbackrestVersion);
            writeRunOption(request, writer);
            writeExpire(writer);
            writeFork(request, writer);
            writeCheckSum(writer);
            writeBackupStanza(request, configParameter.isTemp(), writer);
            log.debug("Pgbackrest configuration file has been created successfully");
        } catch (Exception e) {
            log.error("Failed to write data to the pgbackrest configuration file: " + e.getMessage(), e);
            throw new IllegalStateException(e);
        }
    }

    private PrintWriter getPrintWriter(String configFilePath) throws IOException {
        return new PrintWriter(new FileWriter(configFilePath, UTF_8));
    }

    private void writeBackupStorageOption(PgBackRestConfigParameter configParameter, PrintWriter writer) {
        ApplyBackupConfigRequest request = configParameter.getRequest();
        writer.println("[global]");

        BackupRepositoryStorage storage = request.getRepositoryOps().getStorage();
        // The enum name is lower-cased with the root locale, so a constant named S3 becomes s3
        // whatever the JVM default locale is.
        writer.println("repo1-type=" + storage.getStorageType().name().toLowerCase(ROOT));
        // Each known parameter name maps to its repo1 key. Unknown names are logged, mapped to
        // null and then filtered out, so they never reach the file.
        storage.getStorageConfigList().stream()
                .map(param -> {
                    String resultStr;
                    switch (param.getName()) {
                        case "path":
                            resultStr = "repo1-path=" + param.getValue();
                            break;
                        case "bucket":
                            resultStr = "repo1-s3-bucket=" + param.getValue();
                            break;
                        case "endpoint":
                            resultStr = "repo1-s3-endpoint=" + param.getValue();
                            break;
                        case "region":
                            resultStr = "repo1-s3-region=" + param.getValue();
                            break;
                        case "keyType":
                            resultStr = "repo1-s3-key-type=" + param.getValue().toLowerCase(ROOT);
                            break;
                        case "key":
                            resultStr = "repo1-s3-key=" + param.getValue();
                            break;
                        case "keySecret":
                            resultStr = "repo1-s3-key-secret=" + param.getValue();
                            break;
                        case "caFile":
                            // The request carries only the certificate file name, which is
                            // resolved against the agent's S3 certificate directory.
                            resultStr = "repo1-storage-ca-file=" +
                                    getS3CaCertificateAbsolutePath(configParameter.getS3CertPath(), param.getValue());
                            break;
                        case "caPath":
                            resultStr = "repo1-storage-ca-path=" + param.getValue();
                            break;
                        case "uriType":
                            resultStr = "repo1-s3-uri-style=" + param.getValue().toLowerCase(ROOT);
                            break;
                        case "uploadChunkSize":
                            resultStr = "repo1-storage-upload-chunk-size=" + param.getValue();
                            break;
                        case "isTlsVerificationRequired":
                            // Any value other than a case-insensitive "true", including null or
                            // empty, yields n.
                            resultStr = "repo1-storage-verify-tls=" + ((Boolean.parseBoolean(param.getValue())) ? 'y' : 'n');
                            break;
                        case "kmsKeyId":
                            resultStr = "repo1-s3-kms-key-id=" + param.getValue();
                            break;
                        case "sseCustomerKey":
                            resultStr = "repo1-s3-sse-customer-key=" + param.getValue();
                            break;
                        default:
                            log.warn("Attempt to use unknown parameter {} when generating pgbackrest configuration file", param.getName());
                            resultStr = null;
                    }
                    return resultStr;
                })
                .filter(Objects::nonNull)
                .forEach(writer::println);

        BackupGeneralOption generalOps = request.getGeneralOps();
        // With archive type full, WAL is kept for the same number of full backups as the
        // full-backup retention.
        writer.println("repo1-retention-full=" + generalOps.getFullNum());
        writer.println("repo1-retention-archive-type=full");
        writer.println("repo1-retention-archive=" + generalOps.getFullNum());
        writer.println("repo1-retention-diff=" + generalOps.getDiffNum());
        writer.println("repo1-bundle=y");
        // Unlike bundle-size below, the unit name loses its first character here: limit 2 with a
        // unit named XMB prints 2MB.
        writer.println("repo1-bundle-limit=" + generalOps.getBundleLimit() + generalOps.getBundleLimitUnit().name().substring(1));
        writer.println("repo1-bundle-size=" + generalOps.getBundleSize() + generalOps.getBundleSizeUnit().name());
        writer.println("repo1-block=" + (generalOps.getUseBlockIncrementalBackup() ? "y" : "n"));
        writer.println("lock-path=" + format(LOCK_PATH_TEMPLATE, request.getHeaders().getClusterId(), request.getBackupConfigParam().getRepoHash()));
        // delta=y is written only when checksums are requested; otherwise the key is left out.
        if (generalOps.getUseChecksums()) {
            writer.println("delta=y");
        }
        // A blank line separates each option group in the generated file.
        writer.println();
    }

    /**
     * Adds a slash only when the directory lacks a trailing one, so /certs or /certs/ with ca.pem
     * both give /certs/ca.pem.
     */
    public String getS3CaCertificateAbsolutePath(String directoryPath, String certFileName) {
        return directoryPath.endsWith("/") ? directoryPath + certFileName : directoryPath + "/" + certFileName;
    }

    private void writeBackupRepositoryOption(ApplyBackupConfigRequest request, PrintWriter writer, String pgbackrestVersion) {
        // archive-timeout is written only when it is set, and is otherwise absent.
        if (StringUtils.isNotEmpty(request.getRepositoryOps().getExcludePath())) {
            // The exclude block and its trailing blank line appear only when an exclude path is
            // given.
            writeExcludeOption(request.getRepositoryOps().getExcludePath(), writer);
            writer.println();
        }
        if (request.getRepositoryOps().getArchiveTimeout() > 0) {
            writer.println("archive-timeout=" +
                    convertTimeoutForPgbackrestConf(request.getRepositoryOps().getArchiveTimeout(), pgbackrestVersion));
        }
    }

    private void writeExcludeOption(String excludePath, PrintWriter writer) {
        // split drops trailing empty strings, so a;b; gives two exclude lines. An empty entry in
        // the middle, as in a;;b, still yields a bare exclude= line.
        Stream.of(excludePath.split(EXCLUDE_PATH_DELIMITER))
                .forEach(path -> writer.println("exclude=" + path));
    }

    private void writeBackupTimeoutOption(ApplyBackupConfigRequest request, PrintWriter writer, String pgbackrestVersion) {
        // Each option writes one line, so duplicate types write their key twice. A type that
        // matches no case writes a blank line instead of a key.
        for (BackupTimeoutOption timeoutOption : request.getTimeoutOpsList()) {
            switch (timeoutOption.getTimeoutType()) {
                case DB:
                    writer.println("db-timeout=" + convertTimeoutForPgbackrestConf(timeoutOption.getTimeoutMs(), pgbackrestVersion));
                    break;
                case PROTOCOL:
                    writer.println("protocol-timeout=" + convertTimeoutForPgbackrestConf(timeoutOption.getTimeoutMs(), pgbackrestVersion));
                    break;
                case IO:
                    writer.println("io-timeout=" + convertTimeoutForPgbackrestConf(timeoutOption.getTimeoutMs(), pgbackrestVersion));
                    break;
                default:
                    writer.println();
            }
        }
        writer.println();
    }

    /**
     * At 2.54 or later, 1500 becomes 1500ms. Earlier versions get seconds rounded half-up to one
     * decimal: 1500 gives 1.5, 1249 gives 1.2, and anything under 50 gives 0.0.
     */
    private String convertTimeoutForPgbackrestConf(long ms, String pgbackrestVersion) {
        if (componentVersionService.compareVersions(pgbackrestVersion, PGBACKREST_VERSION_WHICH_TIME_SUFFIX_INTRODUCED) >= 0) {
            return ms + "ms";
        } else {
            return BigDecimal.valueOf(ms / MILLISECONDS_IN_SECOND).setScale(1, RoundingMode.HALF_UP).toPlainString();
        }
    }

    private void writeBackupCompressionOption(ApplyBackupConfigRequest request, PrintWriter writer) {
        writer.println("compress-type=" + request.getCompressionOps().getCompressionType().name().toLowerCase(ROOT));
        writer.println("compress-level=" + request.getCompressionOps().getLevel());
        // The unit's enum name is appended without change, so 4 with a unit named MB gives 4MB.
        writer.println("buffer-size=" + request.getCompressionOps().getBufferSize() + request.getCompressionOps().getBufferSizeUnit().name());
        writer.println("process-max=" + request.getCompressionOps().getProcessMax());
        writer.println();
    }

    private void writeBackupGeneralOption(ApplyBackupConfigRequest request, PrintWriter writer, String pgbackrestVersion) {
        writer.println("log-level-console=" + request.getGeneralOps().getConsoleLogLevel().getLogLevel().name().toLowerCase(ROOT));
        writer.println("log-level-file=" + request.getGeneralOps().getFileLogLevel().getLogLevel().name().toLowerCase(ROOT));
        // Uses the same version threshold as the timeout suffix; the stderr level is fixed and
        // does not come from the request.
        if (componentVersionService.compareVersions(pgbackrestVersion, PGBACKREST_VERSION_WHICH_TIME_SUFFIX_INTRODUCED) >= 0) {
            writer.println("log-level-stderr=" + DEFAULT_LOG_LEVEL_STDERR);
        }
        // Points at the same directory that create made before writing.
        writer.println("log-path=" + pgBackRestProperties.getLogPath());
        writer.println();
    }

    private void writeRunOption(ApplyBackupConfigRequest request, PrintWriter writer) {
        writer.println("start-fast=" + request.getRunOps().getFastStart());
        writer.println();
    }

    private void writeBackupStanza(ApplyBackupConfigRequest request, boolean isTemp, PrintWriter writer) {
        // isTemp selects the temporary stanza list instead of the regular one. Each stanza gets
        // its own section with its pg1 path and port, and an empty list writes no sections.
        for (Stanza stanza : (isTemp ? request.getTempStanzaList() : request.getStanzaList())) {
            writer.println("[" + stanza.getName() + "]");
            writer.println("pg1-path=" + stanza.getDataPath());
            writer.println("pg1-port=" + stanza.getPort());
            writer.println();
        }
    }

    private void writeExpire(final PrintWriter writer) {
        // Every generated file turns off automatic expiry after a backup.
        writer.println("expire-auto=n");
        writer.println();
    }

    private void writeFork(ApplyBackupConfigRequest request, final PrintWriter writer) {
        // hasFork tells an unset fork apart from a set one, so the key and its blank line appear
        // only when the request sets a fork.
        if (request.getBackupConfigParam().hasFork()) {
            writer.println("fork=" + request.getBackupConfigParam().getFork());
            writer.println();
        }
    }

    private void writeCheckSum(final PrintWriter writer) {
        // Page checksums are always off here; the request's useChecksums flag affects only delta.
        writer.println("checksum-page=n");
        writer.println();
    }

}
