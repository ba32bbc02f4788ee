/*
 * Drives a running agent over gRPC against the local cluster of one master, one primary and one
 * mirror that TestCluster provides. Plain queries return their answer directly. Operations that
 * carry headers answer the test manager instead, so call() builds headers, sends the request and
 * blocks in MANAGER.awaitResponse on that operation id. Tests that stop instances bring them back
 * in finally through restoreCluster, which runs the start script and then waits until the mirror
 * replicates synchronously again, so later tests find the cluster as before. psql() shells out to
 * read single values from an instance.
 */
package io.arenadata.adbm.agent;

import ADBM.agent.ActualizeRolesResponse;
import ADBM.agent.AwaitDatabaseStateRequest;
import ADBM.agent.AwaitDatabaseTimelineIdRequest;
import ADBM.agent.AwaitMirrorSyncedRequest;
import ADBM.agent.AwaitSegmentReadyRequest;
import ADBM.agent.ClusterInfoRequest;
import ADBM.agent.ClusterInfoResponse;
import ADBM.agent.ClusterStatus;
import ADBM.agent.CommandRequest;
import ADBM.agent.CommandType;
import ADBM.agent.GetControlDataRequest;
import ADBM.agent.GetPgSettingRequest;
import ADBM.agent.RecoverClusterRequest;
import ADBM.agent.RecoverSegmentRequest;
import ADBM.agent.SegmentConfiguration;
import ADBM.agent.Stanza;
import ADBM.common.AdbmGrpcCommand;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;
import ADBM.common.StartPostgresRequest;
import com.google.protobuf.Empty;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;

import static io.arenadata.adbm.agent.TestCluster.MASTER_PORT;
import static io.arenadata.adbm.agent.TestCluster.MIRROR_PORT;
import static io.arenadata.adbm.agent.TestCluster.PRIMARY_PORT;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;

/**
 * The cluster jobs on the stand-in cluster: information, catalog and roles, the awaits, and the
 * starts and recoveries, each of which leaves the cluster as it found it.
 */
class ClusterJobsTest extends AgentTestBase {
    /**
     * Data directories of the three instances, matched against the data dirs the agent reports for
     * its segments.
     */
    private static final Path MASTER = TestCluster.dataDir("master/gpseg-1");
    private static final Path PRIMARY = TestCluster.dataDir("primary/gpseg0");
    private static final Path MIRROR = TestCluster.dataDir("mirror/gpseg0");

    @Test
    void answersClusterInfoFromTheDatabaseAndFromPgCtl() {
        // The same request in two command types: SQL asks the running database, BASH takes another
        // path.
        ClusterInfoResponse sql = agent().getClusterInfo(ClusterInfoRequest.newBuilder().setType(CommandType.SQL).build());
        ClusterInfoResponse bash = agent().getClusterInfo(ClusterInfoRequest.newBuilder().setType(CommandType.BASH).build());

        assertThat(sql.getVersion()).startsWith("PostgreSQL 15");
        // The start time is epoch milliseconds, so it must be positive and already in the past.
        assertThat(sql.getStartTime()).isPositive().isLessThan(System.currentTimeMillis());
        assertThat(sql.getStatus()).isEqualTo(ClusterStatus.CLUSTER_UP);
        // The BASH path reports a bare version string, unlike the "PostgreSQL 15" text the SQL
        // path returns.
        assertThat(bash.getVersion()).isEqualTo("7.1.0");
        assertThat(bash.getStatus()).isEqualTo(ClusterStatus.CLUSTER_UP);
    }

    @Test
    void answersASettingAndFailsForAnUnknownOne() {
        assertThat(agent().getPgSetting(GetPgSettingRequest.newBuilder().setName("port").build()).getValue())
                .isEqualTo(String.valueOf(MASTER_PORT));
        // An unknown setting surfaces to the client as INTERNAL, carrying the "No value present"
        // message that Optional.get throws on an empty Optional.
        assertThatThrownBy(() -> agent().getPgSetting(GetPgSettingRequest.newBuilder().setName("no_such_setting").build()))
                .isInstanceOfSatisfying(StatusRuntimeException.class, e -> {
                    assertThat(e.getStatus().getCode()).isEqualTo(Status.Code.INTERNAL);
                    assertThat(e.getStatus().getDescription()).isEqualTo("No value present");
                });
    }

