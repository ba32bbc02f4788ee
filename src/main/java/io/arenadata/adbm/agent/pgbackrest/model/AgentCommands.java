/*
 * Holds the shell command lines and SQL queries the agent runs against Greenplum and PostgreSQL
 * segments, pgBackRest and the host filesystem, plus a lookup of script texts loaded from
 * classpath resources. Templates with %s or %d placeholders are filled with String.format in
 * placeholder order, and "%%s" inside embedded awk programs comes out of formatting as a literal
 * "%s" for awk's printf. Many templates end in "; echo $?", so the test's exit status is printed
 * as output. The static initializer fills SCRIPT_MAP once at class load, and getCommand only reads
 * it.
 */
package io.arenadata.adbm.agent.pgbackrest.model;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

public final class AgentCommands {

    private static final Logger log = LoggerFactory.getLogger(AgentCommands.class);

    public static final int PG_CTL_START_IGNORED_EXIT_CODE = 1;
    public static final int PG_CTL_STOP_IGNORED_EXIT_CODE = 1;

    /**
     * Because -q silences pg_isready, the only output is the status echoed afterwards; the
     * arguments are host then an int port, e.g. ("localhost", 6000) gives "-h localhost -p 6000".
     */
    public static final String PG_IS_READY_COMMAND_TEMPLATE = "PGOPTIONS=\"-c gp_session_role=utility\" pg_isready -h %s -p %d -d postgres -q; echo $?";
    /**
     * -A and -t print one bare sync_state per replication connection per line, and nothing when
     * there are none.
     */
    public static final String MIRROR_SYNCED_COMMAND_TEMPLATE = "PGOPTIONS=\"-c gp_session_role=utility\" psql -h %s -p %d -d postgres -Atc \"select sync_state from pg_stat_replication;\";";
    /**
     * Prints 0 when the "Database cluster state" line contains the given text and 1 otherwise; it
     * reads $PGDATA from the shell environment.
     */
    public static final String DATABASE_STATE_COMMAND_TEMPLATE = "pg_controldata -D $PGDATA | grep 'Database cluster state' | grep -q '%s'; echo $?";
    public static final String LOCAL_PG_IS_READY_COMMAND_TEMPLATE = "PGOPTIONS=\"-c gp_session_role=utility\" pg_isready -p %d -d postgres -q; echo $?";

    /**
     * Adds the two settings into one integer, so both must parse as int.
     */
    public static final String SQL_GET_WAIT_TIME_COMMAND = "SELECT sum(setting::int) as setting FROM pg_settings WHERE name IN ('gp_fts_mark_mirror_down_grace_period', 'gp_fts_probe_interval')";
    public static final String GP_RECOVER_SEG_COMMAND = "gprecoverseg -aF -vvv";
    public static final String GP_REQUEST_FTS_PROBE_FUNCTION = "SELECT gp_request_fts_probe_scan();";

    public static final String GP_GET_VERSION_COMMAND = "gppkg --version";
    public static final String GP_GET_VERSION_PG_CTL_COMMAND = "pg_ctl --gp-version";
    public static final String PGBACKREST_GET_VERSION_COMMAND = "pgbackrest --version";
    /**
     * awk keeps the third whitespace field, which is the bare version in output shaped like
     * "pg_ctl (PostgreSQL) X".
     */
    public static final String PG_GET_VERSION_COMMAND = "pg_ctl --version | awk '{print $3}'";

    /**
     * Arguments are port then data directory; -w -t 10 waits up to 10 seconds for startup.
     */
    public static final String START_SEGMENT_COMMAND_TEMPLATE = "pg_ctl -o \"-p %d -c gp_role=utility -c shared_preload_libraries='' -c archive_mode=off -c log_min_messages=debug2\" -D %s start -w -t 10";
    /**
     * Same as START_SEGMENT_COMMAND_TEMPLATE, except synchronous_commit is also turned off.
     */
    public static final String START_TEMP_SEGMENT_COMMAND_TEMPLATE = "pg_ctl -o \"-p %d -c gp_role=utility -c shared_preload_libraries='' -c synchronous_commit=off -c archive_mode=off -c log_min_messages=debug2\" -D %s start -w -t 10";
    /**
     * Uses the server's own configuration and waits only 1 second.
     */
    public static final String START_POSTGRES = "pg_ctl -D %s start -w -t 1";
    public static final String STOP_SEGMENT_COMMAND_TEMPLATE = "pg_ctl -D %s stop -w";

