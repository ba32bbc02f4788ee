/*
 * Outcome set by the executor's toResponse: OK for exit code 0, ERROR otherwise.
 */
package io.arenadata.adbm.agent.pgbackrest.model;

public enum PgBackRestExecutorStatus {
    OK,
    ERROR
}
