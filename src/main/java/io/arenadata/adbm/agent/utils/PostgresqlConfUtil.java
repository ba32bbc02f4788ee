/*
 * Rewrites the archive_mode setting in a PostgreSQL data directory's postgresql.conf. One overload
 * reads a pgBackRest INI file, takes pg1-path from the section named by the stanza, and delegates
 * to the other. That overload runs an awk script through the bash executor, which writes a temp
 * file that then replaces the original. Failures surface as IllegalArgumentException.
 */
package io.arenadata.adbm.agent.utils;

import io.arenadata.adbm.agent.service.operation.impl.BashCommandExecutor;
import io.arenadata.adbm.common.model.restore.ArchiveMode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Set;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.HierarchicalINIConfiguration;
import org.apache.commons.configuration.PropertiesConfiguration;

public final class PostgresqlConfUtil {
    public final static String POSTGRESQL_CONF = "postgresql.conf";
    public final static String POSTGRESQL_CONF_TMP = "postgresql.conf.adbm.tmp";
    public final static String ARCHIVE_MODE = "archive_mode";
    public final static String PG1_PATH = "pg1-path";

    public static void changeArchiveMode(String configFilePath,
                                         String stanza,
                                         ArchiveMode archiveMode,
                                         BashCommandExecutor bashCommandExecutor) {
        try {
            HierarchicalINIConfiguration iniConfiguration = new HierarchicalINIConfiguration(configFilePath);
            Set<String> sections = iniConfiguration.getSections();
            if (sections.isEmpty())
                throw new IllegalArgumentException("Couldn't find valid port data in temp pgbackrest config file at path " + configFilePath);

            // Only a section whose name equals the stanza exactly is used; if it has no pg1-path
            // key the mapped value is null, the Optional is empty, and the same stanza-not-found
            // exception is thrown.
            String pgPath = sections.stream()
                    .filter(it -> it.equals(stanza))
                    .findFirst()
                    .map(it -> iniConfiguration.getSection(it).getString(PG1_PATH))
                    .orElseThrow(() -> new IllegalArgumentException("Couldn't find stanza " + stanza + " config in file " + configFilePath));

            changeArchiveMode(pgPath, archiveMode, bashCommandExecutor);
        } catch (ConfigurationException e) {
            throw new IllegalArgumentException("Couldn't read pgbackrest config file at path " + configFilePath + " cause: " + e.getMessage(), e);
        }
    }

    public static void changeArchiveMode(String pgPath,
                                         ArchiveMode archiveMode,
                                         BashCommandExecutor bashCommandExecutor) {
        try {
            PropertiesConfiguration postgresConfig = new PropertiesConfiguration();
            postgresConfig.setIncludesAllowed(false);
            postgresConfig.setDelimiterParsingDisabled(false);

            Path postgresqlFile = Paths.get(pgPath, POSTGRESQL_CONF);
            // A missing postgresql.conf is skipped silently rather than treated as an error.
            if (!Files.exists(postgresqlFile)) {
                return;
            }
            Path postgresqlFileTarget = Paths.get(pgPath, POSTGRESQL_CONF_TMP);

            // The match is case-insensitive but anchored at the line start, so indented or already
            // commented archive_mode lines stay untouched; every other matching line is commented
            // out and the enum constant's name is appended verbatim as the new value.
            final String replaceCommand = """
                    awk '
                    {
                        if (tolower($0) ~ /^archive_mode/) {
                            # Comment it out by prepending "# "
                            print "# " $0
                        } else {
                            # Print unchanged
                            print
                        }
                    }
                    END {
                        # Append the new setting at the end
                        print "archive_mode = %s"
                    }
                    ' %s > %s
                    """.formatted(archiveMode.name(), shellQuote(postgresqlFile.toString()), shellQuote(postgresqlFileTarget.toString()));
            bashCommandExecutor.run(replaceCommand);
            // The temp file sits in the same directory, so the atomic move swaps the rewritten
            // file in as a whole, and REPLACE_EXISTING lets it overwrite the original.
            Files.move(postgresqlFileTarget, postgresqlFile, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            // Any failure, including from the executor or the move, is rewrapped with the data
            // directory path in the message.
            throw new IllegalArgumentException("Couldn't modify postgresql.conf at path " + pgPath + " cause: " + e.getMessage(), e);
        }
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
     * quote, reopen), so /data/it's becomes '/data/it'\''s'.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    private PostgresqlConfUtil() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

}
