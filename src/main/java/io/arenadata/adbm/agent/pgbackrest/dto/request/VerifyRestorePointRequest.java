/*
 * Adds the name of a restore point to the common fields for a verify run. The target has no null
 * check and is stored as given, while the other four arguments must be non-null.
 */
package io.arenadata.adbm.agent.pgbackrest.dto.request;

import io.arenadata.adbm.agent.pgbackrest.dto.StanzaParam;
import io.arenadata.adbm.agent.pgbackrest.dto.config.PgBackRestConfig;

import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.ToString;

/**
 * target is the name of the restore point whose backups and archive are verified.
 */
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class VerifyRestorePointRequest extends PgBackRestRequest {
    private final String target;

    public VerifyRestorePointRequest(@NonNull String operationId,
                                     @NonNull String operation,
                                     @NonNull PgBackRestConfig config,
                                     @NonNull StanzaParam stanzaParam,
                                     String target) {
        super(operationId, operation, config, stanzaParam);
        this.target = target;
    }

    public String getTarget() {
        return target;
    }
}
