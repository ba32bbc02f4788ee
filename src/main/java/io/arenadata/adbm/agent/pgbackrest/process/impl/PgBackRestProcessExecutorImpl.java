/*
 * Runs a pgbackrest command for a caller and blocks until it ends, then returns its result. On
 * startup it also adopts processes that were already running, as rebuilt by the process service,
 * into the provider's cache. execute looks up that cache by a key derived from the context, so a
 * request matching an adopted or in-flight process waits on that process instead of launching a
 * second one. Completion is polled every 100 ms against an optional timeout, and the result is
 * read by the service. Whatever happens, the process is dropped from the cache and its output and
 * error files are deleted afterwards.
 */
package io.arenadata.adbm.agent.pgbackrest.process.impl;

import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcess;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcessContext;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcessResult;
import io.arenadata.adbm.agent.pgbackrest.process.PgBackRestProcessExecutor;
import io.arenadata.adbm.agent.pgbackrest.process.PgBackRestProcessProvider;
import io.arenadata.adbm.agent.pgbackrest.process.PgBackRestProcessService;
import io.arenadata.adbm.agent.utils.ProcessUtil;

import java.util.Optional;

import javax.annotation.PostConstruct;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import lombok.val;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
@Slf4j
public class PgBackRestProcessExecutorImpl implements PgBackRestProcessExecutor {
    /**
     * A time in milliseconds {@link Thread#sleep(long)} thread for checking external process status if process is not
     * finished
     */
    private static final long IS_PROCESS_FINISHED_CHECK_INTERVAL_MS = 100;
    /**
     * Cache of running processes by key, filled by init and by execute and emptied by execute's
     * finally block.
     */
    private final PgBackRestProcessProvider processProvider;
    private final PgBackRestProcessService processService;

    @PostConstruct
    public void init() {
        // Runs once after injection, before any execute call, so processes started before an agent
        // restart are found by key instead of being started again.
        processService.getAll().forEach(process -> {
            log.info("Found cached process for operation: {}, command type: {}, stanza: {}",
                    process.getOperationId(),
                    process.getCommandType().getCommand(),
                    process.getStanza());
            processProvider.add(process);
        });
    }

    @Override
    public PgBackRestProcessResult execute(PgBackRestProcessContext processContext) {
        log.debug("Process context: {}", processContext);
        // Declared outside the try so the finally block can clean up; it stays null if the key
        // lookup or start throws, and removeProcessesFiles ignores null.
        PgBackRestProcess pgBackRestProcess = null;
        try {
            val processKey = ProcessUtil.getProcessKey(processContext);
            Optional<PgBackRestProcess> pgBackRestProcessOpt = processProvider.get(processKey);
            // Taken on this call even for an adopted process, so the timeout counts from when this
            // caller began waiting, not from the process's real start.
            val processStartTime = System.currentTimeMillis();
            if (pgBackRestProcessOpt.isPresent()) {
                log.debug("Found pgBackRestProcess in cache map by key: {}", processKey);
                pgBackRestProcess = pgBackRestProcessOpt.get();
            } else {
                pgBackRestProcess = processService.start(processContext);
                log.debug(
                    "Pgbackrest process is started for command: {}; output file: {}, error file: {}",
                    getProcessCommand(processContext, pgBackRestProcess),
                    pgBackRestProcess.getOutputFile().getName(),
                    pgBackRestProcess.getErrorFile().getName()
                );
                // Registered after start so a later execute with the same key joins this run.
                processProvider.add(pgBackRestProcess);
            }
            waitForProcessCompletion(pgBackRestProcess, processContext, processStartTime);
            log.info(
                "Pgbackrest process is finished (terminated: {}) for command: {}; " +
                    "output file: {}, error file: {}",
                pgBackRestProcess.isTerminating(),
                getProcessCommand(processContext, pgBackRestProcess),
                pgBackRestProcess.getOutputFile().getName(),
                pgBackRestProcess.getErrorFile().getName()
            );
            return processService.getProcessResult(pgBackRestProcess);
        } catch (Exception e) {
            val errorMessage = String.format("Failed to run pgbackrest command: [ %s ]: %s",
                    processContext.getCommand(), e.getMessage());
            log.error(errorMessage, e);
            return new PgBackRestProcessResult(1, "", errorMessage);
        } finally {
            // Runs on success and failure alike, so after one execute the cache entry and the
            // run's files are gone.
            processProvider.remove(pgBackRestProcess);
            processService.removeProcessesFiles(pgBackRestProcess);
        }
    }

    private String getProcessCommand(PgBackRestProcessContext processContext,
                                     PgBackRestProcess pgBackRestProcess) {
        // The live handle's command line is preferred; if the OS does not report it, an empty
        // string is logged.
        return pgBackRestProcess.getProcess() != null ?
                pgBackRestProcess.getProcess().info()
                        .commandLine()
                        .orElse("") :
                // Use a process context's command in case running process has been finished
                processContext.getCommand();
    }

    private void waitForProcessCompletion(PgBackRestProcess pgBackRestProcess,
                                          PgBackRestProcessContext processContext,
                                          long processStartTime) throws InterruptedException {
        // A timeout of zero or less means wait indefinitely; otherwise it is compared with elapsed
        // milliseconds, e.g. timeout 5000 with start at t=0 fires on the first check after t=5000,
        // up to about 100 ms late because of the polling interval.
        val timeout = processContext.getTimeout();
        
        while (!processService.isProcessFinished(pgBackRestProcess)) {
            if (timeout > 0 && (System.currentTimeMillis() - processStartTime) > timeout) {
                handleTimeout(pgBackRestProcess, processContext);
            }
            Thread.sleep(IS_PROCESS_FINISHED_CHECK_INTERVAL_MS);
        }
    }

    private void handleTimeout(PgBackRestProcess pgBackRestProcess, 
                             PgBackRestProcessContext processContext) {
        val osProcess = pgBackRestProcess.getProcess();
        if (osProcess != null) {
            // The handle is the bash that runs pgbackrest; what it started goes too.
            ProcessUtil.destroyForciblyWithDescendants(osProcess);
            log.warn("PgBackRest process forcibly destroyed due to timeout for command: {}",
                    processContext.getCommand());
        }
        // Thrown even after the kill, so execute's catch turns the timeout into a failed result
        // instead of reading the output of a killed command.
        throw new RuntimeException("Command execution timed out for: " + processContext.getCommand());
    }
}
