package io.arenadata.adbm.agent.pgbackrest.process;

import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcessContext;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcessResult;

/**
 * Runs a pgBackRest command line to its end, or waits on the same run when it is already going.
 */
public interface PgBackRestProcessExecutor {
    PgBackRestProcessResult execute(PgBackRestProcessContext processContext);
}
