/*
 * Adds a force flag to the common fields for stopping a stanza's work. All four object arguments
 * are required, and force, being a primitive, cannot be null and has no default beyond what the
 * caller passes.
 */
package io.arenadata.adbm.agent.pgbackrest.dto.request;

import io.arenadata.adbm.agent.pgbackrest.dto.StanzaParam;
import io.arenadata.adbm.agent.pgbackrest.dto.config.PgBackRestConfig;

import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.ToString;

@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class TerminateRequest extends PgBackRestRequest {
    private final boolean force;

    public TerminateRequest(@NonNull String operationId,
                            @NonNull String operation,
                            @NonNull PgBackRestConfig config,
                            @NonNull StanzaParam stanzaParam,
                            boolean force) {
        super(operationId, operation, config, stanzaParam);
        this.force = force;
    }

    public boolean isForce() {
        return force;
    }
}
