/*
 * Binds "dr": an optional YAML file of backup files, and the default lists, which start empty,
 * used without it.
 */
package io.arenadata.adbm.agent.configuration.properties;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Data
@Component
@ConfigurationProperties("dr")
public class DrProperties {
    /**
     * YAML file that, when present, replaces defaultFilesForBackup.
     */
    private String backupFilesListFile;
    private DrBackupFilesProperties defaultFilesForBackup = new DrBackupFilesProperties();
}
