/*
 * Immutable set of parameters for one restore run, layered on the operation id, operation name,
 * config and stanza held by PgBackRestRequest. The longer constructor stores every value as given.
 * The shorter constructor delegates to it and fixes the archive mode to PRESERVE.
 * StartRestoreExecutor reads these values in validate and createCommand to decide which arguments
 * the restore command gets. Lombok generates equals, hashCode and toString over these fields
 * together with the superclass state.
 */
package io.arenadata.adbm.agent.pgbackrest.dto.request;

import io.arenadata.adbm.agent.pgbackrest.dto.StanzaParam;
import io.arenadata.adbm.agent.pgbackrest.dto.config.PgBackRestConfig;
import io.arenadata.adbm.common.model.restore.PgbackrestArchiveMode;

import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.ToString;

@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class StartRestoreRequest extends PgBackRestRequest {
    /**
     * Backup set to restore; StartRestoreExecutor rejects a null or empty value and always passes
     * it as the "set" argument.
     */
    private final String set;
    /**
     * Named restore target; createCommand calls isEmpty on it, so it must be non-null by then, and
     * an empty value selects an "immediate" restore instead of a named one.
     */
    private final String target;
    /**
     * Timeline number; it is sent only when it is above zero and a target is present, so 0 or a
     * negative value means no numeric timeline.
     */
    private final int postgresTimeLineId;
    /**
     * Required non-null by the executor's validate and passed as "db-include"; the constructor
     * keeps the caller's Set reference, not a copy.
     */
    private final Set<String> databases;
    private final Set<String> excludedDatabases;
    /**
     * Sent as "delta" with "y" or "n", so false still produces an explicit "n".
     */
    private final boolean isDelta;
    /**
     * Sent as "force" with "y" or "n" in the same way as delta.
     */
    private final boolean isForce;
    private final int processCount;
    /**
     * Together with the parallel-mirror flag this selects a shutdown rather than a promote
     * recovery action, and when false it enables the synchronous standby option on GP7.
     */
    private final boolean isMirror;
    private final boolean isParallelMirrorRestore;
    /**
     * When true this alone forces recovery_target_action=shutdown, whatever the mirror flags are.
     */
    private final boolean isStreamingRestorePoints;
    private final String tableFilter;
    private final String tablespaceDirectory;
    /**
     * Only RP_NAME changes validation, because it makes a non-empty target mandatory.
     */
    private final ADBM.agent.StartRestoreRequest.RestoreTargetType restoreTargetType;
    /**
     * Sent as "archive-mode" only when compatibility is ADPG, so on other platforms this value has
     * no effect.
     */
    private final PgbackrestArchiveMode targetArchiveMode;
    /**
     * Read only for a non-mirror request on GP7, where it adds synchronous_standby_names='*'.
     */
    private final boolean isMirrorsRestored;

    public StartRestoreRequest(@NonNull String operationId,
                               @NonNull String operation,
                               @NonNull PgBackRestConfig config,
                               @NonNull StanzaParam stanzaParam,
                               String set,
                               String target,
                               int postgresTimeLineId,
                               Set<String> databases,
                               Set<String> excludedDatabases,
                               boolean isDelta,
                               boolean isForce,
                               int processCount,
                               boolean isMirror,
                               boolean isParallelMirrorRestore,
                               boolean isStreamingRestorePoints,
                               String tableFilter,
                               String tablespaceDirectory,
                               ADBM.agent.StartRestoreRequest.RestoreTargetType restoreTargetType,
                               boolean isMirrorsRestored) {
        // Delegation supplies PRESERVE, so callers of this constructor never choose an archive
        // mode.
        this(operationId, operation, config, stanzaParam, set, target, postgresTimeLineId, databases, excludedDatabases,
            isDelta, isForce, processCount, isMirror, isParallelMirrorRestore, isStreamingRestorePoints, tableFilter, tablespaceDirectory,
            restoreTargetType, PgbackrestArchiveMode.PRESERVE, isMirrorsRestored);
    }

    public StartRestoreRequest(@NonNull String operationId,
                               @NonNull String operation,
                               @NonNull PgBackRestConfig config,
                               @NonNull StanzaParam stanzaParam,
                               String set,
                               String target,
                               int postgresTimeLineId,
                               Set<String> databases,
                               Set<String> excludedDatabases,
                               boolean isDelta,
                               boolean isForce,
                               int processCount,
                               boolean isMirror,
                               boolean isParallelMirrorRestore,
                               boolean isStreamingRestorePoints,
                               String tableFilter,
                               String tablespaceDirectory,
                               ADBM.agent.StartRestoreRequest.RestoreTargetType restoreTargetType,
                               PgbackrestArchiveMode targetArchiveMode,
                               boolean isMirrorsRestored) {
        // Superclass state is set first, so the non-null checks on the shared parameters run
        // before any field is assigned.
        super(operationId, operation, config, stanzaParam);
        this.set = set;
        this.target = target;
        this.postgresTimeLineId = postgresTimeLineId;
        this.databases = databases;
        this.excludedDatabases = excludedDatabases;
        this.isDelta = isDelta;
        this.isForce = isForce;
        this.processCount = processCount;
        this.isMirror = isMirror;
        this.isParallelMirrorRestore = isParallelMirrorRestore;
        this.isStreamingRestorePoints = isStreamingRestorePoints;
        this.tableFilter = tableFilter;
        this.tablespaceDirectory = tablespaceDirectory;
        this.restoreTargetType = restoreTargetType;
        this.targetArchiveMode = targetArchiveMode;
        this.isMirrorsRestored = isMirrorsRestored;
    }

    public String getSet() {
        return set;
    }

    public String getTarget() {
        return target;
    }

    public int getPostgresTimeLineId() {
        return postgresTimeLineId;
    }

    /**
     * Returns the stored reference, so changes made by the caller to the original Set are visible
     * here.
     */
    public Set<String> getDatabases() {
        return databases;
    }

    public Set<String> getExcludedDatabases() {
        return excludedDatabases;
    }

    public boolean isDelta() {
        return isDelta;
    }

    public boolean isForce() {
        return isForce;
    }

    public int getProcessCount() {
        return processCount;
    }

    public boolean isMirror() {
        return isMirror;
    }

    public boolean isParallelMirrorRestore() {
        return isParallelMirrorRestore;
    }

    public boolean isStreamingRestorePoints() {
        return isStreamingRestorePoints;
    }

    public String getTableFilter() {
        return tableFilter;
    }

    public String getTablespaceDirectory() {
        return tablespaceDirectory;
    }

    public ADBM.agent.StartRestoreRequest.RestoreTargetType getRestoreTargetType() {
        return restoreTargetType;
    }

    public PgbackrestArchiveMode getTargetArchiveMode() {
        return targetArchiveMode;
    }

    public boolean isMirrorsRestored() {
        return isMirrorsRestored;
    }
}