    @Test
    void listsDatabasesAndSegments() throws Exception {
        // The database list includes postgres but leaves out template1.
        assertThat(agent().getDatabases(Empty.getDefaultInstance()).getDatabasesList()).contains("postgres").doesNotContain("template1");

        String host = InetAddress.getLocalHost().getHostName();
        // containsExactly fixes the order by dbId: the master with content -1 and mode n, then
        // primary and mirror of content 0 with mode s, all up on this host.
        assertThat(agent().getAdbSegmentConfigurations(Empty.getDefaultInstance()).getSegmentsList())
                .extracting(SegmentConfiguration::getDbId, SegmentConfiguration::getContent, SegmentConfiguration::getRole,
                        SegmentConfiguration::getMode, SegmentConfiguration::getStatus, SegmentConfiguration::getPort,
                        SegmentConfiguration::getHostname, SegmentConfiguration::getDataDir)
                .containsExactly(tuple(1, -1, "p", "n", "u", MASTER_PORT, host, MASTER.toString()),
                        tuple(2, 0, "p", "s", "u", PRIMARY_PORT, host, PRIMARY.toString()),
                        tuple(3, 0, "m", "s", "u", MIRROR_PORT, host, MIRROR.toString()));
    }

    @Test
    void actualizesRolesIntoTheRegistry() throws Exception {
        // Without marker files the master host holds the dispatcher and executor roles.
        assertThat(agent().actualizeRoles(Empty.getDefaultInstance()).getRolesList()).containsExactlyInAnyOrder("DISPATCHER", "EXECUTOR");

        // before a forced restore the role comes from the marker file alone
        Path signal = Files.createFile(MASTER.resolve("standby.signal"));
        try {
            // The forced variant must read the standby.signal file created above rather than the
            // running cluster's state.
            ActualizeRolesResponse forced = agent().actualizeRolesForcibly(Empty.getDefaultInstance());

            assertThat(forced.getRolesList()).containsExactlyInAnyOrder("STANDBY", "EXECUTOR");
            // Set order is not fixed, so the pattern accepts both orders of the two roles in the
            // registration JSON.
            assertThat(REGISTRY.awaitRegistration("STANDBY")).containsPattern("\"serverRoles\":\"(STANDBY, EXECUTOR|EXECUTOR, STANDBY)\"");
        } finally {
            Files.delete(signal);
            // After the marker is deleted the roles are actualized again, so the registry returns
            // to DISPATCHER for later tests.
            agent().actualizeRoles(Empty.getDefaultInstance());
        }
    }

    @Test
    void parsesControlDataOfADataDirectory() {
        // Segment id -1 in the headers is what the error entry is attributed to when the directory
        // cannot be read.
        AdbmGrpcResponse response = call(h -> agent().getControlData(GetControlDataRequest.newBuilder()
                .setHeaders(h.toBuilder().addSegmentIds(-1)).setDataDir(MASTER.toString()).build()));
        // A directory that does not exist must fail instead of returning empty control data.
        AdbmGrpcResponse missing = call(h -> agent().getControlData(GetControlDataRequest.newBuilder()
                .setHeaders(h.toBuilder().addSegmentIds(-1)).setDataDir(MASTER + "-missing").build()));

        JsonObject controlData = new JsonObject(response.getJsonBody());
        assertThat(controlData.getString("Database cluster state")).isEqualTo("in production");
        // The master has never been promoted, so its checkpoint is still on timeline 1.
        assertThat(controlData.getString("Latest checkpoint's TimeLineID")).isEqualTo("1");
        assertThat(missing.getSuccess()).isFalse();
        assertThat(missing.getError(0).getSegmentId()).isEqualTo(-1);
    }

    @Test
    void returnsQueryRowsAsStrings() {
        // Two commands in one request; the body's "rows" holds one array per command, each an
        // array of row objects.
        AdbmGrpcResponse response = call(h -> agent().executeCommand(CommandRequest.newBuilder().setHeaders(h)
                .setType(CommandType.SQL)
                .addCommand("select 1 as one, null as nothing, pg_postmaster_start_time() as started;")
                .addCommand("select datname from pg_database where datname like 'template%' order by 1").build()));

        JsonArray rows = new JsonObject(response.getJsonBody()).getJsonArray("rows");
        JsonObject first = rows.getJsonArray(0).getJsonObject(0);
        assertThat(first.getString("one")).isEqualTo("1");
        // A null column is kept as a key with a null value rather than dropped from the row.
        assertThat(first.containsKey("nothing")).isTrue();
        assertThat(first.getValue("nothing")).isNull();
        // A timestamp column comes back as text that ZonedDateTime can parse.
        assertThat(ZonedDateTime.parse(first.getString("started"))).isBefore(ZonedDateTime.now());
        // The second command's rows keep the order of its ORDER BY.
        assertThat(rows.getJsonArray(1).encode()).isEqualTo("[{\"datname\":\"template0\"},{\"datname\":\"template1\"}]");
    }

