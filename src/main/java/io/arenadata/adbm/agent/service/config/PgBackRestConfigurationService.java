/*
 * Declares how pgBackRest configuration files are located and written: backup configuration paths
 * keyed by timeline and backup configuration id, with temp and draft variants; stream
 * configuration paths keyed by stream id; file creation from an apply request; and symbolic links
 * that name an active file.
 */
package io.arenadata.adbm.agent.service.config;

import ADBM.agent.ApplyBackupConfigRequest;

import io.arenadata.adbm.agent.pgbackrest.dto.request.PgBackRestRequest;

import java.nio.file.Path;

public interface PgBackRestConfigurationService {

    Path getConfigFilePath(int timelineId, int backupConfigId, boolean isTemp);

    Path getConfigFilePath(int timelineId, int backupConfigId, boolean isTemp, boolean isDraft);

    Path getConfigFileDir(int timelineId, int backupConfigId);

    Path getStreamConfigFilePath(int streamId);

    Path getStreamConfigFileDir(int streamId);

    String createBackupConfigFile(ApplyBackupConfigRequest request);

    String createBackupConfigFile(ApplyBackupConfigRequest request, boolean isTemp);

    String createBackupConfigFile(ApplyBackupConfigRequest request, boolean isTemp, boolean isDraft);

    String createLinkToConfig(int timelineId, int backupConfigId);

    String createLinkToStreamConfig(int streamId);

    String createStreamConfigFile(ApplyBackupConfigRequest request, int streamId);

    String getConfigFilePath(PgBackRestRequest pgBackRestRequest);
}
