/*
 * Exercises the pgBackRest rules of the agent without a database: the config file generated for
 * two pgBackRest versions, the restore command line built by StartRestoreExecutor, exit-code
 * parsing from a command's output file, the lookup of running commands among OS processes, killing
 * on timeout, and the comparison and wrapping of archive commands. Each test builds the real
 * implementation directly and passes null for collaborators its path does not need. All files the
 * tests write, such as process files, config files and pid files, go into the per-test directory
 * dir.
 */
package io.arenadata.adbm.agent;

import ADBM.agent.ApplyBackupConfigRequest;
import ADBM.agent.BackupRepositoryOption;
import ADBM.agent.BackupTimeoutOption;
import ADBM.agent.TimeoutType;
import ADBM.common.Headers;
import io.arenadata.adbm.agent.configuration.properties.CompatibilityProperties;
import io.arenadata.adbm.agent.configuration.properties.PgBackRestProperties;
import io.arenadata.adbm.agent.factory.dto.PgBackRestConfigParameter;
import io.arenadata.adbm.agent.factory.impl.PgBackRestConfigFileGeneratorImpl;
import io.arenadata.adbm.agent.pgbackrest.dto.StanzaParam;
import io.arenadata.adbm.agent.pgbackrest.dto.config.PgBackRestBackupConfig;
import io.arenadata.adbm.agent.pgbackrest.dto.request.StartRestoreRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.response.StartRestoreResponse;
import io.arenadata.adbm.agent.pgbackrest.executor.impl.StartRestoreExecutor;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestCommandType;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcess;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcessContext;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcessResult;
import io.arenadata.adbm.agent.pgbackrest.process.PgBackRestProcessProvider;
import io.arenadata.adbm.agent.pgbackrest.process.ProcessFileService;
import io.arenadata.adbm.agent.pgbackrest.process.impl.PgBackRestProcessExecutorImpl;
import io.arenadata.adbm.agent.pgbackrest.process.impl.PgBackRestProcessServiceImpl;
import io.arenadata.adbm.agent.service.common.ComponentVersionService;
import io.arenadata.adbm.agent.service.config.impl.PgBackRestConfigurationServiceImpl;
import io.arenadata.adbm.agent.service.operation.impl.ApplyBackupConfigServiceImpl;
import io.arenadata.adbm.common.model.restore.PgbackrestArchiveMode;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static ADBM.agent.StartRestoreRequest.RestoreTargetType.IMMEDIATE;
import static ADBM.agent.StartRestoreRequest.RestoreTargetType.RP_NAME;
import static io.arenadata.adbm.agent.utils.ArchiveCommandComparatorUtil.checkEquals;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * The rules under the pgBackRest jobs: config file contents, restore options, exit codes, process
 * lookup and archive commands.
 */
class PgBackRestRulesTest {
    /**
     * JUnit gives each test a fresh directory; configFile, configurationService, process and every
     * ProcessFileService here write under it.
     */
    @TempDir
    Path dir;

    @Test
    void configFileWritesTimeoutsWithUnitsAndTheStderrLevelFromVersion254() throws IOException {
        // Before 2.54 the timeouts are written in seconds, so 1500 ms becomes 1.5 and 1250 ms is
        // rounded to 1.3; the exclude path is split on ';' into one exclude line per entry.
        assertThat(configFile("2.45", "pg_log;tmp")).contains("archive-timeout=1.5\n", "db-timeout=1.3\n",
                "exclude=pg_log\nexclude=tmp\n", "repo1-bundle-limit=2MiB\n").doesNotContain("log-level-stderr");
        // From 2.54 the same timeouts keep millisecond units and a stderr log level is added, so
        // 2.54.1 must compare as at least 2.54.
        assertThat(configFile("2.54.1", "pg_log;tmp")).contains("archive-timeout=1500ms\n", "db-timeout=1250ms\n", "log-level-stderr=warn\n");
        // An empty exclude path yields no exclude line at all rather than an empty one.
        assertThat(configFile("2.45", "")).contains("archive-timeout=1.5\n").doesNotContain("exclude=");
    }

    @Test
    void restoreGoesToTheNamedPointOrTheBackupEndWithTheRequestedOptions() throws IOException {
        CompatibilityProperties adpg = new CompatibilityProperties();
        adpg.setAdpg(true);
        List<String> commands = new ArrayList<>();
        // The stub stands in for the process executor: it records each command line and answers
        // with exit code 0 and output ending in the exit-code marker line.
        StartRestoreExecutor executor = new StartRestoreExecutor(context -> {
            commands.add(context.getCommand());
            return new PgBackRestProcessResult(0, "restored\npgBackRestCommandExitCode=0\n", "");
        }, configurationService(), adpg);

        StartRestoreResponse response = executor.execute(restore(IMMEDIATE, "", PgbackrestArchiveMode.OFF, Set.of("db1")),
                StartRestoreResponse::new);
        executor.execute(restore(RP_NAME, "rp'1", PgbackrestArchiveMode.PRESERVE, Set.of()), StartRestoreResponse::new);

        // The marker line and trailing newline are expected to be stripped from the output the
        // caller sees.
        assertThat(response.getOutput()).isEqualTo("restored");
        // IMMEDIATE adds no --target, and with adpg set the promote recovery option is expected on
        // the command line.
        assertThat(commands.get(0)).contains("--type=immediate", "--archive-mode=off", "--db-include=db1",
                "--recovery-option=\"recovery_target_action=promote\"").doesNotContain("--target");
        // The target is shell-quoted: the single quote in rp'1 becomes '\'' inside single quotes,
        // so the shell receives rp'1 unchanged; an empty database set adds no --db-include.
        assertThat(commands.get(1)).contains("--type=name", "--target='rp'\\''1'", "--target-timeline=1", "--archive-mode=preserve")
                .doesNotContain("--db-include");
        // A named restore point with an empty target is rejected with an exception.
        assertThatThrownBy(() -> executor.execute(restore(RP_NAME, "", PgbackrestArchiveMode.PRESERVE, Set.of()),
                StartRestoreResponse::new)).hasMessageContaining("target must not be empty");
    }

