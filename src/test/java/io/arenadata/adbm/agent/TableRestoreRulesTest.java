/*
 * Checks the rules of TableRestoreServiceImpl.fetchData without a cluster. PgBackRestClient and
 * BashCommandExecutor are Mockito mocks, and the config service is mocked to return a temp
 * pgBackRest config written for each test. FutureExecutor and CircuitBreakerFactory are real and
 * run on one Vertx shared by the class. Each test scripts the mocks, builds a request with
 * request(), blocks on fetch() for at most 30 seconds, and then inspects the JSON body and the
 * per-segment errors.
 */
package io.arenadata.adbm.agent;

import ADBM.agent.BackupConfigParam;
import ADBM.agent.CommandRequest;
import ADBM.agent.FetchDataForRestoreRequest;
import ADBM.agent.SegmentBackupInfo;
import ADBM.agent.Stanza;
import ADBM.common.AdbmGrpcError;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.arenadata.adbm.agent.configuration.properties.TableProperties;
import io.arenadata.adbm.agent.factory.CircuitBreakerFactory;
import io.arenadata.adbm.agent.pgbackrest.client.PgBackRestClient;
import io.arenadata.adbm.agent.pgbackrest.dto.request.StartRestoreRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.response.StartRestoreResponse;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestExecutorStatus;
import io.arenadata.adbm.agent.service.config.PgBackRestConfigurationService;
import io.arenadata.adbm.agent.service.operation.impl.BashCommandExecutor;
import io.arenadata.adbm.agent.service.operation.impl.TableRestoreServiceImpl;
import io.arenadata.adbm.common.utils.FutureExecutor;
import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * The rules the fetch of a table restore rests on, on the service with pgBackRest and the shell stood in for:
 * ports from the temp config, batches of processCount stanzas, the table condition, one error per failed stanza.
 */
class TableRestoreRulesTest {
    /**
     * Created once before all tests and closed after them. Every service instance runs on it.
     */
    private static Vertx vertx;

    /**
     * JUnit gives each test method a fresh directory, so both the config and the restore directory
     * start empty.
     */
    @TempDir
    Path dir;

    private final PgBackRestClient pgBackRest = mock(PgBackRestClient.class);
    private final BashCommandExecutor bash = mock(BashCommandExecutor.class);
    private TableRestoreServiceImpl service;

    @BeforeAll
    static void startVertx() {
        vertx = Vertx.vertx();
    }

    @AfterAll
    static void closeVertx() {
        vertx.close();
    }

    @BeforeEach
    void createService() throws Exception {
        // The config has sections for stanzas seg-1, seg0 and seg1, with ports 7000, 7001 and
        // 7002. It has no seg2, which the port test relies on.
        Path tempConfig = Files.writeString(dir.resolve("pgbackrest_temp.conf"),
                "[global]\nrepo1-type=posix\n\n[seg-1]\npg1-port=7000\n\n[seg0]\npg1-port=7001\n\n[seg1]\npg1-port=7002\n");
        PgBackRestConfigurationService configs = mock(PgBackRestConfigurationService.class);
        // The stub answers only these exact arguments, which agree with backup config id 1 and
        // timeline id 1 in request(). Any other call gets Mockito's default null.
        when(configs.getConfigFilePath(1, 1, true)).thenReturn(tempConfig);
        service = new TableRestoreServiceImpl(new TableProperties(), new FutureExecutor(vertx), pgBackRest, bash,
                new CircuitBreakerFactory(vertx, 40, 500), configs, new ObjectMapper());
    }

    @Test
    void takesThePortsOfTheStanzasFromTheTempConfigAndFailsForAStanzaItLacks() throws Exception {
        // Segments -1, 0 and 2 become stanzas seg-1, seg0 and seg2, and seg2 has no section in the
        // config.
        AdbmGrpcResponse response = fetch(request(2, List.of(-1, 0, 2), "t*"));

        assertThat(response.getSuccess()).isFalse();
        // The port map lists every section of the config, including seg1, which was not requested.
        assertThat(new JsonObject(response.getJsonBody()).getJsonObject("stanzaPorts").getMap())
                .isEqualTo(Map.of("seg-1", 7000, "seg0", 7001, "seg1", 7002));
        // A single missing stanza fails every requested segment, with errors in request order and
        // all carrying the same message naming seg2.
        assertThat(response.getErrorList()).extracting(AdbmGrpcError::getSegmentId).containsExactly(-1, 0, 2);
        assertThat(response.getErrorList()).extracting(AdbmGrpcError::getMessage)
                .containsOnly("No port mapping was found for stanza(s) [seg2]");
    }

