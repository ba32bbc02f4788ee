/*
 * Maps pgBackRest configuration files onto a directory tree under the parent of the configured
 * file path, and writes them through PgBackRestConfigFileGenerator. Backup files live in
 * per-timeline, per-backup-config directories, and stream files in per-stream directories. Every
 * path getter creates its directory on demand, so a path is usable as soon as it is returned. The
 * link methods point a fixed name at the root to one of those files, and
 * getConfigFilePath(PgBackRestRequest) rebuilds the same paths from a request's config so callers
 * find the file that was written.
 */
package io.arenadata.adbm.agent.service.config.impl;

import ADBM.agent.ApplyBackupConfigRequest;

import io.arenadata.adbm.agent.configuration.properties.PgBackRestProperties;
import io.arenadata.adbm.agent.configuration.properties.S3SslCertificateProperties;
import io.arenadata.adbm.agent.factory.PgBackRestConfigFileGenerator;
import io.arenadata.adbm.agent.factory.dto.PgBackRestConfigParameter;
import io.arenadata.adbm.agent.pgbackrest.dto.config.PgBackRestBackupConfig;
import io.arenadata.adbm.agent.pgbackrest.dto.config.PgBackRestStreamConfig;
import io.arenadata.adbm.agent.pgbackrest.dto.request.PgBackRestRequest;
import io.arenadata.adbm.agent.service.config.PgBackRestConfigurationService;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FilenameUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class PgBackRestConfigurationServiceImpl implements PgBackRestConfigurationService {
    /**
     * Directory layout under the config root is pgbackrest_conf/<timelineId>/<backupConfigId>/ for
     * backup files and stream_conf/<streamId>/ for stream files. The stream link at the root is
     * named pgbackrest_stream.conf.
     */
    private static final String PGBACKREST_CONF_DIR_NAME = "pgbackrest_conf";
    private static final String STREAM_CONF_DIR_NAME = "stream_conf";
    private static final String STREAM_CONF_FILE_NAME = "pgbackrest_stream.conf";
    /**
     * TEMP_PREFIX is inserted between base name and extension, so pgbackrest.conf becomes
     * pgbackrest_temp.conf. DRAFT_POSTFIX is appended after the whole name.
     */
    private static final String TEMP_PREFIX = "_temp.";
    private static final String DRAFT_POSTFIX = ".draft";

    private final PgBackRestConfigFileGenerator pgBackRestConfigFileGenerator;
    private final S3SslCertificateProperties s3SslCertificateProperties;
    private final String configRootPath;
    private final String configFileName;
    private final String tempConfigFileName;

    /**
     * Makes sure the directory exists, then splits the configured file path into root directory
     * and file name. For /etc/pgbackrest/pgbackrest.conf the root is /etc/pgbackrest and the temp
     * name is pgbackrest_temp.conf. The configured path must have a parent, because getParent() is
     * dereferenced.
     */
    public PgBackRestConfigurationServiceImpl(final PgBackRestConfigFileGenerator pgBackRestConfigFileGenerator,
                                              final PgBackRestProperties pgBackRestProperties,
                                              final S3SslCertificateProperties s3SslCertificateProperties) throws IOException {
        this.pgBackRestConfigFileGenerator = pgBackRestConfigFileGenerator;
        this.s3SslCertificateProperties = s3SslCertificateProperties;

        createRootPathIfNotExist(pgBackRestProperties.getConfigFile());
        Path path = Paths.get(pgBackRestProperties.getConfigFile());
        this.configRootPath = path.getParent().toString();
        this.configFileName = path.getFileName().toString();
        this.tempConfigFileName = FilenameUtils.getBaseName(configFileName) + TEMP_PREFIX + FilenameUtils.getExtension(configFileName);
    }

    private void createRootPathIfNotExist(final String configFile) throws IOException {
        Path path = Paths.get(configFile);
        if (!Files.exists(path.getParent())) {
            Files.createDirectories(path.getParent());
            log.debug("Pgbackrest directory path [{}] has been created", path.getParent());
        }
    }

    @Override
    public Path getConfigFilePath(int timelineId, int backupConfigId, boolean isTemp) {
        return getConfigFilePath(timelineId, backupConfigId, isTemp, false);
    }

    /**
     * Temp picks the alternate name, and draft appends .draft to either name. With
     * pgbackrest.conf, timeline 3, config 7, temp and draft, this gives
     * <root>/pgbackrest_conf/3/7/pgbackrest_temp.conf.draft. Resolving the directory creates it,
     * so asking for a path also touches the filesystem.
     */
    @Override
    public Path getConfigFilePath(int timelineId, int backupConfigId, boolean isTemp, boolean isDraft) {
        String filename = isTemp ? tempConfigFileName : configFileName;
        filename = isDraft ? filename + DRAFT_POSTFIX : filename;
        return getConfigFileDir(timelineId, backupConfigId).resolve(filename);
    }

    @Override
    public Path getConfigFileDir(int timelineId, int backupConfigId) {
        return getPgBackRestConfigDir(timelineId, backupConfigId);
    }

    @NonNull
    private Path getPgBackRestConfigDir(int timelineId, int backupConfigId) {
        Path confRootPath = Paths.get(this.configRootPath);
        Path resultPath = confRootPath.resolve(PGBACKREST_CONF_DIR_NAME)
                .resolve(String.valueOf(timelineId))
                .resolve(String.valueOf(backupConfigId));
        return getOrCreatePath(resultPath);
    }

    @Override
    public Path getStreamConfigFilePath(int streamId) {
        return getStreamConfigFileDir(streamId).resolve(configFileName);
    }

    @Override
    public Path getStreamConfigFileDir(int streamId) {
        try {
            return getStreamPgBackRestConfigDir(streamId);
        } catch (Throwable ex) {
            throw ex;
        }
    }

    @NonNull
    private Path getStreamPgBackRestConfigDir(int streamId) {
        Path confRootPath = Paths.get(this.configRootPath);
        Path resultPath = confRootPath.resolve(STREAM_CONF_DIR_NAME)
                .resolve(String.valueOf(streamId));
        return getOrCreatePath(resultPath);
    }

    @NonNull
    private Path getOrCreatePath(Path path) {
        try {
            if (!Files.exists(path)) {
                Files.createDirectories(path);
                log.debug("Pgbackrest directory path [{}] has been created", path);
            }
            return path;
        } catch (IOException e) {
            log.error("Failed to create directory path [{}] ", path);
            throw new RuntimeException(e);
        }
    }

    @Override
    public String createBackupConfigFile(ApplyBackupConfigRequest request) {
        return createBackupConfigFile(request, false);
    }

    @Override
    public String createBackupConfigFile(ApplyBackupConfigRequest request, boolean isTemp) {
        return createBackupConfigFile(request, isTemp, false);
    }

    @Override
    public String createBackupConfigFile(ApplyBackupConfigRequest request, boolean isTemp, boolean isDraft) {
        int timelineId = request.getHeaders().getTimelineId();
        Path configFilePath = getConfigFilePath(timelineId,
                request.getBackupConfigParam().getBackupConfigId(),
                isTemp,
                isDraft);

        pgBackRestConfigFileGenerator.create(new PgBackRestConfigParameter(request,
                configFilePath.toString(),
                s3SslCertificateProperties.getDirectoryPath(),
                isTemp));
        return configFilePath.toString();
    }

    @Override
    public String createLinkToConfig(int timelineId, int backupConfigId) {
        Path link = Paths.get(this.configRootPath).resolve(this.configFileName);
        try {
            // NOFOLLOW_LINKS makes an existing link count even when its target is gone, so a
            // dangling link is still deleted before createSymbolicLink. That call fails if the
            // path already exists.
            if (Files.exists(link, LinkOption.NOFOLLOW_LINKS)) {
                Files.delete(link);
            }
            Files.createSymbolicLink(link, getConfigFilePath(timelineId, backupConfigId, false));
        } catch (IOException e) {
            // The link path is returned only when the link exists.
            log.warn("Failed to create link file [{}] by timelineId: {}", link, timelineId);
            throw new UncheckedIOException(e);
        }
        return link.toString();
    }

    @Override
    public String createStreamConfigFile(ApplyBackupConfigRequest request, int streamId) {
        Path configFilePath = getStreamConfigFilePath(streamId);
        pgBackRestConfigFileGenerator.create(new PgBackRestConfigParameter(request,
                configFilePath.toString(),
                getStreamConfigFileDir(streamId).toString(),
                false));
        return configFilePath.toString();
    }

    @Override
    public String createLinkToStreamConfig(int streamId) {
        // The stream link uses the fixed name pgbackrest_stream.conf at the root, so it coexists
        // with the backup link. Each call repoints it to the given stream.
        Path link = Paths.get(this.configRootPath).resolve(STREAM_CONF_FILE_NAME);
        try {
            if (Files.exists(link, LinkOption.NOFOLLOW_LINKS)) {
                Files.delete(link);
            }
            Files.createSymbolicLink(link, getStreamConfigFilePath(streamId));
        } catch (IOException e) {
            log.warn("Failed to create link file [{}] by streamId: {}", link, streamId);
            throw new UncheckedIOException(e);
        }
        return link.toString();
    }

    @Override
    public String getConfigFilePath(PgBackRestRequest request) {
        String configFilePath;
        switch (request.getConfig().getType()) {
            case BACKUP:
                PgBackRestBackupConfig pgBackRestBackupConfig = (PgBackRestBackupConfig) request.getConfig();
                configFilePath = getConfigFilePath(
                        pgBackRestBackupConfig.getTimelineId(),
                        pgBackRestBackupConfig.getBackupConfigId(),
                        pgBackRestBackupConfig.isTemp(),
                        pgBackRestBackupConfig.isDraft()).toString();
                break;
            case STREAM:
                PgBackRestStreamConfig pgBackRestStreamConfig = (PgBackRestStreamConfig) request.getConfig();
                configFilePath = getStreamConfigFilePath(pgBackRestStreamConfig.getStreamId()).toString();
                break;
            default:
                throw new UnsupportedOperationException(
                        String.format("PgBackRest config type %s is not implemented yet",
                                request.getConfig().getType()));
        }
        return configFilePath;
    }
}
