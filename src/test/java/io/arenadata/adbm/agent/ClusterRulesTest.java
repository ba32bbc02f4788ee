/*
 * Exercises agent services and handlers directly, outside Spring, against the local cluster and
 * against Mockito mocks. start() launches the cluster and creates one Vertx and one
 * BashCommandExecutor that all tests share, and close() shuts the Vertx down after the last test.
 * Each test gets its own temporary directory to use as a data directory. handle() plays the event
 * bus: it wraps a request in a mocked Message whose headers carry the protobuf headers as JSON,
 * and returns the first response the handler publishes. compatibility() builds the flag set that
 * chooses between ADB, ADPG and GP7 behaviour.
 */
package io.arenadata.adbm.agent;

import ADBM.agent.AwaitSegmentReadyRequest;
import ADBM.agent.ClusterInfoResponse;
import ADBM.agent.ClusterStatus;
import ADBM.agent.CommandRequest;
import ADBM.agent.CommandType;
import ADBM.agent.EmptyRequest;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;
import ADBM.common.StartPostgresRequest;
import com.netflix.appinfo.InstanceInfo;
import com.netflix.discovery.EurekaClient;
import com.netflix.discovery.shared.Application;
import io.arenadata.adbm.agent.configuration.properties.AdbmAgentProperties;
import io.arenadata.adbm.agent.configuration.properties.CompatibilityProperties;
import io.arenadata.adbm.agent.dao.adb.AdbClusterDao;
import io.arenadata.adbm.agent.dao.adb.model.SegmentConfigurationEntity;
import io.arenadata.adbm.agent.factory.CircuitBreakerFactory;
import io.arenadata.adbm.agent.grpc.AdbmGrpcResponsePublisher;
import io.arenadata.adbm.agent.handlers.MessageMetadata;
import io.arenadata.adbm.agent.handlers.ServiceHandler;
import io.arenadata.adbm.agent.handlers.impl.AwaitSegmentReadyRequestHandler;
import io.arenadata.adbm.agent.handlers.impl.StartPostgresHandler;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.agent.service.common.ClusterStateService;
import io.arenadata.adbm.agent.service.operation.ClusterInfoService;
import io.arenadata.adbm.agent.service.operation.impl.BashCommandExecutor;
import io.arenadata.adbm.agent.service.operation.impl.CheckSegmentStatusServiceImpl;
import io.arenadata.adbm.agent.service.operation.impl.SqlCommandExecutor;
import io.arenadata.adbm.agent.service.role.impl.HostRoleDetectionServiceImpl;
import io.arenadata.adbm.common.model.role.AgentRole;
import io.arenadata.adbm.common.utils.ControlData;
import io.arenadata.adbm.common.utils.FutureExecutor;
import io.arenadata.adbm.common.utils.ProtoUtil;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.MultiMap;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static io.arenadata.adbm.common.model.cluster.DatabaseClusterState.IN_ARCHIVE_RECOVERY;
import static io.arenadata.adbm.common.model.cluster.DatabaseClusterState.IN_PRODUCTION;
import static io.arenadata.adbm.common.model.cluster.DatabaseClusterState.SHUT_DOWN;
import static io.arenadata.adbm.common.model.cluster.DatabaseClusterState.STARTING_UP;
import static io.arenadata.adbm.common.model.role.AgentRole.DISPATCHER;
import static io.arenadata.adbm.common.model.role.AgentRole.EXECUTOR;
import static io.arenadata.adbm.common.model.role.AgentRole.ORPHAN;
import static io.arenadata.adbm.common.model.role.AgentRole.STANDBY;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.entry;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

/**
 * The rules the cluster jobs rest on: roles from the cluster state and the marker files, the
 * control data, when a segment counts as ready, how long a recovery waits, and the version where
 * the cluster is no Greenplum.
 */
class ClusterRulesTest {
    private static final Path MASTER = TestCluster.dataDir("master/gpseg-1");
    private static final Path MIRROR = TestCluster.dataDir("mirror/gpseg0");
    /**
     * Shared by every test; closed once in close().
     */
    private static Vertx vertx;
    private static BashCommandExecutor bash;