    /**
     * Prints 0 while postmaster.pid exists in the given directory and 1 once it is gone.
     */
    public static final String WAIT_RECOVERY_FINISHED_COMMAND_TEMPLATE = "test -f %s/postmaster.pid; echo $?";
    public static final String GET_PG_CONTROL_DATA_COMMAND_TEMPLATE = "pg_controldata %s";
    /**
     * grep -o keeps only "Minimum recovery ending location: X/Y", and the LSN is the fifth word
     * after the four-word label, hence $5.
     */
    public static final String GET_MINIMUM_RECOVERY_ENDING_LOCATION_TEMPLATE = "pg_controldata %s | grep -oE 'Minimum recovery ending location:\\s+[0-9A-F]+/[0-9A-F]+' | awk '{print $5}'";
    /**
     * The label "Latest checkpoint's TimeLineID:" is three words, so $4 is the timeline number.
     */
    public static final String GET_TIMELINE_COMMAND_TEMPLATE = "pg_controldata %s | grep -E \"Latest checkpoint's TimeLineID:\" | awk '{print $4}'";

    /**
     * Unlike the others, these two are not shell commands, just text with one %s argument.
     */
    public static final String CREATE_PGBACKREST_CONFIG_TEMPLATE = "create pgbackrest config: %s";
    public static final String CREATE_SYMLINK_TO_PGBACKREST_CONFIG_TEMPLATE = "create symbolic link to pgbackrest config: %s";
    /**
     * Falls back to ~/arenadata_configs when PATH_ARENADATA_CONFIGS is unset or empty; -p
     * tolerates an existing directory. The tmp directory must exist before
     * CREATE_ACTIVE_HOSTS_FILE writes adb_hosts.conf there, the copy commands read that file, and
     * REMOVE_ACTIVE_HOSTS_FILE deletes it.
     */
    public static final String MAKE_CONFIG_TEMP_DIRECTORY = "mkdir -p \"${PATH_ARENADATA_CONFIGS:-`echo ~`/arenadata_configs}\"/tmp";
    /**
     * Lists distinct hosts of up segments: mirrors plus primaries other than content -1, the
     * coordinator.
     */
    public static final String CREATE_ACTIVE_HOSTS_FILE = "PGOPTIONS=\"-c gp_session_role=utility\" psql postgres -Atc \"select distinct hostname from gp_segment_configuration where status = 'u' and ((role = 'p' and content != '-1') or (role = 'm'));\" > ${PATH_ARENADATA_CONFIGS:-`echo ~`/arenadata_configs}/tmp/adb_hosts.conf";
    /**
     * Both %s are the same-style path, source then destination, and "=:" addresses each host in
     * the file. V6 uses gpscp and V7 uses gpsync.
     */
    public static final String COPY_CERTIFICATE_TO_ALL_ACTIVE_HOSTS_V6 = "gpscp -v -f ${PATH_ARENADATA_CONFIGS:-`echo ~`/arenadata_configs}/tmp/adb_hosts.conf `hostname`:%s =:%s";
    public static final String COPY_CERTIFICATE_TO_ALL_ACTIVE_HOSTS_V7 = "gpsync -v -f ${PATH_ARENADATA_CONFIGS:-`echo ~`/arenadata_configs}/tmp/adb_hosts.conf `hostname`:%s =:%s";
    public static final String REMOVE_ACTIVE_HOSTS_FILE = "rm -f ${PATH_ARENADATA_CONFIGS:-`echo ~`/arenadata_configs}/tmp/adb_hosts.conf";

    public static final String LOAD_DDL = "psql -d %s -f %s";
    public static final String DROP_TABLE = "psql -d %s -Atc \"drop table if exists %s\"";

    public static final String GET_DATABASES_QUERY = "select datname from pg_database;";
    public static final String GET_ARCHIVE_COMMAND = "select paramvalue from gp_toolkit.gp_param_setting('archive_command') where paramsegment = -1;";
    /**
     * The value is wrapped in single quotes inside double quotes so gpconfig receives it quoted,
     * and yes answers any confirmation prompt.
     */
    public static final String SET_ARCHIVE_COMMAND = "yes | gpconfig -c archive_command -v \"'%s'\" --skipvalidation";
    /**
     * Keys are upper case to match how SCRIPT_MAP keys are built from resource base names, e.g.
     * commands/copy_ddl.sql becomes COPY_DDL.
     */
    public static final String COPY_DDL_KEY = "COPY_DDL";
    public static final String COPY_DATA_TO_FILE_KEY = "COPY_DATA_TO_FILE";
    public static final String GET_TABLE_OIDS_KEY = "GET_TABLE_OIDS";

    public static final String GET_PG_SETTING_TEMPLATE = "select setting from pg_settings where name = '%s'";

