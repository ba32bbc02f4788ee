/*
 * Launches pgbackrest commands through a login bash shell with stdout and stderr redirected to
 * per-run files. After a restart it rebuilds process objects by matching running command lines
 * against a pattern built from the stanza and command type recorded with those files. Liveness is
 * checked through the OS process handle, and a missing handle counts as finished. Results are read
 * from the files once the output carries a "pgBackRestCommandExitCode=" marker or the error file
 * is non-empty, bounded by a configured wait in seconds, and the number after the marker becomes
 * the exit code. It also deletes a run's files and kills a run's process tree with SIGKILL.
 */
package io.arenadata.adbm.agent.pgbackrest.process.impl;

import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcess;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcessContext;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcessFileInfo;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcessResult;
import io.arenadata.adbm.agent.pgbackrest.process.PgBackRestProcessService;
import io.arenadata.adbm.agent.pgbackrest.process.ProcessFileService;
import io.arenadata.adbm.agent.service.operation.impl.BashCommandExecutor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;
import lombok.val;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import static io.arenadata.adbm.agent.configuration.AppConfiguration.SYSTEM_CLOCK;
import static java.util.stream.Collectors.joining;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toSet;
import static org.apache.commons.lang.StringUtils.isNotEmpty;

@Service
@Slf4j
public class PgBackRestProcessServiceImpl implements PgBackRestProcessService {
    /**
     * Root process ppid, which doesn't have parent
     */
    private static final long ROOT_PROCESS_PARENT_PID = -1;

    private final ProcessFileService processFileService;
    private final BashCommandExecutor bashCommandExecutor;
    /**
     * Upper bound, in seconds, on how long getProcessResult waits for the output files to be
     * complete.
     */
    private final Integer writingProcessOutputMaxTimeSec;

    public PgBackRestProcessServiceImpl(ProcessFileService processFileService,
                                        BashCommandExecutor bashCommandExecutor,
                                        @Value("${pgbackrest.writingProcessOutputFileMaxTimeSec}")
                                        final Integer writingProcessOutputMaxTimeSec) {
        this.processFileService = processFileService;
        this.bashCommandExecutor = bashCommandExecutor;
        this.writingProcessOutputMaxTimeSec = writingProcessOutputMaxTimeSec;
    }

    @Override
    @SneakyThrows
    public PgBackRestProcess start(PgBackRestProcessContext processContext) throws IOException {
        // Files are created before the launch because the shell redirects into them.
        val processFileInfo = processFileService.create(processContext);
        val pid = startProcess(processContext.getCommand(), processFileInfo.getOutputFile(),
                processFileInfo.getErrorFile());
        // ProcessHandle.of yields empty if no process with that pid exists any more, e.g. the
        // command already exited; the handle is then null and the run counts as finished at once.
        return createPgBackRestProcess(processFileInfo, ProcessHandle.of(pid).orElse(null));
    }

    private long startProcess(String command, File outputFile, File errFile) throws IOException {
        // A login shell (-l) runs profile scripts that may reset PATH, so the agent's own PATH is
        // exported again ahead of the command.
        String fixPathCommand = "export PATH=" + System.getenv("PATH") + "; ";
        // stderr goes to its own file, whose length getProcessResult checks. Only the pid is
        // returned; the Process object is dropped and the handle is looked up again from the pid.
        val process = new ProcessBuilder()
            .redirectErrorStream(false)
            .command("/bin/bash", "-l", "-c", fixPathCommand + command)
            .redirectOutput(ProcessBuilder.Redirect.to(outputFile))
            .redirectError(ProcessBuilder.Redirect.to(errFile))
            .start();
        val pid = process.pid();
        log.debug("Found pid process: {} for command: {}", pid, command);
        return pid;
    }

    @Override
    public Collection<PgBackRestProcess> getAll() {
        return processFileService.findAllPgbackrestProcessFiles()
                .stream()
                .map(this::getPgBackRestProcess)
                .collect(toList());
    }

    private PgBackRestProcess getPgBackRestProcess(PgBackRestProcessFileInfo processFileInfo) {
        val processPattern =
                getProcessCommandPattern(processFileInfo.getStanza(), processFileInfo.getCommandType().getCommand());
        // String.matches needs the whole command line to fit the pattern, and processes whose
        // command line the OS does not report are skipped. Several processes may match, e.g. the
        // bash wrapper and the pgbackrest it spawned, so they are reduced to one root.
        val osProcesses = ProcessHandle.allProcesses()
                .filter(ph -> ph.info().commandLine()
                        .map(cl -> cl.matches(processPattern))
                        .orElse(false)
                )
                .peek(process -> {
                    val parentPid = getParentPid(process);
                    val commandLine = getCommandLine(process);
                    log.debug("Found process with pid: {}, ppid: {}, commandLine: '{}', by pattern: '{}'",
                            process.pid(), parentPid, commandLine, processPattern);
                })
                .collect(toSet());
        return createPgBackRestProcess(processFileInfo, getRootProcess(osProcesses));
    }

