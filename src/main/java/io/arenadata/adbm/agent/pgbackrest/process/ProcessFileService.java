/*
 * Creates, lists, reads and deletes the per-run output and error files in one configurable
 * directory. create writes both files empty and returns their info; findAllPgbackrestProcessFiles
 * rebuilds the same info from file names alone, pairing each .out name with the matching .err
 * name; getFileData and removeFilesByNames act on single files. encode and decode keep the
 * separator out of the name fields so a name always splits back into its three parts.
 */
package io.arenadata.adbm.agent.pgbackrest.process;

import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestCommandType;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcessContext;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcessFileInfo;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Keeps the output and error files of pgBackRest runs in one directory. A file name carries the run:
 * "operationId#COMMAND_TYPE#stanza.out" (and ".err"), with operationId and stanza URL-encoded and an empty
 * stanza for none, so the runs can be found again after an agent restart.
 */
@Slf4j
@Service
public class ProcessFileService {
    /**
     * URLEncoder turns "#" into "%23", so the separator never occurs inside an encoded field and a
     * name written by create always splits into exactly three parts.
     */
    private static final String SEPARATOR = "#";
    private static final String OUTPUT_SUFFIX = ".out";
    private static final String ERROR_SUFFIX = ".err";

    private final Path directory;

    /**
     * When the property is unset the directory is the JVM temp dir plus a fixed subpath; it is
     * only created on the first create call.
     */
    public ProcessFileService(@Value("${pgbackrest.process-files-dir:${java.io.tmpdir}/adbm-agent/pgbackrest-processes}")
                              final String directory) {
        this.directory = Paths.get(directory);
    }

    public PgBackRestProcessFileInfo create(PgBackRestProcessContext processContext) throws IOException {
        Files.createDirectories(directory);
        String baseName = String.join(SEPARATOR,
                encode(processContext.getOperationId()),
                processContext.getCommandType().name(),
                encode(processContext.getStanza()));
        Path outputFile = directory.resolve(baseName + OUTPUT_SUFFIX);
        Path errorFile = directory.resolve(baseName + ERROR_SUFFIX);
        // Writing an empty array creates the file or truncates an existing one, so a rerun with
        // the same operation, command type and stanza starts from empty files.
        Files.write(outputFile, new byte[0]);
        Files.write(errorFile, new byte[0]);
        return new PgBackRestProcessFileInfo(processContext.getOperationId(), processContext.getCommandType(),
                processContext.getStanza(), outputFile.toFile(), errorFile.toFile());
    }

    /**
     * Only .out names drive the scan; the .err file is derived from the same base name and is not
     * checked to exist.
     */
    public Collection<PgBackRestProcessFileInfo> findAllPgbackrestProcessFiles() {
        List<PgBackRestProcessFileInfo> result = new ArrayList<>();
        if (!Files.isDirectory(directory)) {
            return result;
        }
        try (Stream<Path> files = Files.list(directory)) {
            files.map(path -> path.getFileName().toString())
                    .filter(name -> name.endsWith(OUTPUT_SUFFIX))
                    .forEach(name -> {
                        String baseName = name.substring(0, name.length() - OUTPUT_SUFFIX.length());
                        // The -1 limit keeps trailing empty strings, so "op#START_BACKUP#.out",
                        // whose stanza is empty, still splits into three parts.
                        String[] parts = baseName.split(SEPARATOR, -1);
                        if (parts.length != 3) {
                            log.warn("Skipping unknown pgbackrest process file: {}", name);
                            return;
                        }
                        try {
                            // An empty stanza field decodes to "" and becomes null, undoing
                            // encode's mapping of null to "".
                            String stanza = decode(parts[2]);
                            result.add(new PgBackRestProcessFileInfo(
                                    decode(parts[0]),
                                    PgBackRestCommandType.valueOf(parts[1]),
                                    stanza.isEmpty() ? null : stanza,
                                    directory.resolve(name).toFile(),
                                    directory.resolve(baseName + ERROR_SUFFIX).toFile()));
                        } catch (IllegalArgumentException e) {
                            // IllegalArgumentException covers both an unknown command type from
                            // valueOf and a malformed percent escape from decode; such files are
                            // logged and skipped but not deleted.
                            log.warn("Skipping unknown pgbackrest process file: {}", name);
                        }
                    });
        } catch (IOException e) {
            // A failure to list the directory is logged and an empty list is returned.
            log.error("Failed to list pgbackrest process files in {}", directory, e);
        }
        return result;
    }

    public String getFileData(File file) throws IOException {
        // Reads the whole file into memory as UTF-8; a missing file throws NoSuchFileException.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Names are resolved inside the directory; missing files are ignored and a failed delete is
     * only logged, so the remaining names are still tried.
     */
    public void removeFilesByNames(Collection<String> fileNames) {
        fileNames.forEach(fileName -> {
            try {
                Files.deleteIfExists(directory.resolve(fileName));
            } catch (IOException e) {
                log.warn("Failed to remove pgbackrest process file {}", fileName, e);
            }
        });
    }

    private static String encode(String value) {
        // null maps to "" so a run without a stanza still gets three fields; URLEncoder also turns
        // spaces into "+", which decode turns back.
        return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }
}
