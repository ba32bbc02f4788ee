/*
 * Shared setup for the pgBackRest tests: constant stanzas, config and paths for the test cluster,
 * plus helpers that send agent requests and wait for their answers. The agent answers
 * asynchronously, so each request carries headers with an operation id and the answer is taken
 * from AgentTestBase.MANAGER under that id; call and awaitResult wrap this and skip progress
 * readings. configure and backup are synchronized and guarded by static flags, so only the first
 * caller in a JVM does the work; backup always runs configure first. A flag is set only after
 * success, so a failed attempt is retried by the next caller.
 */
package io.arenadata.adbm.agent;

import ADBM.agent.ApplyBackupConfigRequest;
import ADBM.agent.BackupConfigParam;
import ADBM.agent.Stanza;
import ADBM.agent.StartBackupRequest;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.util.JsonFormat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Configures pgBackRest through applyConfig once per test run: the stanzas seg-1 (master) and
 * seg0 (primary segment 0) of the test cluster, archiving to a posix repository in target/repo.
 */
public final class PgBackRestFixture {
    /**
     * Config id 1 and repository hash repo1; tests that need other settings copy it with another
     * id and keep the hash.
     */
    public static final BackupConfigParam CONFIG = BackupConfigParam.newBuilder().setBackupConfigId(1).setRepoHash("repo1").build();
    public static final Stanza MASTER = Stanza.newBuilder().setName("seg-1").setSegmentId(-1).setRole("p").setPrefix("seg")
            .setPort(TestCluster.MASTER_PORT).setDataPath(TestCluster.dataDir("master/gpseg-1").toString()).build();
    public static final Stanza SEGMENT = Stanza.newBuilder().setName("seg0").setSegmentId(0).setRole("p").setPrefix("seg")
            .setPort(TestCluster.PRIMARY_PORT).setDataPath(TestCluster.dataDir("primary/gpseg0").toString()).build();
    /**
     * Master first, then the segment: responses with one entry or command per stanza follow this
     * order.
     */
    public static final List<Stanza> STANZAS = List.of(MASTER, SEGMENT);
    /** Where table restore puts its temporary instances, which the temp stanzas name. */
    public static final Path TABLE_RESTORE_DIR = TestCluster.DIR.resolveSibling("table-restore");
    /**
     * The same stanza names as MASTER and SEGMENT, but on ports MASTER_PORT + 10 and + 11 with
     * data paths under TABLE_RESTORE_DIR.
     */
    public static final List<Stanza> TEMP_STANZAS = List.of(
            MASTER.toBuilder().setPort(TestCluster.MASTER_PORT + 10).setDataPath(TABLE_RESTORE_DIR.resolve("seg-1/data").toString()).build(),
            SEGMENT.toBuilder().setPort(TestCluster.MASTER_PORT + 11).setDataPath(TABLE_RESTORE_DIR.resolve("seg0/data").toString()).build());

    public static final Path REPO = TestCluster.DIR.resolveSibling("repo");
    public static final String DATABASE = "tdb";
    public static final String RESTORE_POINT = "test_rp";

    /**
     * Read and written only inside the synchronized methods.
     */
    private static boolean configured;
    private static boolean backedUp;

    private PgBackRestFixture() {
    }

