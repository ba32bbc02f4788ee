package io.arenadata.adbm.agent.pgbackrest.model;

import java.io.File;
import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A running (or finished) pgBackRest command with the files its output goes to. process is null when no OS
 * process is known, which counts as finished.
 */
@Getter
@ToString
@RequiredArgsConstructor
public class PgBackRestProcess {
    private final String operationId;
    private final PgBackRestCommandType commandType;
    private final String stanza;
    private final ProcessHandle process;
    private final File outputFile;
    private final File errorFile;
    @Setter
    private volatile boolean terminating;

    public List<String> getFileNames() {
        return List.of(outputFile.getName(), errorFile.getName());
    }
}
