/*
 * Supplies the lists of files to back up on the master, primary segments and mirror segments.
 * Through FutureExecutor.tryExecuteBlocking it checks whether the configured list file exists. If
 * it does, the file is read as YAML into DrBackupFilesProperties; otherwise the defaults from
 * DrProperties are used. Either source is copied into a protobuf response and sent as the
 * event-bus reply. Any failure fails the message with status 500 and the root-cause message.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.GetConfigFilesForBackupResponse;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.protobuf.Empty;

import io.arenadata.adbm.agent.configuration.properties.DrBackupFilesProperties;
import io.arenadata.adbm.agent.configuration.properties.DrProperties;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.handlers.ServiceHandler;
import io.arenadata.adbm.common.utils.FutureExecutor;
import io.vertx.core.Future;
import io.vertx.core.eventbus.Message;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.http.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class GetConfigFilesForBackupHandler implements ServiceHandler<Empty> {

    private static final Logger log = LoggerFactory.getLogger(GetConfigFilesForBackupHandler.class);

    private final DrProperties disasterRecoveryProperties;
    private final FutureExecutor futureExecutor;
    /**
     * The qualifier selects the YAML-reading ObjectMapper bean, which matches the format of the
     * list file.
     */
    private final ObjectMapper yamlMapper;

    public GetConfigFilesForBackupHandler(DrProperties disasterRecoveryProperties,
                                          FutureExecutor futureExecutor,
                                          @Qualifier("yamlMapper") ObjectMapper yamlMapper) {
        this.disasterRecoveryProperties = disasterRecoveryProperties;
        this.futureExecutor = futureExecutor;
        this.yamlMapper = yamlMapper;
    }

    @Override
    public void handle(Message<Empty> emptyRequest) {
        getConfigFilesForBackup()
                .onSuccess(res -> {
                    log.debug("Got config files for backup: {}", res);
                    emptyRequest.reply(res);
                })
                .onFailure(error -> {
                    log.error(error.getMessage(), error);
                    emptyRequest.fail(HttpStatus.SC_INTERNAL_SERVER_ERROR, ExceptionUtils.getRootCauseMessage(error));
                });
    }

    private Future<GetConfigFilesForBackupResponse> getConfigFilesForBackup() {
        // File access runs inside tryExecuteBlocking, and an exception thrown there reaches the
        // onFailure handler in handle.
        return futureExecutor.tryExecuteBlocking(() -> {

            Path configFilesListPath = Paths.get(disasterRecoveryProperties.getBackupFilesListFile());
            // Only existence is checked. A file that exists but cannot be read or parsed fails the
            // request instead of falling back to the defaults.
            if (Files.exists(configFilesListPath)) {
                return createResponse(getDrBackupFilesProperties(configFilesListPath));
            }
            return createResponse(disasterRecoveryProperties.getDefaultFilesForBackup());
        });
    }

    /**
     * try-with-resources closes the stream on every path. Any error is logged with the path and
     * rethrown wrapped, so getRootCauseMessage in handle still reports the original cause.
     */
    private DrBackupFilesProperties getDrBackupFilesProperties(Path configFilesListPath) {
        try (InputStream inputStream = Files.newInputStream(configFilesListPath)) {
            return yamlMapper.readValue(inputStream, DrBackupFilesProperties.class);
        } catch (Exception e) {
            log.error("Failed to read file: " + configFilesListPath, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Copies the three lists into the response's repeated fields; the file source and the default
     * source go through the same mapping.
     */
    private GetConfigFilesForBackupResponse createResponse(DrBackupFilesProperties drBackupFilesProperties) {
        return GetConfigFilesForBackupResponse.newBuilder()
                .addAllOnMaster(drBackupFilesProperties.getOnMaster())
                .addAllOnPrimarySegments(drBackupFilesProperties.getOnPrimarySegments())
                .addAllOnMirrorSegments(drBackupFilesProperties.getOnMirrorSegments())
                .build();
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.GET_CONFIG_FILES_FOR_BACKUP;
    }

    @Override
    public Logger getLogger() {
        return log;
    }
}