    @Test
    void exitCodeIsReadFromTheMarkerLineAndIsOneWithoutIt() throws Exception {
        PgBackRestProcessServiceImpl service = new PgBackRestProcessServiceImpl(new ProcessFileService(dir.toString()), null, 0);

        // The number after pgBackRestCommandExitCode= becomes the exit code, here 28.
        assertThat(service.getProcessResult(process("backup done\npgBackRestCommandExitCode=28\n")).getExitCode()).isEqualTo(28);
        // Output without the marker, as when the shell dies before echoing it, counts as exit code
        // 1.
        assertThat(service.getProcessResult(process("killed before the echo\n")).getExitCode()).isEqualTo(1);
    }

    @Test
    void theRunningCommandIsFoundAsTheRootOfTheMatchingProcessesLeavingWorkersOut() throws Exception {
        // Appending this JVM's pid makes the stanza unique, so processes of other runs cannot
        // match.
        String stanza = "root" + ProcessHandle.current().pid();
        // ':' is the bash no-op, so this text exists only to appear in command lines, shaped like
        // a command followed by the exit-code marker.
        String line = ": --stanza=" + stanza + " backup pgBackRestCommandExitCode=";
        // The worker's command line carries --process=1, and the lookup must leave it out.
        Process worker = new ProcessBuilder("bash", "-c", "sleep 30; : pgbackrest --process=1 --stanza=" + stanza
                + " backup pgBackRestCommandExitCode=0").start();
        // The outer bash and the inner bash both have the stanza and the marker in their command
        // lines, so two processes match; only the outer one, the root of the matching tree, is the
        // expected answer.
        Process root = new ProcessBuilder("bash", "-c", "bash -c 'sleep 30; " + line + "1'; " + line + "$?").start();
        try {
            ProcessFileService files = new ProcessFileService(dir.toString());
            // Registers a backup command for the stanza in the process files; getAll is expected
            // to pair it with a live OS process.
            files.create(new PgBackRestProcessContext("op", PgBackRestCommandType.START_BACKUP, stanza, "backup"));
            // Wait until the inner sleep has started, so both bash processes exist before the
            // lookup.
            while (root.descendants().noneMatch(p -> p.info().commandLine().orElse("").contains("sleep 30"))) {
                Thread.sleep(10);
            }

            assertThat(new PgBackRestProcessServiceImpl(files, null, 0).getAll())
                    .singleElement().matches(p -> p.getProcess().pid() == root.pid(), "the outer bash");
        } finally {
            // Descendants are killed before each parent so no sleep outlives the test.
            for (Process process : List.of(root, worker)) {
                process.descendants().forEach(ProcessHandle::destroyForcibly);
                process.destroyForcibly();
            }
        }
    }

    @Test
    void aCommandPastItsTimeoutIsKilledWithWhatItStarted() throws Exception {
        // The shell writes its background sleep's pid here so the test can check that grandchild
        // after the timeout.
        Path pid = dir.resolve("child.pid");
        PgBackRestProcessExecutorImpl executor = new PgBackRestProcessExecutorImpl(new PgBackRestProcessProvider(),
                new PgBackRestProcessServiceImpl(new ProcessFileService(dir.toString()), null, 0));

        // The 500 ms timeout ends long before the 30 s sleep, so the echo of the marker is never
        // reached.
        PgBackRestProcessResult result = executor.execute(new PgBackRestProcessContext("op", PgBackRestCommandType.START_BACKUP,
                "seg0", "sleep 30 & echo $! > " + pid + "; wait; echo pgBackRestCommandExitCode=$?", 500));

        // A timed-out command reports exit code 1 and an error naming the timeout.
        assertThat(result.getExitCode()).isEqualTo(1);
        assertThat(result.getError()).contains("timed out");
        // The third field of /proc/<pid>/stat is the process state, and the file vanishes once the
        // process is reaped.
        Path stat = Path.of("/proc", Files.readString(pid).trim(), "stat");
        // Poll for up to 50 × 100 ms = 5 s, since killing need not take effect at once.
        for (int i = 0; i < 50 && !ended(stat); i++) {
            Thread.sleep(100);
        }
        assertThat(ended(stat)).as("the child has ended").isTrue();
    }

