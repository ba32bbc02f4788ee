/*
 * Holds the four values shared by every pgBackRest request; all are final and set once by the
 * protected constructor. The constructor itself checks nothing for null, so subclasses mark
 * required arguments with Lombok's @NonNull. StanzaParam is a mutable Lombok @Data object, so only
 * the reference is fixed, not its contents. Equality and hashing compare all four fields, and
 * subclasses add their own fields through callSuper.
 */
package io.arenadata.adbm.agent.pgbackrest.dto.request;

import io.arenadata.adbm.agent.pgbackrest.dto.StanzaParam;
import io.arenadata.adbm.agent.pgbackrest.dto.config.PgBackRestConfig;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Common part of every pgBackRest request: the operation it belongs to, the config file to run with and the
 * stanza.
 */
@ToString
@EqualsAndHashCode
public abstract class PgBackRestRequest {
    private final String operationId;
    private final String operation;
    private final PgBackRestConfig config;
    private final StanzaParam stanzaParam;

    protected PgBackRestRequest(String operationId,
                                String operation,
                                PgBackRestConfig config,
                                StanzaParam stanzaParam) {
        this.operationId = operationId;
        this.operation = operation;
        this.config = config;
        this.stanzaParam = stanzaParam;
    }

    public String getOperationId() {
        return operationId;
    }

    public String getOperation() {
        return operation;
    }

    public PgBackRestConfig getConfig() {
        return config;
    }

    public StanzaParam getStanzaParam() {
        return stanzaParam;
    }
}