    /**
     * A missing or invisible parent gives -1, which is no real pid, so such a process always
     * counts as a root candidate in getRootProcess.
     */
    private Long getParentPid(ProcessHandle process) {
        return process.parent()
                .map(ProcessHandle::pid)
                .orElse(ROOT_PROCESS_PARENT_PID);
    }

    private String getCommandLine(ProcessHandle process) {
        return process.info()
                .commandLine()
                .orElse("");
    }

    private PgBackRestProcess createPgBackRestProcess(PgBackRestProcessFileInfo processFileInfo,
                                                      ProcessHandle osProcess) {
        // The handle may be null when no matching process was found or the pid had gone.
        return Optional.ofNullable(osProcess)
                .map(process -> new PgBackRestProcess(processFileInfo.getOperationId(), processFileInfo.getCommandType(),
                        processFileInfo.getStanza(), process, processFileInfo.getOutputFile(),
                        processFileInfo.getErrorFile()))
                .orElse(new PgBackRestProcess(processFileInfo.getOperationId(), processFileInfo.getCommandType(),
                        processFileInfo.getStanza(), null, processFileInfo.getOutputFile(),
                        processFileInfo.getErrorFile()));
    }

    /**
     * Builds a process tree from the found processes and returns the one whose parent is not among them
     */
    private ProcessHandle getRootProcess(Set<ProcessHandle> osProcesses) {
        if (osProcesses.isEmpty()) {
            return null;
        }
        // Example: bash pid 100 (ppid 1) and pgbackrest pid 101 (ppid 100) both match; 101's
        // parent is in the map, so 101 is linked as a child, while 1 is not in the map, so 100 is
        // returned.
        val nodes = osProcesses.stream()
                .map(process -> new Node(process.pid(), getParentPid(process)))
                .collect(toList());
        val nodesByPid = new HashMap<Long, Node>();
        for (Node current : nodes) {
            nodesByPid.put(current.getPid(), current);
        }
        for (Node current : nodes) {
            long parentId = current.getPpid();
            if (nodesByPid.containsKey(parentId)) {
                Node parent = nodesByPid.get(parentId);
                if (parent != null) {
                    parent.getChildren().add(current);

                    nodesByPid.put(parentId, parent);
                    nodesByPid.put(current.getPid(), current);
                }
            }
        }
        Node root = null;
        // If several matched processes have parents outside the set, the one picked depends on
        // HashMap iteration order.
        for (Node node : nodesByPid.values()) {
            if (!nodesByPid.containsKey(node.getPpid())) {
                root = node;
                break;
            }
        }
        return Optional.ofNullable(root)
                .flatMap(rootNode -> osProcesses.stream()
                        .filter(process -> process.pid() == rootNode.getPid())
                        .findAny()
                )
                .orElseThrow(() -> new IllegalStateException("Couldn't determine root pgbackrest process"));
    }

    // The negative lookahead skips pgbackrest worker processes started with --process=N
    private String getProcessCommandPattern(String stanza, String command) {
        String processPattern;
        if (stanza != null) {
            // Stanza and command are inserted unescaped, so regex characters in them act as
            // pattern syntax. With stanza main and command backup, a line must contain
            // "--stanza=main" followed by whitespace, then "backup", at least one more character,
            // and "pgBackRestCommandExitCode=" with something after it.
            processPattern = String.format("^(?!.*pgbackrest\\s.*(--process=\\d+)).*--stanza=%s\\s.*%s.+" +
                    "pgBackRestCommandExitCode=.+$", stanza, command);
        } else {
            processPattern = String.format("^(?!.*pgbackrest\\s.*(--process=\\d+)).*%s.+" +
                    "pgBackRestCommandExitCode=.+$", command);
        }
        log.debug("Process pattern for searching: {}", processPattern);
        return processPattern;
    }

    @Override
    public boolean isProcessFinished(PgBackRestProcess pgBackRestProcess) {
        // A null handle means no running process was found at adoption, or it ended before the
        // handle was taken.
        if (pgBackRestProcess.getProcess() == null) {
            return true;
        }
        return !pgBackRestProcess.getProcess().isAlive();
    }