    /**
     * Params: root postgres directory, logs subdirectory, limit, postgres directory, archive file destination, postgres directory
     */
    public static final String PACK_POSTGRES_LOGS = "ls -htp %s/%s/*.{csv,log} | head -n %d | grep -oe \"%s/.*$\" | xargs -I {} tar -rf %s -C %s {}";
    /**
     * findmnt reports type, source and target for the mount holding the path, and awk wraps them
     * as {"type": ..., "source": ..., "target": ...}.
     */
    public static final String POSIX_CHECK_MOUNTED_COMMAND = "findmnt --target \"%s\" --noheadings --output FSTYPE,SOURCE,TARGET | awk '{ printf(\"{\\\"type\\\": \\\"%%s\\\", \\\"source\\\": \\\"%%s\\\", \\\"target\\\": \\\"%%s\\\"}\", $1, $2, $3)}'";
    /**
     * Arguments are timeout seconds then path; -B1 reports bytes, and NR==2 skips df's header
     * line, giving {"size": N, "used": M}.
     */
    public static final String POSIX_GET_STORAGE_SIZES = "timeout %d df -B1 %s | awk '\n" +
            "NR==2 {\n" +
            "    printf(\"{\\\"size\\\": %%s, \\\"used\\\": %%s}\", $2, $3)\n" +
            "}'\n";
    /**
     * Without parentheses, find matches directories named archive or any entry named backup; du -s
     * sums each in bytes and awk emits a JSON array, placing a comma before every entry after the
     * first.
     */
    public static final String POSIX_GET_REPOSITORY_SIZES = "timeout %d find \"%s\" -type d -name archive -o -name backup | xargs du -B1 -s | awk '\n" +
            "\tBEGIN {\n" +
            "\t\tprint \"[\"\n" +
            "\t}\n" +
            "\tNR > 1 {\n" +
            "\t    print \",\"\n" +
            "    }\n" +
            "\t{\n" +
            "\t\tprintf  \"{\\\"name\\\":\\\"%%s\\\",\\\"size\\\":\\\"%%s\\\"}\", $2, $1\n" +
            "\t}\n" +
            "\tEND {\n" +
            "\t\tprint \"\\n]\"\n" +
            "\t}'\n";

    /**
     * Comments out each line starting with archive_mode in any case and appends "archive_mode =
     * <value>". The arguments are value, input file and output file, and the output must be a
     * different file because the shell truncates the redirect target before awk reads.
     */
    public static final String REPLACE_ARCHIVE_MODE = "awk '\n" +
            "{\n" +
            "    if (tolower($0) ~ /^archive_mode/) {\n" +
            "        # Comment it out by prepending \"# \"\n" +
            "        print \"# \" $0\n" +
            "    } else {\n" +
            "        # Print unchanged\n" +
            "        print\n" +
            "    }\n" +
            "}\n" +
            "END {\n" +
            "    # Append the new setting at the end\n" +
            "    print \"archive_mode = %s\"\n" +
            "}\n" +
            "' \"%s\" > \"%s\"\n";

    /**
     * Arguments are port then expected timeline. grep -x needs a whole-line match, so "1" does not
     * match "12"; it prints 0 on a match.
     */
    public static final String GET_TIMELINE_ID = "psql -d postgres -p %d -Atc 'SELECT timeline_id FROM pg_control_checkpoint();'  | grep -q -x '%s'; echo $?";

    public static final String ADPG_IS_READY_COMMAND_TEMPLATE = "pg_isready -h 127.0.0.1 -p %d -d postgres -q; echo $?";
    /**
     * The %d number becomes part of the marker file name; prints 0 when that file exists.
     */
    public static final String ADPG_WAIT_RECOVERY_BY_RECOVERY_READY_FILE_COMMAND_TEMPLATE = "test -f /tmp/adbm-adpgc-%d-recovery.ready; echo $?";


    /**
     * Written only by the static initializer below; getCommand just reads it.
     */
    private static final Map<String, String> SCRIPT_MAP = new HashMap<>();

    static {
        PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
        try {
            // Every resource directly under commands/ becomes one entry.
            Resource[] resources = resolver.getResources("commands/*");
            for (Resource resource : resources) {
                // The key is the upper-cased base name, e.g. "copy_ddl.sql" becomes "COPY_DDL".
                // Files sharing a base name collide, and the later one in iteration order wins.
                String key = FilenameUtils.getBaseName(resource.getFilename()).toUpperCase();
                String content = resource.getContentAsString(StandardCharsets.UTF_8);
                log.info("Adding {} to agent commands", key);
                SCRIPT_MAP.put(key, content);
            }
        } catch (IOException e) {
            String erroMsg = "Can't load required class resources";
            log.error(erroMsg, e);
            // Throwing here fails class initialization, so no constant or getCommand in this class
            // is usable after a resource load error.
            throw new IllegalStateException(erroMsg + ": " + e.getMessage(), e);
        }
    }

    /**
     * The lookup is exact and case-sensitive, and an unknown key throws instead of returning null.
     */
    public static String getCommand(String key) {
        if (!SCRIPT_MAP.containsKey(key)) {
            log.error("Unknown script {}", key);
            throw new IllegalArgumentException("Unknown script " + key);
        }
        return SCRIPT_MAP.get(key);
    }

    /**
     * Throws even if reached through reflection.
     */
    private AgentCommands() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
