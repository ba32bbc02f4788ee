/*
 * Drives the agent's backup, repository-check, terminate and restore jobs against real pgBackRest
 * and checks their JSON bodies, the commands they report and the files they leave. Each request
 * goes through PgBackRestFixture.call, which sends it under fresh headers and waits for the final
 * response, skipping progress readings. Most tests first call PgBackRestFixture.backup or
 * configure, which run once per test run, so the tests share one repository and one full backup
 * per stanza. Tests that need other settings write their own config under another backup config id
 * (2, 3 or 4), so config 1 stays as the fixture set it. The compatibility bean is shared with the
 * agent, so withGp7 always puts its flag back.
 */
package io.arenadata.adbm.agent;

import ADBM.agent.ApplyBackupConfigRequest;
import ADBM.agent.BackupConfigParam;
import ADBM.agent.BackupRunOption;
import ADBM.agent.CheckStanzaExistsRequest;
import ADBM.agent.CheckTimelineMatchRequest;
import ADBM.agent.CleanupBackupRequest;
import ADBM.agent.CreateBackupConfigFilesRequest;
import ADBM.agent.GetBackupInfoRequest;
import ADBM.agent.SegmentBackupInfo;
import ADBM.agent.Stanza;
import ADBM.agent.StartBackupRequest;
import ADBM.agent.StartRestoreRequest;
import ADBM.agent.TerminateRequest;
import ADBM.agent.VerifyBackupRequest;
import ADBM.agent.VerifyRestorePointRequest;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;
import io.arenadata.adbm.agent.configuration.properties.CompatibilityProperties;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestCommandType;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcess;
import io.arenadata.adbm.agent.pgbackrest.process.PgBackRestProcessProvider;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.FileSystemUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import static io.arenadata.adbm.agent.PgBackRestFixture.CONFIG;
import static io.arenadata.adbm.agent.PgBackRestFixture.MASTER;
import static io.arenadata.adbm.agent.PgBackRestFixture.SEGMENT;
import static io.arenadata.adbm.agent.PgBackRestFixture.STANZAS;
import static io.arenadata.adbm.agent.PgBackRestFixture.call;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * The backup, repository, terminate and restore jobs on the shared backup of the test stanzas, with
 * real pgBackRest. Restores go to directories of their own; a backup killed here is expired again.
 */
@Order(100)
class PgBackRestBackupJobsTest extends AgentTestBase {
    /**
     * A copy of SEGMENT renamed ghost with segment id 9; no config or backup ever creates it, so
     * it is the negative case for the existence and timeline checks.
     */
    private static final Stanza GHOST = SEGMENT.toBuilder().setName("ghost").setSegmentId(9).build();

    /**
     * The same bean the agent reads; withGp7 changes its gp7 flag for one call only.
     */
    @Autowired
    private CompatibilityProperties compatibility;
    /**
     * Tracked pgBackRest processes; the terminate test adds an entry that has already ended to see
     * how terminate reports it.
     */
    @Autowired
    private PgBackRestProcessProvider processes;

    @Test
    void getBackupInfoGivesTheInfoOfEachStanzaAndOfOneSet() {
        PgBackRestFixture.backup();
        String label = PgBackRestFixture.backupLabel("seg0");

        // One request lists both stanzas with no set; the other names only seg0 and one backup
        // set, so the two can be compared.
        AdbmGrpcResponse all = call(h -> agent().getBackupInfo(GetBackupInfoRequest.newBuilder().setHeaders(h)
                .addAllStanza(STANZAS).setBackupConfigParam(CONFIG).build()));
        AdbmGrpcResponse set = call(h -> agent().getBackupInfo(GetBackupInfoRequest.newBuilder().setHeaders(h)
                .addStanza(SEGMENT).setBackupConfigParam(CONFIG).setSet(label).build()));

        assertThat(all.getSuccess()).as(all.toString()).isTrue();
        // Each element of the body holds one stanza's info as a string under "output", which info
        // parses.
        assertThat(new JsonArray(all.getJsonBody()).stream().map(r -> info((JsonObject) r).getString("name")))
                .containsExactlyInAnyOrder("seg-1", "seg0");
        assertThat(set.getCommands(0).getCommand()).contains("--set=" + label, "--stanza=seg0");
        JsonArray backups = info(new JsonArray(set.getJsonBody()).getJsonObject(0)).getJsonArray("backup");
        // With --set the info lists only that backup, although the repository may hold more.
        assertThat(backups).hasSize(1);
        assertThat(backups.getJsonObject(0).getString("label")).isEqualTo(label);
    }