    @Test
    void restoresProcessCountStanzasAtOnceAndReportsEachFailedStanza() throws Exception {
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        // seg-1 waits up to 10 seconds for seg0 to start. overlapped becomes true only if the two
        // restores run at the same time.
        CountDownLatch segmentStarted = new CountDownLatch(1);
        AtomicBoolean overlapped = new AtomicBoolean();
        // Every restore fails with exit code 1 and "no backup set", so each stanza reports an
        // error.
        when(pgBackRest.restore(any())).thenAnswer(invocation -> {
            StartRestoreRequest restore = invocation.getArgument(0);
            String stanza = restore.getStanzaParam().getStanza();
            events.add("start " + stanza);
            if (stanza.equals("seg0")) {
                segmentStarted.countDown();
            } else if (stanza.equals("seg-1")) {
                overlapped.set(segmentStarted.await(10, TimeUnit.SECONDS));
            }
            events.add("end " + stanza);
            StartRestoreResponse response = new StartRestoreResponse();
            response.setStanzaParam(restore.getStanzaParam());
            response.setStatus(PgBackRestExecutorStatus.ERROR);
            response.setExitCode(1);
            response.setMessage("no backup set");
            return response;
        });

        // With processCount 2 and three segments, seg-1 and seg0 form the first batch and seg1
        // forms the second.
        AdbmGrpcResponse response = fetch(request(2, List.of(-1, 0, 1), "t*"));

        assertThat(overlapped).isTrue();
        // seg1 must start after both stanzas of the first batch have ended, so no two batches
        // overlap.
        assertThat(events.indexOf("start seg1")).isGreaterThan(events.indexOf("end seg-1")).isGreaterThan(events.indexOf("end seg0"));
        assertThat(response.getSuccess()).isFalse();
        // Each error reads "segment <id> (stanza <name>), exit code <code>: <message>", taken from
        // the restore response.
        assertThat(response.getErrorList()).extracting(AdbmGrpcError::getSegmentId, AdbmGrpcError::getMessage).containsExactlyInAnyOrder(
                tuple(-1, "segment -1 (stanza seg-1), exit code 1: no backup set"),
                tuple(0, "segment 0 (stanza seg0), exit code 1: no backup set"),
                tuple(1, "segment 1 (stanza seg1), exit code 1: no backup set"));
    }

    @Test
    void matchesTablesOfTheNamedSchemaOrOfPublicWithStarAsWildcardAndQuotesDropped() throws Exception {
        StartRestoreResponse restored = new StartRestoreResponse();
        restored.setStatus(PgBackRestExecutorStatus.OK);
        when(pgBackRest.restore(any())).thenReturn(restored);
        // Structured commands succeed with empty output. String commands return "0", except the
        // table query, which is recognised by recovery_filter.json and returns "1".
        when(bash.execute(any(CommandRequest.class))).thenReturn(Future.succeededFuture(new JsonObject().put("out", "")));
        List<String> tableQueries = Collections.synchronizedList(new ArrayList<>());
        when(bash.execute(anyString())).thenAnswer(invocation -> {
            String command = invocation.getArgument(0);
            if (command.contains("recovery_filter.json")) {
                tableQueries.add(command);
                return Future.succeededFuture("1");
            }
            return Future.succeededFuture("0");
        });

        // The filter traces as follows: "s1/items_*" becomes schema s1 with pattern items_%; "t*"
        // has no slash, so it goes to public as t%; "o'k" loses its quote and becomes public ok.
        AdbmGrpcResponse response = fetch(request(1, List.of(0), "s1/items_*", "t*", "o'k"));

        // The single query ORs one ilike pair per filter.
        assertThat(tableQueries).singleElement().asString().contains("and ((pgn.nspname ilike 's1' and pgc.relname ilike 'items_%')"
                + " OR (pgn.nspname ilike 'public' and pgc.relname ilike 't%')"
                + " OR (pgn.nspname ilike 'public' and pgc.relname ilike 'ok'))");
        // The scripted "1" is reported as a failure of the oid query, so the fetch ends there with
        // one error for segment 0.
        assertThat(response.getErrorList()).extracting(AdbmGrpcError::getSegmentId, AdbmGrpcError::getMessage)
                .containsExactly(tuple(0, "Get table oids command failed: 1"));
    }

    private AdbmGrpcResponse fetch(FetchDataForRestoreRequest request) throws Exception {
        // Converts the Vert.x future so that the test can block. If no result arrives within 30
        // seconds, get throws TimeoutException.
        return service.fetchData(request).toCompletionStage().toCompletableFuture().get(30, TimeUnit.SECONDS);
    }

    /**
     * Stanza names are "seg" plus the segment id, so -1 gives "seg-1", matching the config
     * sections. All stanzas share one backup name.
     */
    private FetchDataForRestoreRequest request(int processCount, List<Integer> segmentIds, String... tables) {
        FetchDataForRestoreRequest.Builder request = FetchDataForRestoreRequest.newBuilder()
                .setHeaders(Headers.newBuilder().setOperationId("op").setTimelineId(1).addAllSegmentIds(segmentIds))
                .setDirectory(dir.resolve("restore").toString()).setProcessCount(processCount)
                .setBackupConfigParam(BackupConfigParam.newBuilder().setBackupConfigId(1).setRepoHash("repo1"))
                .setRestorePointName("rp").setSourceDatabase("tdb").addAllTables(List.of(tables));
        for (int segmentId : segmentIds) {
            request.addSegmentBackupNames(SegmentBackupInfo.newBuilder().setBackupName("20260101-000000F").setStanza(
                    Stanza.newBuilder().setName("seg" + segmentId).setSegmentId(segmentId).setRole("p").setPrefix("seg")));
        }
        return request.build();
    }
}
