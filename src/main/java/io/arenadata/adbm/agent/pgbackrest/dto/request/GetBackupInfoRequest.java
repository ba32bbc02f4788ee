/*
 * Extends the common fields with an optional set and a progress-only flag for an info run. Unlike
 * most requests, stanzaParam has no null check here, and set has none either.
 */
package io.arenadata.adbm.agent.pgbackrest.dto.request;

import io.arenadata.adbm.agent.pgbackrest.dto.StanzaParam;
import io.arenadata.adbm.agent.pgbackrest.dto.config.PgBackRestConfig;

import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.ToString;

/**
 * stanzaParam may be null (info for every stanza of the config); set may be null or blank.
 */
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class GetBackupInfoRequest extends PgBackRestRequest {
    private final String set;
    private final boolean isProgressOnly;

    public GetBackupInfoRequest(@NonNull String operationId,
                                @NonNull String operation,
                                @NonNull PgBackRestConfig config,
                                StanzaParam stanzaParam,
                                String set,
                                boolean isProgressOnly) {
        super(operationId, operation, config, stanzaParam);
        this.set = set;
        // The flag is a primitive boolean, so it is never null, and a caller must pass false
        // explicitly to get the full info rather than progress alone.
        this.isProgressOnly = isProgressOnly;
    }

    public String getSet() {
        return set;
    }

    public boolean isProgressOnly() {
        return isProgressOnly;
    }
}
