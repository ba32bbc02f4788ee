/*
 * Identifies a backup config file by timeline id, backup config id and repository hash, and always
 * has type BACKUP. Equality and hashing cover the parent's type and every field here.
 */
package io.arenadata.adbm.agent.pgbackrest.dto.config;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * The config file of a backup config on a timeline; isTemp selects the temp file.
 */
@Getter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class PgBackRestBackupConfig extends PgBackRestConfig {
    private final int timelineId;
    private final int backupConfigId;
    private final String repoHash;
    private final boolean isTemp;
    /**
     * Always false, because the only constructor sets it and takes no parameter for it.
     */
    private final boolean isDraft;

    public PgBackRestBackupConfig(int timelineId, int backupConfigId, String repoHash, boolean isTemp) {
        super(Type.BACKUP);
        this.timelineId = timelineId;
        this.backupConfigId = backupConfigId;
        this.repoHash = repoHash;
        this.isTemp = isTemp;
        this.isDraft = false;
    }
}
