package io.arenadata.adbm.agent.pgbackrest.dto.response;

import io.arenadata.adbm.agent.pgbackrest.dto.StanzaParam;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestExecutorStatus;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Result of one pgBackRest command: the command line, its exit code and what it printed; message holds the
 * error text when the status is ERROR.
 */
@Data
@NoArgsConstructor
public class BaseResponse {
    private String operationId;
    private StanzaParam stanzaParam;
    private PgBackRestExecutorStatus status;
    private String command;
    private int exitCode;
    private String output;
    private String message;
}
