/*
 * Runs a table restore end to end against the test cluster, in a fixed order set by @Order. The
 * first two tests share one fetch response, cached in a static field by fetched(). The third test
 * clears that cache after its own fetch into the same directory, so any later fetched() call
 * fetches again. Each agent call goes out with fresh headers and blocks in MANAGER.awaitResponse
 * until the response with that operation id comes back. The unordered tests use their own temp
 * directories to check the empty-directory rule and cleanup.
 */
package io.arenadata.adbm.agent;

import ADBM.agent.CleanupTempDataRequest;
import ADBM.agent.FetchDataForRestoreRequest;
import ADBM.agent.RestoreTableRequest;
import ADBM.agent.SegmentBackupInfo;
import ADBM.agent.Stanza;
import ADBM.common.AdbmGrpcError;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;
import io.arenadata.adbm.agent.configuration.properties.TableProperties;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

/**
 * Table restore on the test cluster: the fixture's backup of tdb is restored per stanza into temporary
 * instances (the fixture's temp stanzas), exported, and loaded into tdb2 of the master.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TableRestoreJobsTest extends AgentTestBase {
    /**
     * Fetch and restore share this directory: the restore test reads the files the fetch exported
     * under DIR/<stanza>/tdb2.
     */
    private static final Path DIR = PgBackRestFixture.TABLE_RESTORE_DIR;
    private static final String TARGET = "tdb2";

    /**
     * Static because JUnit creates a new test instance per method by default, and the cached
     * response must outlive the instance of the test that fetched it.
     */
    private static AdbmGrpcResponse fetched;

    @Autowired
    private TableProperties tableProperties;

    @Test
    @Order(1)
    void fetchDataForRestoreExportsTheFilteredTablesOfEachStanza() {
        // Whichever of the first two tests runs first performs the fetch; the other reuses its
        // response.
        AdbmGrpcResponse response = fetched();

        assertThat(response.getSuccess()).as(response.toString()).isTrue();
        JsonObject body = new JsonObject(response.getJsonBody());
        // Each stanza gets its own temp instance port, at offsets 10 and 11 above the master port.
        assertThat(body.getJsonObject("stanzaPorts").getMap())
                .containsOnly(Map.entry("seg-1", TestCluster.MASTER_PORT + 10), Map.entry("seg0", TestCluster.MASTER_PORT + 11));
        // JsonArray equality depends on order, so public.t1 must come first even though its filter
        // "t*" was passed second. Each table maps to a list holding only itself.
        assertThat(body.getJsonArray("tables")).isEqualTo(new JsonArray(
                "[{\"public.t1\": [\"public.t1\"]}, {\"s1.items_a\": [\"s1.items_a\"]}]"));
        assertThat(body.getJsonArray("stanzaResults")).hasSize(2);
        // The DDL of a table lands under <dir>/<stanza>/<target db>/ddl/<table>.sql and its data
        // under <dir>/<stanza>/<target db>/<table>.<n>.data. The seg0 file of public.t1 holds five
        // rows, which later become v1 to v5.
        assertThat(DIR.resolve("seg-1/tdb2/ddl/s1.items_a.sql")).content().contains("CREATE TABLE s1.items_a");
        assertThat(DIR.resolve("seg0/tdb2/public.t1.0.data")).content().hasLineCount(5);
    }

    @Test
    @Order(2)
    void restoreTableRecreatesTheTableWithItsRowsInTheTargetDatabase() throws Exception {
        // The restore reads the fetched files, so this stops the test before it creates a database
        // if the fetch failed.
        assertThat(fetched().getSuccess()).isTrue();
        // "create database" fails if tdb2 already exists, so the finally block below must always
        // drop it.
        PgBackRestFixture.psql(TestCluster.MASTER_PORT, "postgres", "create database " + TARGET);
        try {
            // Each table is restored as its own operation with its own headers, and its
            // dependant-table list holds only the table itself.
            for (String table : List.of("public.t1", "s1.items_a")) {
                Headers headers = PgBackRestFixture.headers();
                agent().restoreTable(RestoreTableRequest.newBuilder().setHeaders(headers).setDirectory(DIR.toString())
                        .setStanza(PgBackRestFixture.MASTER).setDatabase(TARGET).setTableName(table)
                        .addDependantTables(table).build());

                // The match is on operation id, so responses to other operations stay queued in
                // MANAGER.
                AdbmGrpcResponse response = MANAGER.awaitResponse(headers.getOperationId());

                assertThat(response.getSuccess()).as(response.toString()).isTrue();
                assertThat(new JsonObject(response.getJsonBody()).getString("table")).isEqualTo(table);
            }
            // One query checks both tables: each table's values are joined in id order and the two
            // results are separated by a space, giving "v1,v2,v3,v4,v5 a,b,c".
            assertThat(PgBackRestFixture.query(TestCluster.MASTER_PORT, TARGET,
                    "select (select string_agg(v, ',' order by id) from public.t1) || ' '"
                            + " || (select string_agg(name, ',' order by id) from s1.items_a)")).isEqualTo("v1,v2,v3,v4,v5 a,b,c");
        } finally {
            PgBackRestFixture.psql(TestCluster.MASTER_PORT, "postgres", "drop database " + TARGET);
        }
    }

    @Test
    @Order(3)
    void fetchDataForRestoreFailsForEachStanzaWhenTheFilterMatchesNothing() throws Exception {
        // "nosuch*" matches no table in either stanza.
        AdbmGrpcResponse response = fetch(DIR, "nosuch*");
        // This fetch also used DIR, so the cached response no longer matches what is on disk;
        // clearing the cache makes a later fetched() fetch again.
        fetched = null;

        assertThat(response.getSuccess()).isFalse();
        // The failure is reported once per stanza, for segments -1 and 0, with the same message.
        assertThat(response.getErrorList()).extracting(AdbmGrpcError::getSegmentId, AdbmGrpcError::getMessage)
                .containsExactlyInAnyOrder(tuple(-1, "No tables were found by provided filter [nosuch*]"),
                        tuple(0, "No tables were found by provided filter [nosuch*]"));
        for (Stanza stanza : PgBackRestFixture.TEMP_STANZAS) {
            // pg_isready exits with 2 when the server does not answer, so this checks that each
            // temp instance was stopped even though the fetch failed.
            assertThat(exitCode("pg_isready", "-q", "-h", "localhost", "-p", String.valueOf(stanza.getPort())))
                    .as("temp instance on port %d stopped", stanza.getPort()).isEqualTo(2);
        }
    }

    @Test
    void fetchDataForRestoreRefusesATempDirectoryWithoutItsLockFile() throws IOException {
        Path dir = tempDir("table-restore");
        // Any entry in the directory makes it non-empty. The fetch refuses for both segments, and
        // the stray file is left in place.
        Files.writeString(dir.resolve("stray"), "x");

        AdbmGrpcResponse response = fetch(dir, "t*");

        assertThat(response.getSuccess()).isFalse();
        assertThat(response.getErrorList()).extracting(AdbmGrpcError::getSegmentId, AdbmGrpcError::getMessage)
                .containsExactly(tuple(-1, "Temp directory " + dir + " must be empty."),
                        tuple(0, "Temp directory " + dir + " must be empty."));
        assertThat(dir).isDirectoryContaining(p -> p.endsWith("stray"));
    }

    @Test
    void cleanupTempDataEmptiesTheDirectoryUnlessSkipDeleteIsSet() throws IOException {
        Path dir = tempDir("table-cleanup");
        Files.createDirectories(dir.resolve("seg0/tdb2"));
        Files.writeString(dir.resolve("seg0/tdb2/public.t1.0.data"), "1\tv1\n");

        // skipDelete lives on the shared TableProperties bean, so it is reset in finally to keep
        // other tests on the default. While it is true, cleanup reports success but keeps the
        // file.
        tableProperties.setSkipDelete(true);
        try {
            assertThat(cleanup(dir).getSuccess()).isTrue();
        } finally {
            tableProperties.setSkipDelete(false);
        }
        assertThat(dir.resolve("seg0/tdb2/public.t1.0.data")).exists();

        AdbmGrpcResponse response = cleanup(dir);

        assertThat(response.getSuccess()).isTrue();
        assertThat(dir).isEmptyDirectory();
    }

    /**
     * Synchronized so that only one fetch runs even if the tests run in parallel. "s1/items_a"
     * names a schema and a table, while "t*" is a wildcard.
     */
    private static synchronized AdbmGrpcResponse fetched() {
        if (fetched == null) {
            fetched = fetch(DIR, "s1/items_a", "t*");
        }
        return fetched;
    }

    /**
     * Fetches the tables from the fixture's first backup of each stanza, two stanzas at a time.
     */
    private static AdbmGrpcResponse fetch(Path directory, String... tables) {
        PgBackRestFixture.backup();
        // Segments -1 and 0 match the two fixture stanzas. processCount 2 lets both restore at
        // once.
        Headers headers = PgBackRestFixture.headers().toBuilder().addSegmentIds(-1).addSegmentIds(0).build();
        FetchDataForRestoreRequest.Builder request = FetchDataForRestoreRequest.newBuilder().setHeaders(headers)
                .setDirectory(directory.toString()).setProcessCount(2).setBackupConfigParam(PgBackRestFixture.CONFIG)
                .setRestorePointName(PgBackRestFixture.RESTORE_POINT).setSourceDatabase(PgBackRestFixture.DATABASE)
                .setTargetDatabase(TARGET).addAllTables(List.of(tables));
        // Each stanza is paired with its own backup label from the fixture.
        for (Stanza stanza : PgBackRestFixture.STANZAS) {
            request.addSegmentBackupNames(SegmentBackupInfo.newBuilder().setStanza(stanza)
                    .setBackupName(PgBackRestFixture.backupLabel(stanza.getName())));
        }
        agent().fetchDataForRestore(request.build());
        // Blocks until the manager receives the response carrying this operation id.
        return MANAGER.awaitResponse(headers.getOperationId());
    }

    private static AdbmGrpcResponse cleanup(Path dir) {
        Headers headers = headers();
        agent().cleanupTempData(CleanupTempDataRequest.newBuilder().setHeaders(headers).setDirectory(dir.toString()).build());
        return MANAGER.awaitResponse(headers.getOperationId());
    }

    /**
     * Returns the command's exit code, with its output going to the test console; unlike
     * TestCluster.run, a nonzero code does not throw.
     */
    private static int exitCode(String... command) throws Exception {
        return new ProcessBuilder(command).inheritIO().start().waitFor();
    }
}
