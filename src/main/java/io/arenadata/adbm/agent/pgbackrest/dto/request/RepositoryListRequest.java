/*
 * Adds a path inside the repository to the common fields for a listing run. The path may be null
 * and is stored as given, while the other four arguments must be non-null.
 */
package io.arenadata.adbm.agent.pgbackrest.dto.request;

import io.arenadata.adbm.agent.pgbackrest.dto.StanzaParam;
import io.arenadata.adbm.agent.pgbackrest.dto.config.PgBackRestConfig;

import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.ToString;

/**
 * path is relative to the repository root; null or blank lists the root.
 */
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class RepositoryListRequest extends PgBackRestRequest {
    private final String path;

    public RepositoryListRequest(@NonNull String operationId,
                                 @NonNull String operation,
                                 @NonNull PgBackRestConfig config,
                                 @NonNull StanzaParam stanzaParam,
                                 String path) {
        super(operationId, operation, config, stanzaParam);
        // No trimming or normalising happens here, so a blank path and a null path stay distinct
        // values on the request.
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