    @Test
    void archiveCommandsCompareWithGphomeResolvedAndQuotesAndEscapesDropped() {
        String actual = "/usr/lib/gpdb/bin/pgbackrest --stanza=seg%c archive-push %p";

        // Double quotes are dropped, and $GPHOME must resolve to /usr/lib/gpdb in the test
        // environment for this to hold.
        assertThat(checkEquals(actual, "\"$GPHOME/bin/pgbackrest --stanza=seg%c archive-push %p\"")).isTrue();
        // Single quotes and the backslash before %c are dropped as well.
        assertThat(checkEquals(actual, "'/usr/lib/gpdb/bin/pgbackrest --stanza=seg\\%c archive-push %p'")).isTrue();
        // A literal seg1 does not match the %c placeholder, so the commands differ.
        assertThat(checkEquals(actual, "$GPHOME/bin/pgbackrest --stanza=seg1 archive-push %p")).isFalse();
    }

    @Test
    void archiveCommandIsWrappedKeepingOnlyItsOptions() {
        PgBackRestProperties properties = new PgBackRestProperties();
        properties.setArchiveWrapper("W");
        // The anonymous subclass only exposes prepareArchiveCommand; the wrapper W is the one
        // property set and every other dependency is null.
        var service = new ApplyBackupConfigServiceImpl(null, properties, null, null, null, null) {
            String wrap(String command) {
                return prepareArchiveCommand(command);
            }
        };

        // Leading environment settings, the program name and the archive-push %p subcommand are
        // dropped; the wrapper gets --wal-name %p followed by the remaining options in their
        // order.
        assertThat(service.wrap("PGOPTIONS=-cx pgbackrest --stanza=seg1 --env test.env archive-push %p"))
                .isEqualTo("W --wal-name %p --stanza=seg1 --env test.env");
        // A quoted option value containing a space stays one token, quotes included.
        assertThat(service.wrap("pgbackrest --env \"a b\" --force archive-push %p")).isEqualTo("W --wal-name %p --env \"a b\" --force");
    }

    private String configFile(String version, String excludePath) throws IOException {
        PgBackRestProperties properties = new PgBackRestProperties();
        properties.setLogPath(dir.resolve("log").toString());
        // Overriding only getPgbackrestVersion lets each call choose the version the generator
        // branches on.
        ComponentVersionService versions = new ComponentVersionService(null, null) {
            @Override
            public String getPgbackrestVersion() {
                return version;
            }
        };
        // Archive timeout 1500 ms and DB timeout 1250 ms are the values the first test expects in
        // each unit.
        ApplyBackupConfigRequest request = PgBackRestFixture.applyConfigRequest()
                .setHeaders(Headers.newBuilder().setClusterId(1))
                .setRepositoryOps(BackupRepositoryOption.newBuilder().setExcludePath(excludePath).setArchiveTimeout(1500))
                .addTimeoutOps(BackupTimeoutOption.newBuilder().setTimeoutType(TimeoutType.DB).setTimeoutMs(1250)).build();
        Path file = dir.resolve("pgbackrest-" + version + ".conf");
        new PgBackRestConfigFileGeneratorImpl(versions, properties)
                .create(new PgBackRestConfigParameter(request, file.toString(), dir.toString(), false));
        return Files.readString(file);
    }

    private PgBackRestConfigurationServiceImpl configurationService() throws IOException {
        PgBackRestProperties properties = new PgBackRestProperties();
        properties.setConfigFile(dir.resolve("pgbackrest.conf").toString());
        return new PgBackRestConfigurationServiceImpl(null, properties, null);
    }

    private static StartRestoreRequest restore(ADBM.agent.StartRestoreRequest.RestoreTargetType type, String target,
                                               PgbackrestArchiveMode archiveMode, Set<String> databases) {
        // Only type, target, archive mode and databases vary; the backup label and the other fixed
        // arguments are the same for every restore.
        return new StartRestoreRequest("op", "restore", new PgBackRestBackupConfig(1, 1, "repo1", false),
                new StanzaParam("seg0", 0), "20240101-000000F", target, 1, databases, Set.of(), false, false, 1,
                false, false, false, null, null, type, archiveMode, false);
    }

    private PgBackRestProcess process(String output) throws IOException {
        // Both files are overwritten on each call, so each getProcessResult reads only the latest
        // output.
        Path out = Files.writeString(dir.resolve("p.out"), output);
        Path err = Files.writeString(dir.resolve("p.err"), "");
        return new PgBackRestProcess("op", PgBackRestCommandType.START_BACKUP, "seg0", null, out.toFile(), err.toFile());
    }

    /**
     * Gone, or a zombie that nothing has reaped yet.
     */
    private static boolean ended(Path stat) throws IOException {
        try {
            // The state letter follows the ')' that closes the command name, and the (?s) flag
            // lets .* span the trailing newline.
            return Files.readString(stat).matches("(?s).*\\) Z .*");
        } catch (NoSuchFileException e) {
            // A missing stat file means the process is gone and reaped.
            return true;
        }
    }
}