    @Override
    @SneakyThrows
    public PgBackRestProcessResult getProcessResult(PgBackRestProcess process) {
        val startTime = Instant.now(SYSTEM_CLOCK);
        
        // The terminating flag is set outside this class; here it is waited on, bounded by the
        // configured time, and the result is exit code 1 with the output read so far.
        if (process.isTerminating()) {
            while (process.isTerminating()) {
                if (isWaitingTimeoutExceed(startTime)) {
                    break;
                }
                Thread.sleep(1);
            }
            return new PgBackRestProcessResult(1, 
                    processFileService.getFileData(process.getOutputFile()),
                    "Pgbackrest process is terminated");
        }

        // Waits until the exit-code marker appears or anything is written to the error file,
        // polling every millisecond; on timeout it reads whatever is there.
        while (!isOutputCorrect(process) && process.getErrorFile().length() == 0) {
            if (isWaitingTimeoutExceed(startTime)) {
                break;
            }
            Thread.sleep(1);
        }

        val outputResult = processFileService.getFileData(process.getOutputFile());
        val errorResult = processFileService.getFileData(process.getErrorFile());
        val exitCode = getExitCode(outputResult);
        log.trace("Got exit code for operation: {}, command: {}, stanza: {}, = {}; Error result: {}",
                process.getOperationId(), process.getCommandType().getCommand(), process.getStanza(), exitCode,
                errorResult);

        return new PgBackRestProcessResult(exitCode, outputResult, errorResult);
    }

    @SneakyThrows
    private boolean isOutputCorrect(PgBackRestProcess process) {
        // An empty file is rejected without reading it; otherwise the lines are scanned from the
        // last one backwards for the marker.
        if (process.getOutputFile().length() == 0) {
            return false;
        }
        val lines = Files.readAllLines(process.getOutputFile().toPath());
        for (int i = lines.size() - 1; i >= 0; i--) {
            if (lines.get(i).contains("pgBackRestCommandExitCode=")) {
                return true;
            }
        }
        return false;
    }

    private boolean isWaitingTimeoutExceed(Instant startTime) {
        long currentTimeMs = Instant.now(SYSTEM_CLOCK).toEpochMilli();
        // Example: with a limit of 10 s starting at 0 ms, the wait is exceeded only once the clock
        // reads more than 10000 ms; exactly 10000 is not over.
        long startTimePlusTimeout = startTime.plusSeconds(writingProcessOutputMaxTimeSec).toEpochMilli();
        boolean isExceed = currentTimeMs > startTimePlusTimeout;
        if (isExceed) {
            log.error("Exceeded waiting pgbackrest process output writing timeout");
        }
        return isExceed;
    }

    private int getExitCode(String outputResult) {
        if (isNotEmpty(outputResult)) {
            // Example: with output "done\npgBackRestCommandExitCode=2\n" on a "\n" system, the
            // text from after the first marker up to the last line separator is "2", giving 2. A
            // non-numeric value makes parseInt throw NumberFormatException. A missing marker or
            // empty output both give 1.
            int exitCodeIndex = outputResult.indexOf("pgBackRestCommandExitCode=");
            if (exitCodeIndex >= 0) {
                val exitCode = outputResult.substring(
                        exitCodeIndex + "pgBackRestCommandExitCode=".length(),
                        outputResult.lastIndexOf(System.lineSeparator())
                );
                log.trace("PgBackRest exit code: {}", exitCode);
                return Integer.parseInt(exitCode);
            } else {
                log.error("Couldn't extract exitCodeIndex from output: {}", outputResult);
            }
        } else {
            log.error("Couldn't extract exitCode from output due to empty output");
        }
        return 1;
    }

    @Override
    public void removeProcessesFiles(PgBackRestProcess process) {
        // execute's finally block passes null when the start failed before a process object was
        // created.
        if (process != null) {
            processFileService.removeFilesByNames(process.getFileNames());
        }
    }

    @Override
    public String killProcess(PgBackRestProcess process) throws Exception {
        if (process.getProcess() != null) {
            final long pid = process.getProcess().pid();
            val command = getCommandLine(process.getProcess());
            // Descendants are listed as they are at this moment, e.g. root 100 with children 101
            // and 102 yields "kill -9 100 101 102".
            String killCommand = "kill -9 " + Stream.concat(Stream.of(process.getProcess()), process.getProcess().descendants())
                    .map(ph -> String.valueOf(ph.pid())).collect(joining(" "));
            // Sends SIGKILL to the root pid and its descendants: the root is the bash that runs
            // pgbackrest, which would otherwise go on. The return value is the command sent, or
            // null when there is no handle.
            bashCommandExecutor.run(killCommand);
            log.debug("Process killed successfully, pid: {}, command type: {}, command line: '{}'", 
                pid, process.getCommandType().getCommand(), command);
            return killCommand;
        }
        return null;
    }

    /**
     * Tree node holding a pid, its parent pid and the linked children; used only in
     * getRootProcess.
     */
    @Data
    @EqualsAndHashCode
    private static class Node {
        private final long pid;
        private final long ppid;
        private List<Node> children = new ArrayList<>();

        public Node(final long pid, final long ppid) {
            this.pid = pid;
            this.ppid = ppid;
        }
    }
}