    @Test
    void verifyBackupChecksTheSet() {
        PgBackRestFixture.backup();
        String label = PgBackRestFixture.backupLabel("seg0");

        AdbmGrpcResponse response = call(h -> agent().verifyBackup(VerifyBackupRequest.newBuilder().setHeaders(h)
                .addStanza(SEGMENT).setBackupConfigParam(CONFIG).setSet(label).build()));

        assertThat(response.getSuccess()).as(response.toString()).isTrue();
        assertThat(response.getCommands(0).getCommand()).contains(" verify", "--set=" + label);
    }

    @Test
    void verifyRestorePointChecksTheRepositoryOfEachStanza() {
        PgBackRestFixture.backup();

        AdbmGrpcResponse response = call(h -> agent().verifyRestorePoint(VerifyRestorePointRequest.newBuilder()
                .setHeaders(h).addAllStanza(STANZAS).setBackupConfigParam(CONFIG)
                .setTarget(PgBackRestFixture.RESTORE_POINT).build()));

        assertThat(response.getSuccess()).as(response.toString()).isTrue();
        assertThat(response.getCommandsList()).hasSize(2);
    }

    @Test
    void checkStanzaExistsTellsWhichStanzasTheRepositoryHas() {
        // configure alone is enough here: the stanzas are created when the config is applied,
        // before any backup.
        PgBackRestFixture.configure();

        AdbmGrpcResponse response = call(h -> agent().checkStanzaExists(CheckStanzaExistsRequest.newBuilder()
                .setHeaders(h).addAllStanza(STANZAS).addStanza(GHOST).setBackupConfigParam(CONFIG).build()));

        assertThat(response.getSuccess()).as(response.toString()).isTrue();
        // The body maps each requested stanza name to whether the repository has it, so ghost
        // reads false.
        assertThat(new JsonObject(response.getJsonBody()))
                .isEqualTo(new JsonObject().put("seg-1", true).put("seg0", true).put("ghost", false));
    }

    @Test
    void checkTimelineFindsTheClusterAndTheRepositoryOnTimelineOne() {
        PgBackRestFixture.backup();

        AdbmGrpcResponse response = call(h -> agent().checkTimelineOfClusterAndRepositoryMatch(CheckTimelineMatchRequest
                .newBuilder().setHeaders(h).addAllStanza(STANZAS).setBackupConfigParam(CONFIG).build()));

        assertThat(response.getSuccess()).as(response.toString()).isTrue();
        // One element per stanza in request order, each pairing the cluster's and the repository's
        // timeline as "cluster/repository".
        assertThat(new JsonArray(response.getJsonBody()).stream().map(JsonObject.class::cast)
                .map(t -> t.getInteger("clusterTimeline") + "/" + t.getInteger("repositoryTimeline"))).containsExactly("1/1", "1/1");
    }

    @Test
    void checkTimelineFailsForAStanzaThatDoesNotExist() {
        PgBackRestFixture.configure();

        AdbmGrpcResponse response = call(h -> agent().checkTimelineOfClusterAndRepositoryMatch(CheckTimelineMatchRequest
                .newBuilder().setHeaders(h).addStanza(GHOST).setBackupConfigParam(CONFIG).build()));

        // ghost has no archived WAL, so the check fails with an error instead of reporting a
        // timeline.
        assertThat(response.getSuccess()).isFalse();
        assertThat(response.getError(0).getMessage()).contains("No archived WAL in the repository for stanza ghost");
    }

