/*
 * Immutable exit code, stdout and stderr text of one pgBackRest run.
 */
package io.arenadata.adbm.agent.pgbackrest.model;

import lombok.Data;

@Data
public class PgBackRestProcessResult {
    private final int exitCode;
    private final String output;
    private final String error;
}