    @Test
    void awaitsTheDatabaseStateAndTimeline() {
        // This operation is sent first but its response is read only at the end, so it runs while
        // the other awaits are served.
        Headers wrongTimeline = headers();
        // The master stays on timeline 1, so this await can only end in failure.
        agent().awaitDatabaseTimelineId(AwaitDatabaseTimelineIdRequest.newBuilder().setHeaders(wrongTimeline)
                .setPort(MASTER_PORT).setTimelineId(2).build());

        assertThat(call(h -> agent().awaitDatabaseState(AwaitDatabaseStateRequest.newBuilder().setHeaders(h)
                .setState("in production").build())).getSuccess()).isTrue();
        assertThat(call(h -> agent().awaitDatabaseTimelineId(AwaitDatabaseTimelineIdRequest.newBuilder().setHeaders(h)
                .setPort(MASTER_PORT).setTimelineId(1).build())).getSuccess()).isTrue();
        // Timing the unknown state shows the agent rejects "flying" within 5 s instead of waiting
        // for it.
        long start = System.currentTimeMillis();
        assertThat(call(h -> agent().awaitDatabaseState(AwaitDatabaseStateRequest.newBuilder().setHeaders(h)
                .setState("flying").build())).getSuccess()).isFalse();
        assertThat(System.currentTimeMillis() - start).isLessThan(5_000);

        // By now the timeline-2 await has given up and reported its failure to the manager.
        AdbmGrpcResponse failed = MANAGER.awaitResponse(wrongTimeline.getOperationId());
        assertThat(failed.getSuccess()).isFalse();
        assertThat(failed.getError(0).getMessage()).contains("is not on timeline 2");
    }

    @Test
    void awaitsAReadySegmentAndASyncedMirror() throws Exception {
        String host = InetAddress.getLocalHost().getHostName();
        // A ready primary yields success and records two executed commands.
        AdbmGrpcResponse ready = call(h -> agent().awaitSegmentReady(AwaitSegmentReadyRequest.newBuilder().setHeaders(h)
                .setPostgresPath(PRIMARY.toString()).setHost(host).setPort(PRIMARY_PORT).build()));
        // With a mirror the check queries pg_stat_replication on the primary.
        AdbmGrpcResponse synced = call(h -> agent().awaitMirrorSynced(AwaitMirrorSyncedRequest.newBuilder().setHeaders(h)
                .setHasMirror(true).setHost(host).setPort(PRIMARY_PORT).build()));
        // With hasMirror false nothing runs; the response holds only a placeholder command text.
        AdbmGrpcResponse noMirror = call(h -> agent().awaitMirrorSynced(AwaitMirrorSyncedRequest.newBuilder().setHeaders(h)
                .setHasMirror(false).setHost(host).setPort(PRIMARY_PORT).build()));

        assertThat(ready.getSuccess()).isTrue();
        assertThat(ready.getCommandsList()).hasSize(2);
        assertThat(synced.getSuccess()).isTrue();
        assertThat(synced.getCommands(0).getCommand()).contains("pg_stat_replication");
        assertThat(noMirror.getSuccess()).isTrue();
        assertThat(noMirror.getCommandsList()).extracting(AdbmGrpcCommand::getCommand)
                .containsExactly("No command was executed due to lack of mirror");
    }

    @Test
    void startsTheStoppedMasterAndAwaitsItsState() {
        // The master is stopped in fast mode, and the finally block restarts whatever is still
        // down.
        stop(MASTER);
        try {
            AdbmGrpcResponse response = call(h -> agent().startPostgresWithStateCheck(StartPostgresRequest.newBuilder()
                    .setHeaders(h).setState("in production").build()));

            assertThat(response.getSuccess()).isTrue();
            assertThat(psql(MASTER_PORT, "select 1")).isEqualTo("1");
        } finally {
            restoreCluster();
        }
    }