    /**
     * JUnit injects a new empty directory for each test.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void start() {
        // The cluster must be running before any test reads the real data directories.
        TestCluster.start();
        vertx = Vertx.vertx();
        bash = new BashCommandExecutor(new FutureExecutor(vertx));
    }

    @AfterAll
    static void close() {
        vertx.close();
    }

    @Test
    void detectsRolesFromTheStateOfTheMasterDataDirectory() throws Exception {
        // The master data dir passed to the constructor is empty, because getClusterState is given
        // the directory explicitly; the running mirror reports archive recovery.
        assertThat(new ClusterStateService(bash, "").getClusterState(MIRROR.toString())).contains(IN_ARCHIVE_RECOVERY);
        assertThat(roles(MASTER.toString())).containsExactlyInAnyOrder(DISPATCHER, EXECUTOR);
        assertThat(roles(MIRROR.toString())).containsExactlyInAnyOrder(STANDBY, EXECUTOR);
        // A directory that does not exist yields ORPHAN alone.
        assertThat(roles(dir.resolve("gone").toString())).containsExactly(ORPHAN);

        ClusterStateService state = mock(ClusterStateService.class);
        // Consecutive stubs: the first call sees an empty master dir, the second the temp dir.
        when(state.getMasterDataDir()).thenReturn("", dir.toString());
        when(state.getClusterState(dir.toString())).thenReturn(Optional.of(STARTING_UP));
        HostRoleDetectionServiceImpl roles = new HostRoleDetectionServiceImpl(state, compatibility(true, false, true));
        // With no master dir the host is only an executor; on the second call a master in
        // STARTING_UP makes it ORPHAN.
        assertThat(roles.getRoles()).containsExactly(EXECUTOR);
        assertThat(roles.getRoles()).containsExactly(ORPHAN);
    }

    @Test
    void detectsRolesBeforeAForcedRestoreFromMarkerFiles() throws Exception {
        // The temp dir plays the master data dir, and its marker files decide the roles.
        ClusterStateService state = new ClusterStateService(bash, dir.toString());
        HostRoleDetectionServiceImpl gp7 = new HostRoleDetectionServiceImpl(state, compatibility(true, false, true));
        HostRoleDetectionServiceImpl gp6 = new HostRoleDetectionServiceImpl(state, compatibility(true, false, false));

        // GP6 and GP7 differ only in which marker they read: recovery.conf or standby.signal.
        assertThat(gp6.getRolesBeforeForceRestore()).containsExactlyInAnyOrder(DISPATCHER, EXECUTOR);
        Files.writeString(dir.resolve("recovery.conf"), "standby_mode = 'off'\n");
        // standby_mode off leaves GP6 a dispatcher.
        assertThat(gp6.getRolesBeforeForceRestore()).containsExactlyInAnyOrder(DISPATCHER, EXECUTOR);
        Files.writeString(dir.resolve("recovery.conf"), "primary_conninfo = 'port=1'\nstandby_mode = 'on'\n");
        assertThat(gp6.getRolesBeforeForceRestore()).containsExactlyInAnyOrder(STANDBY, EXECUTOR);
        // GP7 ignores recovery.conf even with standby_mode on.
        assertThat(gp7.getRolesBeforeForceRestore()).containsExactlyInAnyOrder(DISPATCHER, EXECUTOR);
        Files.createFile(dir.resolve("standby.signal"));
        assertThat(gp7.getRolesBeforeForceRestore()).containsExactlyInAnyOrder(STANDBY, EXECUTOR);
    }

    @Test
    void parsesControlDataAtTheFirstColon() {
        // Each line splits at its first colon and both sides are trimmed, so the time value keeps
        // its own colons and \r is dropped; blank lines and lines without a colon are skipped, and
        // entry order is kept.
        assertThat(ControlData.parseControlData("pg_control version number:            1300\n"
                + "pg_control last modified:             Tue 01 Oct 2024 10:00:00 AM UTC\r\n"
                + "\nno colon here\n"
                + "Database cluster state:               in production\n"
                + "Latest checkpoint's TimeLineID:       3"))
                .containsExactly(entry("pg_control version number", "1300"),
                        entry("pg_control last modified", "Tue 01 Oct 2024 10:00:00 AM UTC"),
                        entry("Database cluster state", "in production"),
                        entry("Latest checkpoint's TimeLineID", "3"));
    }

    @Test
    void segmentIsReadyOnlyWhenItsCheckAnswersZero() throws Exception {
        // The ADPG requests below point at this directory.
        Files.createFile(dir.resolve("postmaster.pid"));
        CompatibilityProperties adb = compatibility(true, false, true);
        // The check must answer 0; the running mirror answers 64 and so counts as not ready.
        AdbmGrpcResponse mirror = awaitSegmentReady(adb, readyRequest(MIRROR, TestCluster.MIRROR_PORT, false));
        // No instance exists at this path, so the output reports it dead and both executed
        // commands are recorded.
        AdbmGrpcResponse dead = awaitSegmentReady(adb, readyRequest(dir.resolve("gone"), TestCluster.PRIMARY_PORT, false));

        assertThat(mirror.getSuccess()).isFalse();
        assertThat(mirror.getError(0).getMessage()).contains("port: " + TestCluster.MIRROR_PORT + " is not ready yet. Response code: 64");
        assertThat(dead.getSuccess()).isFalse();
        assertThat(new JsonObject(dead.getJsonBody()).getString("out")).contains("is dead");
        assertThat(dead.getCommandsList()).hasSize(2);

        // on ADPG a restored instance is ready once its recovery-ready file exists, whatever pg_isready says
        CompatibilityProperties adpg = compatibility(false, true, false);
        // Port 1 has no server, so only the recovery-ready file can make this request succeed.
        AwaitSegmentReadyRequest byFile = readyRequest(dir, 1, true);
        // readyRequest sets the cluster id to this process's pid, giving
        // /tmp/adbm-adpgc-<pid>-recovery.ready.
        Path file = Path.of("/tmp/adbm-adpgc-" + byFile.getHeaders().getClusterId() + "-recovery.ready");
        assertThat(awaitSegmentReady(adpg, byFile).getError(0).getMessage()).contains("Response code: 1");
        Files.createFile(file);
        try {
            assertThat(awaitSegmentReady(adpg, byFile).getSuccess()).isTrue();
        } finally {
            // The file is removed even on failure, so a later run starts without it.
            Files.delete(file);
        }
    }

    @Test
    void startsPostgresThatIsReadyOnlyAfterPgCtlStoppedWaiting() throws Exception {
        // an archive recovery whose restore_command takes a second outlasts the second pg_ctl waits
        TestCluster.run("initdb", "-D", dir.toString(), "-A", "trust", "--no-sync");
        // A free port and a socket directory inside the temp dir keep it apart from the test
        // cluster; the restore_command sleeps 1 s and then fails.
        Files.writeString(dir.resolve("postgresql.conf"), "port = " + TestManager.freePort() + "\nunix_socket_directories = '"
                + dir + "'\nrestore_command = 'sleep 1; false'\n", StandardOpenOption.APPEND);
        // recovery.signal puts the new instance into archive recovery at start.
        Files.createFile(dir.resolve("recovery.signal"));
        try {
            AdbmGrpcResponse response = handle(publisher -> new StartPostgresHandler(publisher, mock(CacheMessageService.class),
                    bash, new ClusterStateService(bash, dir.toString()), new CircuitBreakerFactory(vertx, 20, 1000)),
                    StartPostgresRequest.newBuilder().setState("in production").build(), Headers.newBuilder().setOperationId("start").build());

            // Success means the handler kept checking the state after pg_ctl had returned.
            assertThat(response.getSuccess()).as(response.toString()).isTrue();
        } finally {
            // An immediate stop tears the instance down without waiting for a checkpoint.
            TestCluster.run("pg_ctl", "-D", dir.toString(), "stop", "-m", "immediate");
        }
    }

    @Test
    void primariesAreReadyOnZeroAndMirrorsOnSixtyFour() {
        // A mutable map, so the codes can be changed later: 7000 master, 7001 primary, 7002 and
        // 7003 mirrors.
        Map<Integer, String> exitCodes = new HashMap<>(Map.of(7000, "0", 7001, "0", 7002, "64", 7003, "0"));
        BashCommandExecutor probes = mock(BashCommandExecutor.class);
        // The probe mock answers with the code stored for the port it finds after "-p " in the
        // command.
        when(probes.execute(any(CommandRequest.class))).thenAnswer(call -> {
            Matcher port = Pattern.compile("-p (\\d+)").matcher(call.<CommandRequest>getArgument(0).getCommand(0));
            // find() must run before group() can be read.
            port.find();
            return Future.succeededFuture(new JsonObject().put("out", exitCodes.get(Integer.parseInt(port.group(1)))));
        });
        AdbClusterDao dao = mock(AdbClusterDao.class);
        // the mirror on port 7003 is on a host without an agent, so it is not asked
        when(dao.getSegmentConfiguration()).thenReturn(Future.succeededFuture(List.of(segment(1, -1, "p", 7000, "host1"),
                segment(2, 0, "p", 7001, "host1"), segment(3, 0, "m", 7002, "host1"), segment(4, 1, "m", 7003, "host2"))));
        // "ADBM AGENT" is the application registered below with an instance on host1, so only
        // host1's segments are probed.
        CheckSegmentStatusServiceImpl service = checkSegmentStatus(probes, mock(SqlCommandExecutor.class), dao, vertx, "ADBM AGENT");
        EmptyRequest request = EmptyRequest.getDefaultInstance();

        assertThat(service.isMirrorPresent().result()).isTrue();
        // Primaries answer 0 and the host1 mirror answers 64, so both checks pass.
        assertThat(completion(service.checkStatus(request))).succeedsWithin(Duration.ofSeconds(10));
        assertThat(completion(service.checkMirrorStatus(request))).succeedsWithin(Duration.ofSeconds(10));
        // Now the primary answers 64 and the mirror 0; each check fails naming only its wrong
        // segment, the master at 7000 still answers 0, and dbId 4 on host2 is never probed.
        exitCodes.putAll(Map.of(7001, "64", 7002, "0"));
        assertThat(completion(service.checkStatus(request))).failsWithin(Duration.ofSeconds(10))
                .withThrowableThat().withMessageContaining("dbId=2").withMessageNotContaining("dbId=1");
        assertThat(completion(service.checkMirrorStatus(request))).failsWithin(Duration.ofSeconds(10))
                .withThrowableThat().withMessageContaining("dbId=3").withMessageNotContaining("dbId=4");
        // an agent that is not in the registry yet asks no mirror
        assertThat(completion(checkSegmentStatus(probes, mock(SqlCommandExecutor.class), dao, vertx, "NEW AGENT")
                .checkMirrorStatus(request))).succeedsWithin(Duration.ofSeconds(10));
    }

    @Test
    void waitsTheGracePeriodOrTheConfiguredTimeWhenItCannotBeRead() {
        List<Long> delays = new ArrayList<>();
        Vertx timers = mock(Vertx.class);
        // The timer runs its handler at once, so startWait is already complete when succeeded() is
        // checked.
        when(timers.setTimer(anyLong(), any())).thenAnswer(call -> {
            delays.add(call.getArgument(0));
            call.<Handler<Long>>getArgument(1).handle(1L);
            return 1L;
        });
        SqlCommandExecutor sql = mock(SqlCommandExecutor.class);
        // Four consecutive answers: setting "7", a null setting, a row without a setting, and a
        // failed query.
        when(sql.execute(any())).thenReturn(Future.succeededFuture(setting("7")),
                Future.succeededFuture(setting(null)),
                Future.succeededFuture(new JsonObject().put("rows", new JsonArray().add(new JsonArray()))),
                Future.failedFuture("server closed the connection"));
        CheckSegmentStatusServiceImpl service = checkSegmentStatus(mock(BashCommandExecutor.class), sql, mock(AdbClusterDao.class), timers,
                "ADBM AGENT");

        for (int i = 0; i < 4; i++) {
            // startWait succeeds in all four cases, including when the query fails.
            assertThat(service.startWait(EmptyRequest.getDefaultInstance()).succeeded()).isTrue();
        }

        // "7" becomes 7 000 ms; every other case falls back to the configured 30 s as 30 000 ms.
        assertThat(delays).containsExactly(7_000L, 30_000L, 30_000L, 30_000L);
    }

    @Test
    void readsTheVersionFromPgCtlWhereTheClusterIsNoGreenplum() throws Exception {
        ClusterStateService state = mock(ClusterStateService.class);
        // The state is mocked as SHUT_DOWN, so the cluster counts as down.
        when(state.getClusterState()).thenReturn(Optional.of(SHUT_DOWN));
        SqlCommandExecutor sql = mock(SqlCommandExecutor.class);
        // ADPG flags, so the version does not come from a Greenplum query.
        ClusterInfoService adpg = new ClusterInfoService(bash, sql, new AdbmAgentProperties(), state, compatibility(false, true, false));

        ClusterInfoResponse info = completion(adpg.getInfo(CommandType.SQL)).get(30, TimeUnit.SECONDS);

        assertThat(info.getVersion()).matches("15\\.\\d+");
        assertThat(info.getStatus()).isEqualTo(ClusterStatus.CLUSTER_DOWN);
        // Even though SQL was requested, the SQL executor was never called.
        verifyNoInteractions(sql);
        when(state.getClusterState()).thenReturn(Optional.of(IN_PRODUCTION));
        // The status follows the mocked state: IN_PRODUCTION gives CLUSTER_UP.
        assertThat(completion(adpg.getInfo(CommandType.BASH)).get(30, TimeUnit.SECONDS).getStatus()).isEqualTo(ClusterStatus.CLUSTER_UP);
    }

    private static Set<AgentRole> roles(String masterDataDir) {
        // Runs role detection with ADB and GP7 flags against a real state read of the given
        // directory.
        return new HostRoleDetectionServiceImpl(new ClusterStateService(bash, masterDataDir), compatibility(true, false, true)).getRoles();
    }

    private static CompatibilityProperties compatibility(boolean adb, boolean adpg, boolean gp7) {
        CompatibilityProperties compatibility = new CompatibilityProperties();
        compatibility.setAdb(adb);
        compatibility.setAdpg(adpg);
        compatibility.setGp7(gp7);
        return compatibility;
    }

    private static AwaitSegmentReadyRequest readyRequest(Path dataDir, int port, boolean byFile) {
        // The cluster id is this process's pid, which the recovery-ready file name is built from.
        return AwaitSegmentReadyRequest.newBuilder()
                .setHeaders(Headers.newBuilder().setOperationId("ready").setClusterId(ProcessHandle.current().pid()))
                .setPostgresPath(dataDir.toString()).setHost("localhost").setPort(port).setUseRecoveryReadyFile(byFile).build();
    }

    private static AdbmGrpcResponse awaitSegmentReady(CompatibilityProperties compatibility, AwaitSegmentReadyRequest request)
            throws Exception {
        // A breaker built with 3 and 100, far smaller than the 20 and 1000 the start test uses.
        return handle(publisher -> new AwaitSegmentReadyRequestHandler(publisher, mock(CacheMessageService.class), bash,
                new CircuitBreakerFactory(vertx, 3, 100), compatibility), request, request.getHeaders());
    }

    /**
     * Hands the request to the handler as the event bus does and returns what it publishes.
     */
    @SuppressWarnings("unchecked")
    private static <T> AdbmGrpcResponse handle(Function<AdbmGrpcResponsePublisher, ServiceHandler<T>> handler, T request,
                                               Headers headers) throws Exception {
        // Completed by the first publish; later calls to complete do nothing.
        CompletableFuture<AdbmGrpcResponse> published = new CompletableFuture<>();
        AdbmGrpcResponsePublisher publisher = mock(AdbmGrpcResponsePublisher.class);
        when(publisher.publish(any())).thenAnswer(call -> {
            published.complete(call.getArgument(0));
            return Future.succeededFuture();
        });
        // A raw mock of Message, which is the unchecked conversion the annotation suppresses.
        Message<T> message = mock(Message.class);
        when(message.body()).thenReturn(request);
        // The headers travel as protobuf JSON under the MessageMetadata.HEADERS key.
        when(message.headers()).thenReturn(MultiMap.caseInsensitiveMultiMap()
                .add(MessageMetadata.HEADERS.getHeader(), ProtoUtil.protobufToJson(headers)));
        handler.apply(publisher).handle(message);
        // Throws TimeoutException if the handler publishes nothing within 30 s.
        return published.get(30, TimeUnit.SECONDS);
    }

