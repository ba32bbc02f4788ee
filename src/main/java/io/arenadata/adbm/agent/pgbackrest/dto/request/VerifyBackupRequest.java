/*
 * Adds an optional backup set name to the common fields for a verify run. The set is stored as
 * given without a null check, while the other four arguments are rejected with
 * NullPointerException when null.
 */
package io.arenadata.adbm.agent.pgbackrest.dto.request;

import io.arenadata.adbm.agent.pgbackrest.dto.StanzaParam;
import io.arenadata.adbm.agent.pgbackrest.dto.config.PgBackRestConfig;

import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.ToString;

/**
 * set names the backup to verify; null or blank verifies the whole repository of the stanza.
 */
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class VerifyBackupRequest extends PgBackRestRequest {
    private final String set;

    public VerifyBackupRequest(@NonNull String operationId,
                               @NonNull String operation,
                               @NonNull PgBackRestConfig config,
                               @NonNull StanzaParam stanzaParam,
                               String set) {
        super(operationId, operation, config, stanzaParam);
        this.set = set;
    }

    public String getSet() {
        return set;
    }
}