    @Test
    void terminateKillsARunningBackupInGp7AndKillModes() throws Exception {
        PgBackRestFixture.backup();
        // without a fast start the backup waits for a spread checkpoint, which dirty buffers make last minutes
        for (int port : List.of(TestCluster.MASTER_PORT, TestCluster.PRIMARY_PORT)) {
            // 10000 rows in a new database on master and primary make the dirty buffers that
            // stretch the spread checkpoint; finally drops the database again.
            PgBackRestFixture.psql(port, "postgres", "create database tdb_slow");
            PgBackRestFixture.psql(port, "tdb_slow", "create table s as select generate_series(1, 10000) i");
        }
        try {
            // Config id 2 turns fast start off only for this test; config 1 keeps fastStart y for
            // the others.
            BackupConfigParam slow = writeConfig(2, STANZAS, c -> c.setRunOps(BackupRunOption.newBuilder().setFastStart("n")));
            Headers backup = PgBackRestFixture.headers();
            // Sent directly rather than through call, since call would block until the backup ends
            // and the test needs it still running.
            agent().startBackup(StartBackupRequest.newBuilder().setHeaders(backup).addAllStanza(STANZAS)
                    .setBackupConfigParam(slow).build());

            // The first response under the backup's operation id must be a progress reading with
            // two entries, one per stanza.
            AdbmGrpcResponse reading = MANAGER.awaitResponse(backup.getOperationId());
            assertThat(PgBackRestFixture.isProgress(reading)).as(reading.toString()).isTrue();
            assertThat(new JsonObject(reading.getJsonBody()).getJsonArray("progress")).hasSize(2);

            // In gp7 mode, with only MASTER named, the message names the seg-1 backup and not
            // seg0, and the reported command is a kill -9.
            AdbmGrpcResponse gp7 = withGp7(true, () -> call(h -> agent().terminate(TerminateRequest.newBuilder()
                    .setHeaders(h).addStanza(MASTER).setBackupConfigParam(slow).build())));
            assertThat(gp7.getSuccess()).as(gp7.toString()).isTrue();
            assertThat(new JsonObject(gp7.getJsonBody()).getString("message")).contains("START_BACKUP:seg-1").doesNotContain("seg0");
            assertThat(gp7.getCommands(0).getCommand()).startsWith("kill -9 ");

            // a tracked process that has ended already is left out of the message
            PgBackRestProcess ended = new PgBackRestProcess("ended", PgBackRestCommandType.START_BACKUP, "seg0", null, null, null);
            processes.add(ended);
            // This request names no stanza and no config; the message must name the still-running
            // seg0 backup and carry none of the ended entry's null fields.
            AdbmGrpcResponse kill = call(h -> agent().terminate(TerminateRequest.newBuilder().setHeaders(h).setKill(true).build()));
            // Removed right after the call, so the entry is tracked only while terminate runs.
            processes.remove(ended);
            assertThat(kill.getSuccess()).as(kill.toString()).isTrue();
            assertThat(new JsonObject(kill.getJsonBody()).getString("message")).contains("START_BACKUP:seg0").doesNotContain("null");

            // Once killed, the backup operation's final result is a failure.
            assertThat(PgBackRestFixture.awaitResult(backup.getOperationId()).getSuccess()).isFalse();
            // STOP ended the readings: a running poll would send one within its 5 s period
            drainResponses(backup.getOperationId(), 2);
            // Six seconds is longer than the 5 s poll period, so a timeout here shows that no
            // reading arrives any more.
            assertThatThrownBy(() -> awaitResponse(backup.getOperationId(), 6)).isInstanceOf(TimeoutException.class);
        } finally {
            // the drop's checkpoint also ends the spread one
            for (int port : List.of(TestCluster.MASTER_PORT, TestCluster.PRIMARY_PORT)) {
                PgBackRestFixture.psql(port, "postgres", "drop database if exists tdb_slow");
            }
        }
    }

