package io.arenadata.adbm.agent.pgbackrest.model;

import java.io.File;

import lombok.Data;

/**
 * The output and error files of one pgBackRest run and the run they belong to; stanza may be null.
 */
@Data
public class PgBackRestProcessFileInfo {
    private final String operationId;
    private final PgBackRestCommandType commandType;
    private final String stanza;
    private final File outputFile;
    private final File errorFile;
}