    /**
     * The applyConfig request of the test cluster, without headers.
     */
    public static ApplyBackupConfigRequest.Builder applyConfigRequest() {
        try {
            ApplyBackupConfigRequest.Builder request = ApplyBackupConfigRequest.newBuilder();
            // %s in the JSON is replaced by the REPO path, which the merge puts into the posix
            // storage config; the JSON covers only options, not stanzas or headers.
            JsonFormat.parser().merge("""
                    {"repositoryOps": {"storage": {"storageType": "POSIX",
                                                   "storageConfig": [{"name": "path", "value": "%s"}]}},
                     "generalOps": {"fullNum": 2, "diffNum": 2, "bundleLimit": 2, "bundleLimitUnit": "LMiB",
                                    "bundleSize": 20, "bundleSizeUnit": "MiB",
                                    "consoleLogLevel": {"logLevel": "INFO"}, "fileLogLevel": {"logLevel": "INFO"}},
                     "compressionOps": {"compressionType": "LZ4", "level": 1, "bufferSize": 1, "bufferSizeUnit": "MiB",
                                        "processMax": 2},
                     "runOps": {"fastStart": "y"}}
                    """.formatted(REPO), request);
            // Config and both stanza lists are added after parsing; callers add headers and may
            // replace any part.
            return request.setBackupConfigParam(CONFIG).addAllStanza(STANZAS).addAllTempStanza(TEMP_STANZAS);
        } catch (InvalidProtocolBufferException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Headers of a new operation on timeline 1 of cluster 1.
     */
    public static Headers headers() {
        // The base headers with timeline 1 and cluster 1 set on top.
        return AgentTestBase.headers().toBuilder().setTimelineId(1).setClusterId(1).build();
    }

    public static synchronized void configure() {
        if (!configured) {
            Headers headers = headers();
            // The answer arrives asynchronously, so the result is taken from MANAGER under the
            // same operation id.
            AgentTestBase.agent().applyConfig(applyConfigRequest().setHeaders(headers).build());
            AdbmGrpcResponse response = AgentTestBase.MANAGER.awaitResponse(headers.getOperationId());
            assertThat(response.getSuccess()).as(response.toString()).isTrue();
            configured = true;
        }
    }

    /**
     * Backs both stanzas up once per test run, after filling database tdb of the master and of the
     * segment with public.t1 (5 rows) and s1.items_a (3 rows); the restore point test_rp follows
     * the backup.
     */
    public static synchronized void backup() {
        configure();
        if (!backedUp) {
            for (int port : List.of(TestCluster.MASTER_PORT, TestCluster.PRIMARY_PORT)) {
                // Drop and create again, so a rerun against the same cluster starts from the same
                // 5 and 3 rows.
                psql(port, "postgres", "drop database if exists " + DATABASE);
                psql(port, "postgres", "create database " + DATABASE);
                psql(port, DATABASE, "create table t1 (id int primary key, v text);"
                        + " insert into t1 select i, 'v' || i from generate_series(1, 5) i;"
                        + " create schema s1; create table s1.items_a (id serial, name text);"
                        + " insert into s1.items_a (name) values ('a'), ('b'), ('c')");
            }
            Headers headers = headers();
            AgentTestBase.agent().startBackup(StartBackupRequest.newBuilder().setHeaders(headers)
                    .addAllStanza(STANZAS).setBackupConfigParam(CONFIG).build());
            // A backup sends progress readings first; awaitResult returns only its final result.
            AdbmGrpcResponse response = awaitResult(headers.getOperationId());
            assertThat(response.getSuccess()).as(response.toString()).isTrue();
            for (int port : List.of(TestCluster.MASTER_PORT, TestCluster.PRIMARY_PORT)) {
                // The restore point is created after the backup; pg_switch_wal closes the WAL
                // segment that holds it, so it can be archived and reached by a restore.
                psql(port, "postgres", "select pg_create_restore_point('" + RESTORE_POINT + "'); select pg_switch_wal()");
            }
            backedUp = true;
        }
    }

    public static void psql(int port, String database, String sql) {
        // -X skips the user's psqlrc; ON_ERROR_STOP=1 makes psql exit with an error status when a
        // statement fails.
        TestCluster.run("psql", "-X", "-q", "-v", "ON_ERROR_STOP=1", "-h", "localhost", "-p", String.valueOf(port),
                "-d", database, "-c", sql);
    }

    /**
     * The unaligned output of a query.
     */
    public static String query(int port, String database, String sql) {
        try {
            // -At prints unaligned rows without headers, so a single value comes back as bare
            // text; stderr goes to the test's own output.
            Process process = new ProcessBuilder("psql", "-X", "-At", "-v", "ON_ERROR_STOP=1", "-h", "localhost",
                    "-p", String.valueOf(port), "-d", database, "-c", sql).redirectError(ProcessBuilder.Redirect.INHERIT).start();
            // All of stdout is read before waitFor, so a long output cannot fill the pipe and
            // stall psql.
            String output = new String(process.getInputStream().readAllBytes()).trim();
            // A non-zero exit fails the test, with the SQL as the description.
            assertThat(process.waitFor()).as(sql).isZero();
            return output;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sends one request under new {@link #headers()} and waits for its result.
     */
    public static AdbmGrpcResponse call(Consumer<Headers> rpc) {
        // The rpc must send its request with these headers, since the result is awaited under
        // their operation id.
        Headers headers = headers();
        rpc.accept(headers);
        return awaitResult(headers.getOperationId());
    }

    /**
     * The result of an operation, past the progress readings that a backup or restore sends under
     * its operation id meanwhile.
     */
    public static AdbmGrpcResponse awaitResult(String operationId) {
        AdbmGrpcResponse response = AgentTestBase.MANAGER.awaitResponse(operationId);
        // Progress readings share the operation id with the result, so each one is discarded until
        // a response that is not progress arrives.
        while (isProgress(response)) {
            response = AgentTestBase.MANAGER.awaitResponse(operationId);
        }
        return response;
    }

    public static boolean isProgress(AdbmGrpcResponse response) {
        // A progress reading is told apart only by its body starting with {"type":.
        return response.getJsonBody().startsWith("{\"type\":");
    }

    /**
     * The label of the first full backup of the stanza in target/repo.
     */
    public static String backupLabel(String stanza) {
        try {
            // Multiline, so ^ matches at each line start; a full backup label is eight digits, a
            // dash, six digits and F, followed by =, and find returns the first such line in the
            // file.
            Matcher label = Pattern.compile("(?m)^(\\d{8}-\\d{6}F)=")
                    .matcher(Files.readString(REPO.resolve("backup").resolve(stanza).resolve("backup.info")));
            assertThat(label.find()).as("a full backup of " + stanza).isTrue();
            return label.group(1);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
