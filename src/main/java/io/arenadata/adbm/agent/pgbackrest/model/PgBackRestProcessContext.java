/*
 * Carries one pgBackRest run's operation id, command type, stanza, full command line and timeout;
 * Lombok @Data adds getters, equals, hashCode and toString over these final fields.
 */
package io.arenadata.adbm.agent.pgbackrest.model;

import lombok.Data;

@Data
public class PgBackRestProcessContext {
    private final String operationId;
    private final PgBackRestCommandType commandType;
    private final String stanza;
    private final String command;
    private final int timeout;

    /**
     * Without a timeout argument, -1 is stored as the timeout.
     */
    public PgBackRestProcessContext(String operationId, PgBackRestCommandType commandType, String stanza, String command) {
        this(operationId, commandType, stanza, command, -1);
    }

    public PgBackRestProcessContext(String operationId, PgBackRestCommandType commandType, String stanza, String command, int timeout) {
        this.commandType = commandType;
        this.stanza = stanza;
        this.command = command;
        this.operationId = operationId;
        this.timeout = timeout;
    }
}