    @Test
    void cleanupBackupExpiresByTheRetentionWhichKeepsTheBackup() {
        PgBackRestFixture.backup();
        String label = PgBackRestFixture.backupLabel("seg0");

        AdbmGrpcResponse response = call(h -> agent().cleanupBackup(CleanupBackupRequest.newBuilder().setHeaders(h)
                .addAllStanza(STANZAS).setBackupConfigParam(CONFIG).build()));

        assertThat(response.getSuccess()).as(response.toString()).isTrue();
        // One expire per stanza; the fixture's retention (fullNum 2) keeps the single full backup,
        // so the label is unchanged afterwards.
        assertThat(response.getCommandsList()).hasSize(2).allMatch(c -> c.getCommand().contains(" expire;"));
        assertThat(PgBackRestFixture.backupLabel("seg0")).isEqualTo(label);
    }

    @Test
    void terminateWithoutKillStopsAndStartsTheStanzas() throws Exception {
        PgBackRestFixture.configure();

        // With gp7 off and no kill flag, terminate reports one command per stanza, each containing
        // " start;".
        AdbmGrpcResponse response = withGp7(false, () -> call(h -> agent().terminate(TerminateRequest.newBuilder()
                .setHeaders(h).addAllStanza(STANZAS).setBackupConfigParam(CONFIG).build())));

        assertThat(response.getSuccess()).as(response.toString()).isTrue();
        assertThat(response.getCommandsList()).hasSize(2).allMatch(c -> c.getCommand().contains(" start;"));
        // Once the stanzas are started again, this directory must hold no file ending in .stop.
        try (Stream<Path> locks = Files.list(Path.of("/tmp/adbm/1/repo1"))) {
            assertThat(locks).noneMatch(p -> p.toString().endsWith(".stop"));
        }
    }

    @Test
    void startRestoreRestoresTheBackupImmediatelyButNotWithoutASet() throws Exception {
        PgBackRestFixture.backup();
        Path dir = restoreDir("immediate");
        // A copy of SEGMENT whose data path is the empty restore directory, so the restore writes
        // there and not into the live primary.
        Stanza stanza = SEGMENT.toBuilder().setDataPath(dir.toString()).build();
        BackupConfigParam config = writeConfig(3, List.of(stanza), c -> c);
        try {
            // An empty set is rejected before anything is written, which the still-empty directory
            // confirms.
            AdbmGrpcResponse noSet = restore(config, stanza, "", r -> r);
            assertThat(noSet.getSuccess()).isFalse();
            assertThat(noSet.getError(0).getMessage()).contains("set must not be empty");
            assertThat(dir).isEmptyDirectory();

            AdbmGrpcResponse response = restore(config, stanza, PgBackRestFixture.backupLabel("seg0"), r -> r);

            assertThat(response.getSuccess()).as(response.toString()).isTrue();
            // With no target type in the request, the restore stops as soon as the backup is
            // consistent: type immediate, current timeline, no --target.
            assertThat(response.getCommands(0).getCommand()).contains("--type=immediate", "--target-timeline=current")
                    .doesNotContain("--target=");
            JsonObject detail = new JsonObject(response.getJsonBody()).getJsonArray("restoreDetails").getJsonObject(0);
            assertThat(detail.getString("stanza")).isEqualTo("seg0");
            assertThat(detail.getBoolean("mirror")).isFalse();
            // recovery.signal and recovery_target = 'immediate' put the restored instance into
            // recovery; postgresql.conf must equal the live primary's.
            assertThat(dir.resolve("recovery.signal")).exists();
            assertThat(dir.resolve("postgresql.auto.conf")).content().contains("recovery_target = 'immediate'");
            assertThat(dir.resolve("postgresql.conf")).hasSameTextualContentAs(TestCluster.dataDir("primary/gpseg0/postgresql.conf"));
            // 5 is the row count the fixture inserted into t1 before the backup.
            assertThat(PgBackRestFixture.query(startRestored(dir), PgBackRestFixture.DATABASE, "select count(*) from t1"))
                    .isEqualTo("5");
        } finally {
            // Runs even when an assertion fails, so no restored server keeps running and the
            // directory is removed.
            stopRestored(dir);
        }
    }

