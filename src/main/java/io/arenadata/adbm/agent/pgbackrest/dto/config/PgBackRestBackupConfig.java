package io.arenadata.adbm.agent.pgbackrest.dto.config;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * The config file of a backup config on a timeline; isTemp selects the temp file, isDraft its draft.
 */
@Getter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class PgBackRestBackupConfig extends PgBackRestConfig {
    private final int timelineId;
    private final int backupConfigId;
    private final String repoHash;
    private final boolean isTemp;
    private final boolean isDraft;

    public PgBackRestBackupConfig(int timelineId, int backupConfigId, String repoHash, boolean isTemp) {
        this(timelineId, backupConfigId, repoHash, isTemp, false);
    }

    public PgBackRestBackupConfig(int timelineId, int backupConfigId, String repoHash, boolean isTemp, boolean isDraft) {
        super(Type.BACKUP);
        this.timelineId = timelineId;
        this.backupConfigId = backupConfigId;
        this.repoHash = repoHash;
        this.isTemp = isTemp;
        this.isDraft = isDraft;
    }
}