    private static CheckSegmentStatusServiceImpl checkSegmentStatus(BashCommandExecutor bash, SqlCommandExecutor sql,
                                                                    AdbClusterDao dao, Vertx vertx, String agentName) {
        AdbmAgentProperties properties = new AdbmAgentProperties();
        // 30 here is the source of the 30 000 ms fallback delay.
        properties.setWaitTimeBeforeRecoverSeg(30);
        Application agents = new Application("ADBM AGENT");
        // The registry lists one agent instance on host1; agentName is passed on separately.
        agents.addInstance(InstanceInfo.Builder.newBuilder().setAppName("ADBM AGENT").setHostName("host1").build());
        EurekaClient eureka = mock(EurekaClient.class);
        when(eureka.getApplication("ADBM AGENT")).thenReturn(agents);
        return new CheckSegmentStatusServiceImpl(bash, sql, dao, vertx, properties, eureka, agentName);
    }

    private static SegmentConfigurationEntity segment(int dbId, int content, String role, int port, String host) {
        // preferredRole equals role, and mode s with status u, for every segment built here.
        return SegmentConfigurationEntity.builder().dbId(dbId).segmentId(content).role(role).preferredRole(role)
                .mode("s").status("u").port(port).host(host).build();
    }

    private static JsonObject setting(String value) {
        // One result set with one row whose only column is "setting".
        return new JsonObject().put("rows", new JsonArray().add(new JsonArray().add(new JsonObject().put("setting", value))));
    }

    private static <T> CompletableFuture<T> completion(Future<T> future) {
        // Converts the Vert.x future so AssertJ's future assertions and get with a timeout can be
        // used.
        return future.toCompletionStage().toCompletableFuture();
    }
}