    @Test
    void startRestoreOfAMirrorStopsAtTheRestorePointWithArchivingOff() throws Exception {
        PgBackRestFixture.backup();
        Path dir = restoreDir("rp");
        // Role "m" marks the stanza as a mirror; config id 4 names only it.
        Stanza mirror = SEGMENT.toBuilder().setRole("m").setDataPath(dir.toString()).build();
        BackupConfigParam config = writeConfig(4, List.of(mirror), c -> c);
        try {
            // RP_NAME with the fixture's restore point and timeline 1 turns into --type=name, a
            // quoted --target and --target-timeline=1.
            AdbmGrpcResponse response = restore(config, mirror, PgBackRestFixture.backupLabel("seg0"), r -> r
                    .setRestoreTargetType(StartRestoreRequest.RestoreTargetType.RP_NAME)
                    .setRestorePointName(PgBackRestFixture.RESTORE_POINT).setPostgresTimeLineId(1));

            assertThat(response.getSuccess()).as(response.toString()).isTrue();
            assertThat(response.getCommands(0).getCommand()).contains("--type=name", "--target='test_rp'", "--target-timeline=1");
            // For a mirror the restore appends archive_mode = off as the last line of
            // postgresql.conf.
            assertThat(Files.readAllLines(dir.resolve("postgresql.conf"))).last().isEqualTo("archive_mode = off");

            assertThat(PgBackRestFixture.query(startRestored(dir), PgBackRestFixture.DATABASE, "select count(*) from t1"))
                    .isEqualTo("5");
            // The restored server's own log must show that recovery stopped at test_rp rather than
            // at the end of the WAL.
            try (Stream<Path> logs = Files.list(dir.resolve("log"))) {
                assertThat(logs.map(PgBackRestBackupJobsTest::read))
                        .anyMatch(log -> log.contains("recovery stopping at restore point \"test_rp\""));
            }
        } finally {
            stopRestored(dir);
        }
    }

    /**
     * Saves the flag, sets the wanted value, runs the job and restores the saved value in finally,
     * even when the job throws; the caller gets the job's result.
     */
    private <T> T withGp7(boolean gp7, Supplier<T> job) {
        boolean configured = compatibility.isGp7();
        compatibility.setGp7(gp7);
        try {
            return job.get();
        } finally {
            compatibility.setGp7(configured);
        }
    }

    /**
     * Writes config files of the given id for the stanzas through createBackupConfigFiles.
     */
    private static BackupConfigParam writeConfig(int backupConfigId, List<Stanza> stanzas,
                                                 UnaryOperator<ApplyBackupConfigRequest.Builder> options) {
        // A copy of CONFIG that differs only in the id, so the repository hash stays repo1 and the
        // new config reads the same repository.
        BackupConfigParam param = CONFIG.toBuilder().setBackupConfigId(backupConfigId).build();
        // The stanza list is replaced before options runs, so options sees the caller's stanzas; c
        // -> c keeps the fixture's defaults.
        AdbmGrpcResponse response = call(h -> agent().createBackupConfigFiles(CreateBackupConfigFilesRequest.newBuilder()
                .setHeaders(h).setConfig(options.apply(PgBackRestFixture.applyConfigRequest().setBackupConfigParam(param)
                        .clearStanza().addAllStanza(stanzas))).build()));
        assertThat(response.getSuccess()).as(response.toString()).isTrue();
        return param;
    }

