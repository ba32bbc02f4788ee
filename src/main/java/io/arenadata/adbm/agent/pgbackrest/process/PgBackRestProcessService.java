/*
 * Contract for managing pgBackRest runs as OS processes over their whole life: a context goes in
 * at start, and the returned PgBackRestProcess is the handle that every later call takes, whether
 * polling, reading the result, removing the run's files or killing it. Only start and killProcess
 * declare checked exceptions.
 */
package io.arenadata.adbm.agent.pgbackrest.process;

import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcess;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcessContext;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcessResult;

import java.io.IOException;
import java.util.Collection;

/**
 * Starts pgBackRest OS processes, finds them again from their files and reads their results.
 */
public interface PgBackRestProcessService {
    PgBackRestProcess start(PgBackRestProcessContext processContext) throws IOException;

    Collection<PgBackRestProcess> getAll();

    boolean isProcessFinished(PgBackRestProcess pgBackRestProcess);

    PgBackRestProcessResult getProcessResult(PgBackRestProcess process);

    void removeProcessesFiles(PgBackRestProcess process);

    String killProcess(PgBackRestProcess process) throws Exception;
}