    @Test
    void rebuildsTheStoppedMirror() throws Exception {
        stop(MIRROR);
        // A stray file in the stopped mirror's directory shows whether recovery rebuilt the
        // directory from scratch.
        Path stale = Files.createFile(MIRROR.resolve("stale"));
        try {
            AdbmGrpcResponse response = call(h -> agent().recoverCluster(RecoverClusterRequest.newBuilder().setHeaders(h).build()));

            assertThat(response.getSuccess()).as(response.toString()).isTrue();
            // The commands run in this order: an FTS probe request, then gprecoverseg with -F for
            // a full recovery.
            assertThat(response.getCommandsList()).extracting(AdbmGrpcCommand::getCommand)
                    .containsExactly("SELECT gp_request_fts_probe_scan();", "gprecoverseg -aF -vvv");
            // A full recovery replaces the mirror's data directory, so the stray file is gone.
            assertThat(stale).doesNotExist();
            assertThat(mirrorSynced()).isTrue();
        } finally {
            restoreCluster();
        }
    }

    @Test
    void startsTheStoppedInstancesOfTheStanzas() {
        // Both instances of content 0 are down before the stanzas ask to start them.
        stop(MIRROR);
        stop(PRIMARY);
        try {
            AdbmGrpcResponse response = call(h -> agent().recoverSegment(RecoverSegmentRequest.newBuilder().setHeaders(h)
                    .addStanza(Stanza.newBuilder().setName("seg0").setPort(PRIMARY_PORT).setDataPath(PRIMARY.toString()))
                    .addStanza(Stanza.newBuilder().setName("seg0m").setPort(MIRROR_PORT).setDataPath(MIRROR.toString()))
                    .build()));

            assertThat(response.getSuccess()).as(response.toString()).isTrue();
            assertThat(response.getCommandsList()).hasSize(2);
            // The primary started by the agent runs with archive_mode off.
            assertThat(psql(PRIMARY_PORT, "show archive_mode")).isEqualTo("off");
            // The mirror comes back as a standby still in recovery.
            assertThat(psql(MIRROR_PORT, "select pg_is_in_recovery()")).isEqualTo("t");
        } finally {
            // Both instances are stopped again so that restoreCluster starts them the way the
            // cluster script does.
            stop(MIRROR);
            stop(PRIMARY);
            restoreCluster();
        }
    }

    /**
     * Lets a test pass a lambda that sends one request with the headers call() builds.
     */
    private interface Call {
        void send(Headers headers);
    }

    private static AdbmGrpcResponse call(Call call) {
        // Headers come from the base class; only their operation id is used to match the response.
        Headers headers = headers();
        call.send(headers);
        return MANAGER.awaitResponse(headers.getOperationId());
    }

    private static void stop(Path dataDir) {
        // -w makes pg_ctl return only after the shutdown has finished.
        TestCluster.run("pg_ctl", "-D", dataDir.toString(), "stop", "-m", "fast", "-w");
    }

    /**
     * Starts what is down as the cluster script does and waits until the mirror streams synchronously again.
     */
    private static void restoreCluster() {
        // The start script gets the cluster directory and the master port; restoreCluster then
        // asserts the mirror is in sync.
        TestCluster.run(Path.of("stubs", "greenplum", "start-cluster.sh").toString(), TestCluster.DIR.toString(),
                String.valueOf(MASTER_PORT));
        assertThat(mirrorSynced()).isTrue();
    }

    private static boolean mirrorSynced() {
        // 60 tries 500 ms apart, about 30 s, before reporting false.
        for (int i = 0; i < 60; i++) {
            // The whole output is compared, so this is true only when exactly one replication row
            // reads sync.
            if ("sync".equals(psql(PRIMARY_PORT, "select sync_state from pg_stat_replication"))) {
                return true;
            }
            sleep();
        }
        return false;
    }

    private static String psql(int port, String sql) {
        try {
            // -X skips psqlrc and -At prints bare unaligned values, so a one-value query yields
            // just that value; stderr is merged so errors come back as the string.
            Process process = new ProcessBuilder("psql", "-X", "-At", "-h", "localhost", "-p", String.valueOf(port),
                    "-d", "postgres", "-c", sql).redirectErrorStream(true).start();
            // The output is read fully before waitFor, so the child cannot stall on a full pipe.
            String out = new String(process.getInputStream().readAllBytes()).trim();
            process.waitFor();
            return out;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } catch (InterruptedException e) {
            // The interrupt flag is set again before the exception is wrapped.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }
}