    private static AdbmGrpcResponse restore(BackupConfigParam config, Stanza stanza, String set,
                                            UnaryOperator<StartRestoreRequest.Builder> options) {
        // One process and a single segment backup name; options runs last, so it can set the
        // target type or override these.
        return call(h -> agent().startRestore(options.apply(StartRestoreRequest.newBuilder().setHeaders(h)
                .setBackupConfigParam(config).setProcessCount(1)
                .addSegmentBackupNames(SegmentBackupInfo.newBuilder().setStanza(stanza).setBackupName(set))).build()));
    }

    private static Path restoreDir(String name) throws IOException {
        // restore/<name> next to the cluster directory; deleting it first clears anything an
        // earlier run left behind.
        Path dir = TestCluster.DIR.resolveSibling("restore").resolve(name);
        FileSystemUtils.deleteRecursively(dir);
        Files.createDirectories(dir);
        // postgres refuses to start on a data directory that others can read, so the directory is
        // made owner-only.
        Files.setPosixFilePermissions(dir, PosixFilePermissions.fromString("rwx------"));
        return dir;
    }

    /**
     * Starts a restored data directory on a free port, with no archiving into the test repository, and waits until its
     * recovery has ended; returns the port.
     */
    private static int startRestored(Path dir) throws InterruptedException {
        // A free port so the restored instance does not clash with the running cluster.
        int port = TestManager.freePort();
        // archive_mode=off on the command line keeps the restored instance from pushing WAL into
        // the shared repository; -w waits for the start to finish.
        TestCluster.run("pg_ctl", "-D", dir.toString(), "-l", dir.resolve("restore.log").toString(), "-o",
                "-p " + port + " -c archive_mode=off", "start", "-w");
        // Polls up to 60 times, 500 ms apart (about 30 s), until pg_is_in_recovery() returns f;
        // after that the port is returned even if recovery is still running.
        for (int i = 0; i < 60 && !"f".equals(PgBackRestFixture.query(port, "postgres", "select pg_is_in_recovery()")); i++) {
            Thread.sleep(500);
        }
        return port;
    }

    private static void stopRestored(Path dir) throws IOException {
        // postmaster.pid exists only if the server was started, so a test that failed before the
        // start just deletes the directory.
        if (Files.exists(dir.resolve("postmaster.pid"))) {
            TestCluster.run("pg_ctl", "-D", dir.toString(), "stop", "-m", "immediate");
        }
        FileSystemUtils.deleteRecursively(dir);
    }

    /**
     * The info JSON of one stanza from a response of getBackupInfo.
     */
    private static JsonObject info(JsonObject response) {
        // "output" holds a JSON array as text; its first element is the stanza's info.
        return new JsonArray(response.getString("output")).getJsonObject(0);
    }

    private static String read(Path file) {
        try {
            // Rethrows IOException unchecked so the method can be used inside Stream.map.
            return Files.readString(file);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static AdbmGrpcResponse awaitResponse(String operationId, int seconds) throws Exception {
        // MANAGER.awaitResponse is called here with no timeout, so it runs on its own thread and
        // Future.get bounds the wait; when time runs out the TimeoutException reaches the caller.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<AdbmGrpcResponse> response = executor.submit(() -> MANAGER.awaitResponse(operationId));
        try {
            return response.get(seconds, TimeUnit.SECONDS);
        } finally {
            // Cancel with interrupt and shutdownNow, so the waiting thread does not outlive a
            // timed-out call.
            response.cancel(true);
            executor.shutdownNow();
        }
    }

    /**
     * Discards responses until one wait of the given seconds gets nothing, so it always takes at
     * least that long.
     */
    private static void drainResponses(String operationId, int seconds) throws Exception {
        try {
            while (true) {
                awaitResponse(operationId, seconds);
            }
        } catch (TimeoutException e) {
            // nothing more arrived
        }
    }
}
