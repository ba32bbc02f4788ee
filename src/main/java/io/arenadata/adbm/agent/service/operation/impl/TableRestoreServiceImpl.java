/*
 * Restores selected tables from pgBackRest backups by bringing up a temporary Postgres instance
 * per segment stanza under a scratch directory, exporting the requested tables there, and later
 * loading them into a given database. fetchData reads each stanza's port from the temp pgBackRest
 * config, prepares the scratch directory with a lock file, then runs segments in batches of
 * processCount. Each segment goes through two restore passes (first with an empty table filter,
 * then with the filter produced by querying the first instance), each followed by start, readiness
 * wait and stop, with the export done before the second stop. One FetchDataForRestoreResult per
 * call collects ports, the table list and a StanzaResult per segment, and is JSON-encoded into the
 * gRPC reply. restoreTable then loads the dumped DDL and runs the per-table load script, dropping
 * the table if loading fails; cleanupTempData empties the scratch directory unless deletion is
 * turned off.
 */
package io.arenadata.adbm.agent.service.operation.impl;

import ADBM.agent.CleanupTempDataRequest;
import ADBM.agent.CommandRequest;
import ADBM.agent.FetchDataForRestoreRequest;
import ADBM.agent.IgnoreExitCodesParam;
import ADBM.agent.RestoreTableRequest;
import ADBM.agent.SegmentBackupInfo;
import ADBM.agent.Stanza;
import ADBM.common.AdbmGrpcError;
import ADBM.common.AdbmGrpcResponse;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.arenadata.adbm.agent.configuration.properties.TableProperties;
import io.arenadata.adbm.agent.dto.AwaitSegmentResult;
import io.arenadata.adbm.agent.exception.CommandExecutorException;
import io.arenadata.adbm.agent.factory.CircuitBreakerFactory;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.pgbackrest.client.PgBackRestClient;
import io.arenadata.adbm.agent.pgbackrest.dto.StanzaParam;
import io.arenadata.adbm.agent.pgbackrest.dto.config.PgBackRestBackupConfig;
import io.arenadata.adbm.agent.pgbackrest.dto.config.PgBackRestConfig;
import io.arenadata.adbm.agent.pgbackrest.dto.request.StartRestoreRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.response.StartRestoreResponse;
import io.arenadata.adbm.agent.pgbackrest.model.AgentCommands;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestExecutorStatus;
import io.arenadata.adbm.agent.service.config.PgBackRestConfigurationService;
import io.arenadata.adbm.agent.service.operation.TableRestoreService;
import io.arenadata.adbm.agent.utils.HandleResponseUtil;
import io.arenadata.adbm.common.logging.MaskingConverter;
import io.arenadata.adbm.common.utils.FutureExecutor;
import io.vertx.circuitbreaker.CircuitBreaker;
import io.vertx.circuitbreaker.OpenCircuitException;
import io.vertx.core.CompositeFuture;
import io.vertx.core.Future;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.HierarchicalINIConfiguration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Holds no per-request state in its fields; each fetchData call builds its own
 * FetchDataForRestoreResult, while the circuit breaker is the one mutable object shared by all
 * calls and all segments.
 */
@Service
public class TableRestoreServiceImpl implements TableRestoreService {
    private static final Logger log = LoggerFactory.getLogger(TableRestoreServiceImpl.class);

    /**
     * Operation name sent with both pgBackRest restore requests built in startInParallel.
     */
    private static final String OPERATION = AgentOperation.START_BINARY_RESTORE.getName();
    /**
     * Output compared with equals against the postmaster.pid test, the readiness command and the
     * table-oid command, so any other text counts as not ready or failed.
     */
    protected static final String SUCCESS_RESULT = "0";
    /**
     * Exit code that startSegment and stopSegment tell the executor to ignore, and the code
     * carried by the CommandExecutorExceptions raised in this class.
     */
    private static final int ERROR_CODE = 1;
    // postgres is ready to accept connections
    private static final String SUCCESS_MESSAGE = "Postgres on port: %s is ready. Response code: %s ";
    // postgres is not ready yet
    private static final String FAIL_MESSAGE = "Postgres on port: %s is not ready yet. Response code: %s ";
    // postmaster.pid is missing in the data directory
    public static final String POSTGRES_DEAD = "Postgres on port: %s is dead (postmaster.pid is missing in data directory %s). Terminating.";
    // breaker name
    private static final String CIRCUIT_BREAKER_NAME = "check-segment-started-breaker";
    /**
     * Per-stanza table filter file: first written as an empty JSON array for the system-table
     * pass, then passed as the output path of the table-oid command and read back from the same
     * path for the second pass.
     */
    protected static final String RECOVERY_FILTER_FILE_NAME = "recovery_filter.json";
    protected static final String DDL_DIR = "ddl";
    /**
     * Table list file under <stanza>/<target database>, passed to the DDL dump command and read
     * back by readTablesFile.
     */
    protected static final String TABLE_LIST_FILE_NAME = "tables.json";
    /**
     * Data directory of each temporary instance, <stanza>/data; emptied after a segment's export
     * and again on failure.
     */
    protected static final String DATA_DIR = "data";
    /**
     * Marker searched for in startSegment output; its presence fails the start even though exit
     * code 1 is ignored.
     */
    private static final String FATAL_LOG = "FATAL";
    /**
     * Marker searched for in the output of the DDL load in restoreTable.
     */
    private static final String ERROR_LOG = "ERROR";
    /**
     * Key under which the executor's JsonObject result holds the command output.
     */
    protected static final String COMMAND_OUTPUT = "out";
    /**
     * Per-stanza tablespace directory, <stanza>/tablespaces, passed as an absolute path to both
     * restore passes.
     */
    protected static final String TABLESPACES_DIR = "tablespaces";
    /**
     * Marks a scratch directory as created by prepareTempDirectory, which lets a non-empty
     * directory be reused and emptied instead of rejected.
     */
    protected static final String LOCK_FILENAME = ".adbmlock";
    private static final String TABLE_KEY = "table";
    private static final String RESULT_KEY = "result";
    public static final String SUCCESS = "Success";
    /**
     * Replaces an OpenCircuitException in a segment's result so the reply says that the readiness
     * wait gave up.
     */
    protected static final String AWAIT_SEGMENT_READY_TIMEOUT_EXPIRED = "Await segment ready timeout expired but postgres still haven't been recovered";
    /**
     * Supplies the skipDelete switch read by cleanupTempData.
     */
    private final TableProperties tableProperties;
    /**
     * Used for all blocking file, INI and pgBackRest work in this class.
     */
    private final FutureExecutor futureExecutor;
    private final PgBackRestClient pgBackRestClient;
    /**
     * Runs every shell command: String commands yield stdout as a String, CommandRequest ones a
     * JsonObject with the output under out.
     */
    private final BashCommandExecutor bashCommandExecutor;
    private final PgBackRestConfigurationService pgBackRestConfigurationService;
    /**
     * Parses recovery_filter.json into TableFilter entries and tables.json into the table list.
     */
    private final ObjectMapper objectMapper;
    /**
     * One breaker for the whole service: every segment of every request polls readiness through
     * it, so its open or closed state is shared between them.
     */
    private final CircuitBreaker segmentReadyCircuitBreaker;

    public TableRestoreServiceImpl(TableProperties tableProperties,
                                   FutureExecutor futureExecutor,
                                   PgBackRestClient pgBackRestClient,
                                   BashCommandExecutor bashCommandExecutor,
                                   CircuitBreakerFactory circuitBreakerFactory,
                                   PgBackRestConfigurationService pgBackRestConfigurationService,
                                   ObjectMapper objectMapper) {
        this.tableProperties = tableProperties;
        this.futureExecutor = futureExecutor;
        this.pgBackRestClient = pgBackRestClient;
        this.bashCommandExecutor = bashCommandExecutor;
        this.pgBackRestConfigurationService = pgBackRestConfigurationService;
        this.objectMapper = objectMapper;
        // Retry, timeout and failure settings come from the factory, looked up by this breaker
        // name.
        this.segmentReadyCircuitBreaker = circuitBreakerFactory.createCircuitBreaker(CIRCUIT_BREAKER_NAME);
    }

    /**
     * Steps run strictly in order: load ports, check every stanza has one, prepare the scratch
     * directory, restore all segments. Segment failures are recorded in StanzaResults and do not
     * fail the chain, so they surface through hasException on the success path. A failure in any
     * earlier step is stored on res, and the otherwise branch turns it into an unsuccessful reply
     * that repeats that message for every requested segment id.
     */
    @Override
    public Future<AdbmGrpcResponse> fetchData(FetchDataForRestoreRequest request) {
        // Closes a breaker left open by an earlier call; otherwise readiness checks in this
        // request could be rejected at once with OpenCircuitException.
        segmentReadyCircuitBreaker.reset();

        // res and result are the same object throughout the chain; keeping res in scope lets
        // onFailure and otherwise reach it after a failure, when no value flows down the chain.
        FetchDataForRestoreResult res = new FetchDataForRestoreResult(request.getHeaders().getSegmentIdsList());

        return Future.succeededFuture(res)
                .compose(result -> getStanzaPorts(request).onSuccess(result::setStanzaPorts).map(map -> {
                    // Runs after setStanzaPorts, so the ports stay on the result even when
                    // validation throws; the throw fails this compose step.
                    validateStanzaPorts(request, map);
                    return result;
                }))
                .compose(result -> prepareTempDirectory(request.getDirectory()).map(vd -> result))
                .compose(result -> restoreTables(request, result).map(col -> result))
                .onFailure(ex -> {
                    log.error("Failed to fetch data for restore: {}", ex.getMessage());
                    res.setException(ex);
                })
                .map(result -> {
                    // On this path the exception field is still null, so a true result comes from
                    // a segment that recorded an exception; the reply still carries the full JSON
                    // body.
                    if (result.hasException()) {
                        return AdbmGrpcResponse.newBuilder()
                                .setHeaders(request.getHeaders())
                                .setSuccess(false)
                                .addAllError(result.getErrors())
                                .setJsonBody(Json.encode(result))
                                .build();
                    }

                    return HandleResponseUtil.buildSuccessGrpcResponse(request.getHeaders(),
                            Json.encode(result), Collections.emptyList());
                })
                .otherwise(ex -> AdbmGrpcResponse.newBuilder()
                                       .setHeaders(request.getHeaders())
                                       .setSuccess(false)
                                       .addAllError(res.getErrors())
                                       .setJsonBody(Json.encode(res))
                                       .build());
    }

    /**
     * Loads the main table's DDL and then each dependant table's DDL one command after another,
     * then runs the table's data load script. Example: directory /tmp/r, stanza seg0, database db
     * and table sales read /tmp/r/seg0/db/ddl/sales.sql and later run /tmp/r/seg0/db/sales.sh. If
     * the load fails, the table is dropped and an unsuccessful reply is returned instead of a
     * failed future.
     */
    @Override
    public Future<AdbmGrpcResponse> restoreTable(RestoreTableRequest request) {
        Path root = Paths.get(request.getDirectory()).toAbsolutePath();
        Stanza stanza = request.getStanza();
        Path mainDdlFile = root.resolve(stanza.getName() + "/" + request.getDatabase() + "/ddl/" +
                request.getTableName() + ".sql").toAbsolutePath();
        Path tableDataLoadDir = root.resolve(stanza.getName() + "/" + request.getDatabase()).toAbsolutePath();
        // A missing main DDL file is thrown directly to the caller, not returned as a failed
        // future.
        if (!Files.exists(mainDdlFile)){
            log.error("File {} should be present", mainDdlFile);
            throw new IllegalStateException("Couldn't find data file " + mainDdlFile + " for table " +
                    request.getTableName() + ". Probably you have intersecting table names after adding suffix.");
        }
        // Collects every DDL command run, each followed by ';', only for logging and for the
        // commands in the reply; each command is still executed on its own.
        StringBuilder ddlCommand = new StringBuilder();
        ddlCommand.append(String.format(AgentCommands.LOAD_DDL, shellQuote(request.getDatabase()),
                        shellQuote(mainDdlFile.toString())))
                .append(";");
        // An AtomicReference holds the growing chain because the lambda below cannot reassign a
        // local; each dependant DDL is composed onto the previous future so they run strictly in
        // sequence.
        AtomicReference<Future<String>> ddlFuture = new AtomicReference<>(bashCommandExecutor.execute(ddlCommand.toString()));
        // The main table is filtered out so its DDL is not loaded twice; dependant tables without
        // a DDL file are skipped without a message.
        request.getDependantTablesList().stream().filter(table -> !table.equals(request.getTableName())).forEach(table -> {
            Path ddlFile = root.resolve(stanza.getName() + "/" + request.getDatabase() + "/ddl/" +
                    table + ".sql").toAbsolutePath();
            if (Files.exists(ddlFile)) {
                String ddlDependant = String.format(AgentCommands.LOAD_DDL, shellQuote(request.getDatabase()),
                        shellQuote(ddlFile.toString()));
                ddlCommand.append(ddlDependant).append(";");
                ddlFuture.set(ddlFuture.get().compose(res -> bashCommandExecutor.execute(ddlDependant)));
            }
        });
        log.info("Loading table DDL with command {}", ddlCommand);
        List<String> commands = new ArrayList<>();
        // DDL commands go first and loadAllTableData appends the load command, so the success
        // reply lists them in execution order.
        commands.add(0, ddlCommand.toString());
        return ddlFuture.get()
                .onFailure(createEx -> log.error("Couldn't create table {}", request.getTableName(), createEx))
                .map(result -> {
                    // The check sees only the output of the last DDL command in the chain, the
                    // value ddlFuture finally holds.
                    if (result.contains(ERROR_LOG)) {
                        throw new IllegalStateException("Couldn't create table " + request.getTableName());
                    }
                    return result;
                }).compose(result -> {
                    Future<String> dataLoadFuture = loadAllTableData(request, tableDataLoadDir, commands);
                    return dataLoadFuture.compose(loadResult ->
                            Future.succeededFuture(HandleResponseUtil.buildSuccessGrpcResponse(request.getHeaders(),
                                    Json.encode(Map.of(TABLE_KEY,request.getTableName())), commands)
                            ),
                            ex -> {
                                // Drops the table that the DDL step created once the load has
                                // failed; both the database name and the SQL are shell-quoted.
                                String deleteCommand = String.format("psql -d %s -Atc %s",
                                        shellQuote(request.getDatabase()),
                                        shellQuote("drop table if exists " + request.getTableName()));
                                // The reply lists the DDL and the drop commands; if the drop
                                // itself fails, the returned future fails and the load error is
                                // not turned into a reply.
                                return bashCommandExecutor.execute(deleteCommand)
                                        .map(deleteResult -> AdbmGrpcResponse.newBuilder()
                                                .setHeaders(request.getHeaders())
                                                .setSuccess(false)
                                                .addAllError(HandleResponseUtil.getErrors(ex, request.getHeaders().getSegmentIdsList()))
                                                .setJsonBody(Json.encode(Map.of(TABLE_KEY, request.getTableName())))
                                                .addAllCommands(HandleResponseUtil.getCommands(List.of(ddlCommand.toString(),deleteCommand), -1))
                                                .build())
                                        .onFailure(deleteEx -> log.error("Couldn't delete table {}",
                                                request.getTableName(), deleteEx));
                            });
                }).onFailure(loadEx -> log.error("Couldn't load table {}", request.getTableName(), loadEx));
    }

    /**
     * Records the bash command in commands before running it, so it is listed even when the run
     * fails. A missing script gives a failed future, which restoreTable treats like a failed load
     * and drops the table.
     */
    private Future<String> loadAllTableData(RestoreTableRequest request, Path tableDataLoadDir, List<String> commands) {
        Path tableLoadScript = tableDataLoadDir.resolve(request.getTableName() + ".sh");
        if  (!Files.exists(tableLoadScript)){
            log.error("File {} should be present", tableLoadScript);
            return Future.failedFuture(new IllegalStateException("Couldn't find data load file " + tableLoadScript
                    + " for table " + request.getTableName() + "."));
        }
        String command = "bash " + shellQuote(tableLoadScript.toAbsolutePath().toString());
        commands.add(command);
        return bashCommandExecutor.execute(command);
    }

    /**
     * Wraps value in single quotes for a POSIX shell; each embedded quote closes the quoted
     * string, adds a double-quoted quote and reopens it. Example: ab'c becomes 'ab'"'"'c'.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\"'\"'") + "'";
    }

    /**
     * With skipDelete set, nothing is removed and the reply echoes the requested path; otherwise
     * the directory's contents are removed, the directory itself stays, and the reply carries its
     * absolute path.
     */
    @Override
    public Future<AdbmGrpcResponse> cleanupTempData(CleanupTempDataRequest request) {
        if (tableProperties.isSkipDelete()) {
            return Future.succeededFuture(HandleResponseUtil.buildSuccessGrpcResponse(request.getHeaders(),
                    Json.encode(Map.of(RESULT_KEY, request.getDirectory()))));
        }
        return cleanTempDirectory(request.getDirectory())
                .map(result -> HandleResponseUtil.buildSuccessGrpcResponse(request.getHeaders(),
                        Json.encode(Map.of(RESULT_KEY, result))));
    }

    /**
     * Reads the temp pgBackRest INI file on a worker thread and maps each section whose name
     * starts with the first segment's stanza prefix to its pg1-port value. Example: prefix seg and
     * sections seg0, seg1 and global give {seg0: port, seg1: port}. Only the first entry's prefix
     * is used, so stanzas with another prefix get no port and fail validateStanzaPorts.
     */
    private Future<Map<String, Integer>> getStanzaPorts(final FetchDataForRestoreRequest request) {
        return futureExecutor.tryExecuteBlocking(() -> {
            File tempConfigFile = pgBackRestConfigurationService.getConfigFilePath(
                    request.getHeaders().getTimelineId(), request.getBackupConfigParam().getBackupConfigId(), true
            ).toFile();
            try {
                HierarchicalINIConfiguration iniConfiguration = new HierarchicalINIConfiguration(tempConfigFile);
                // An empty segment backup list fails here, before any port lookup.
                String stanzaPrefix = request.getSegmentBackupNamesList()
                        .stream()
                        .findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("Segment backup list is empty."))
                        .getStanza()
                        .getPrefix();

                // getSections returns a set, so toMap cannot meet a duplicate key; an empty prefix
                // would match every section.
                Set<String> sections = iniConfiguration.getSections();
                if (sections.isEmpty()) {
                    throw new IllegalArgumentException("Couldn't find valid port data in temp " +
                            "pgbackrest config file at path " + tempConfigFile.getAbsolutePath());
                }
                return sections
                        .stream()
                        .filter(section -> section.startsWith(stanzaPrefix))
                        .collect(Collectors.toMap(section -> section,
                                section -> iniConfiguration.getSection(section).getInt("pg1-port")));
            } catch (ConfigurationException e) {
                // Rethrown unchecked with the file path so the blocking task fails with a readable
                // message.
                throw new IllegalArgumentException("Couldn't read temp pgbackrest config file at path " +
                        tempConfigFile.getAbsolutePath() + " cause: " + e.getMessage(), e);
            }
        });
    }

    /**
     * Collects every requested stanza name missing from the port map and fails once, listing all
     * of them: stanzas a, b and c with ports for a and b fail naming [c]. Later steps read ports
     * with stanzaPorts.get by stanza name.
     */
    private static void validateStanzaPorts(FetchDataForRestoreRequest request, Map<String, Integer> map) {
        List<String> noMappedPortStanzaNames = request.getSegmentBackupNamesList()
                .stream()
                .map(SegmentBackupInfo::getStanza)
                .map(Stanza::getName)
                .filter(stanzaName -> !map.containsKey(stanzaName))
                .collect(Collectors.toList());
        if (!noMappedPortStanzaNames.isEmpty()) {
            String errMsg = "No port mapping was found for stanza(s) ";
            log.error(errMsg + "{}", noMappedPortStanzaNames);
            throw new IllegalArgumentException(errMsg + noMappedPortStanzaNames);
        }
    }

    /**
     * A directory that exists, has contents and lacks the lock file is rejected before any
     * cleaning; one holding the lock file is taken as an earlier scratch directory and emptied.
     * After cleaning, the directory is created if absent and a fresh lock file is placed in it.
     */
    private Future<String> prepareTempDirectory(final String tmpDirectory) {
        Path root = Paths.get(tmpDirectory);
        try {
            Path lockFile = root.resolve(LOCK_FILENAME);
            if (Files.exists(root) && !FileUtils.isEmptyDirectory(root.toFile()) && !Files.exists(lockFile)) {
                throw new IllegalArgumentException("Temp directory " + tmpDirectory + " must be empty.");
            }
            return cleanTempDirectory(tmpDirectory)
                    .compose(result -> futureExecutor.tryExecuteBlocking(() -> {
                        Files.createDirectories(root);
                        // Cleaning removed any old lock file, and a directory that did not exist
                        // had none, so createFile does not meet an existing file here.
                        Files.createFile(lockFile);
                        return result;
                    }));
        } catch (IOException e) {
            throw new RuntimeException("Failed to prepare temp directory " + tmpDirectory + " " + e.getMessage(), e);
        }
    }

    /**
     * Resolves innerDirectories below tmpDirectory, stripping a leading '/' so resolve does not
     * treat them as absolute paths. Example: ("/tmp/r", "seg0", "data") empties /tmp/r/seg0/data.
     * The contents are removed but the directory remains; a missing directory is not an error, and
     * the future still yields its absolute path.
     */
    private Future<String> cleanTempDirectory(final String tmpDirectory, final String... innerDirectories) {
        Path root = Paths.get(tmpDirectory);
        if (innerDirectories != null) {
            for (String innerDirectory : innerDirectories) {
                root = root.resolve(StringUtils.removeStart(innerDirectory, "/"));
            }
        }
        File file = root.toFile();
        log.info("Removing directory {}", root.toAbsolutePath());

        return futureExecutor.tryExecuteBlocking(() -> {
            if (file.exists()) {
                FileUtils.cleanDirectory(file);
            }
        }).map(vd -> file.getAbsolutePath());
    }

    /**
     * Splits segments into ceil(count / processCount) batches and chains them, so a batch starts
     * only after the previous one has finished. Example: 10 segments with processCount 4 give 10 /
     * 4 = 2, plus 1 for the remainder 2, so batches of 4, 4 and 2. No segments give zero batches
     * and the result comes back unchanged; processCount 0 throws ArithmeticException in the
     * division.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private Future<FetchDataForRestoreResult> restoreTables(FetchDataForRestoreRequest request, FetchDataForRestoreResult result) {
        int processCount = request.getProcessCount();
        int batchCount = request.getSegmentBackupNamesCount() / processCount
                + (request.getSegmentBackupNamesCount() % processCount > 0 ? 1 : 0);

        // batches run one after another, segments inside a batch run in parallel
        Future<FetchDataForRestoreResult> lastFuture = Future.succeededFuture(result);
        for (int i = 0; i < batchCount; i++) {
            int batchIteration = i;
            // Every batch writes into the same result object, so the previous batch's value is
            // ignored; because segment futures recover with otherwise, a failing segment does not
            // stop later batches.
            lastFuture = lastFuture.compose(responses ->
                    startInParallel(request, result, batchIteration, processCount));
        }
        return lastFuture;
    }

    /**
     * Writes [] to <stanza>/recovery_filter.json, creating the stanza directory if needed, and
     * returns the file's absolute path; this empty list is the filter for the first restore pass,
     * before any table oids are known.
     */
    private Future<String> createSystemTablesRestoreConfiguration(String configDirectory, SegmentBackupInfo info) {
        return futureExecutor.tryExecuteBlocking(() -> {
            Path root = Paths.get(configDirectory);
            Stanza stanza = info.getStanza();
            Path path = root.resolve(stanza.getName()).resolve(RECOVERY_FILTER_FILE_NAME);
            if (Files.notExists(path.getParent())) {
                try {
                    Files.createDirectories(path.getParent());
                } catch (IOException e) {
                    throw new RuntimeException("Couldn't create path " + path.getParent().toAbsolutePath(), e);
                }
            }
            writeEmptyTableList(path);
            return path.toAbsolutePath().toString();
        });
    }

    /**
     * Writes the JSON empty array as UTF-8 text.
     */
    private static void writeEmptyTableList(Path path) throws IOException {
        Files.writeString(path, "[]", StandardCharsets.UTF_8, StandardOpenOption.CREATE);
    }

    /**
     * Takes this batch's slice of segments, items batchIteration * processCount onward up to
     * processCount of them (batch 2 with processCount 4 covers items 8 to 11), and starts one
     * pipeline per segment at once. Each step's output is stored on the segment's StanzaResult.
     * Any failure skips the remaining steps, is stored on that StanzaResult, empties the data
     * directory and is then swallowed.
     */
    @SuppressWarnings("rawtypes")
    private Future<FetchDataForRestoreResult> startInParallel(FetchDataForRestoreRequest request, FetchDataForRestoreResult result, int batchIteration, int processCount) {
        List<Future> futures = request.getSegmentBackupNamesList()
                .stream()
                .skip((long) batchIteration * processCount)
                .limit(processCount)
                .map(segmentBackupInfo -> {
                    Path root = Paths.get(request.getDirectory());
                    Stanza stanza = segmentBackupInfo.getStanza();
                    Path path = root.resolve(stanza.getName() + "/" + TABLESPACES_DIR);
                    StanzaResult stanzaRes = new StanzaResult(stanza.getSegmentId(), path.toAbsolutePath().toString());
                    // The same timeline id is used by both restore passes of this segment.
                    int postgresTimeLineId = segmentBackupInfo.getPostgresTimelineId();

                    return Future.succeededFuture(stanzaRes)
                            .compose(stanzaResult -> createSystemTablesRestoreConfiguration(request.getDirectory(), segmentBackupInfo)
                                    .onSuccess(stanzaResult::setSystemTableConfigurationResult).map(systemTableFilter -> stanzaResult))
                            .compose(stanzaResult -> {
                                // First restore pass; it differs from the second only in taking
                                // the empty filter file written just before.
                                StartRestoreRequest requestDto = new StartRestoreRequest(
                                        request.getHeaders().getOperationId(),
                                        OPERATION,
                                        getPgBackRestBackupConfig(request),
                                        new StanzaParam(segmentBackupInfo.getStanza().getName(), segmentBackupInfo.getStanza().getSegmentId()),
                                        segmentBackupInfo.getBackupName(),
                                        request.getRestorePointName(),
                                        postgresTimeLineId,
                                        Set.of(request.getSourceDatabase()),
                                        null,
                                        false,
                                        true,
                                        request.getProcessCount(),
                                        "m".equals(segmentBackupInfo.getStanza().getRole()),
                                        false,
                                        false,
                                        stanzaResult.getSystemTableConfigurationResult(),
                                        stanzaResult.getTablespaceDirectory(),
                                        ADBM.agent.StartRestoreRequest.RestoreTargetType.RP_NAME,
                                        false);
                                return startPgBackrest(requestDto)
                                        .onSuccess(stanzaResult::setSystemTablesPgbackrestResult)
                                        .map(startRestoreResponse -> {
                                            // A non-OK status becomes a failure, which skips the
                                            // remaining steps and lands in onFailure below.
                                            if (startRestoreResponse.getStatus() != PgBackRestExecutorStatus.OK) {
                                                throw HandleResponseUtil.getSegmentsException(List.of(startRestoreResponse));
                                            } else {
                                                return stanzaResult;
                                            }
                                        });
                            })
                            .compose(stanzaResult -> startSegment(request.getDirectory(), segmentBackupInfo, result.getStanzaPorts())
                                    .onSuccess(stanzaResult::setSystemTablesStartSegmentResult).map(startResult -> stanzaResult))
                            .compose(stanzaResult -> awaitSegmentReady(request.getDirectory(), segmentBackupInfo, result.getStanzaPorts())
                                    .onSuccess(stanzaResult::setSystemTablesAwaitSegmentResult).map(waitResult -> stanzaResult))
                            .compose(stanzaResult -> createTablesRestoreConfiguration(request, segmentBackupInfo, result.getStanzaPorts())
                                    .onSuccess(stanzaResult::setActualTableConfigurationResult)
                                    .recover(ex -> {
                                        log.error("Failed to obtained table metadata list for stanza {}: {}", segmentBackupInfo.getStanza(), ex.getMessage(), ex);
                                        return stopSegment(request.getDirectory(), segmentBackupInfo).transform(stop -> Future.failedFuture(ex));
                                    }).map(tableFilter -> stanzaResult))
                            .compose(stanzaResult -> stopSegment(request.getDirectory(), segmentBackupInfo)
                                    .onSuccess(stanzaResult::setSystemTablesStopSegmentResult).map(stopResult -> stanzaResult))
                            .compose(stanzaResult -> {
                                // Second restore pass, now limited by the filter file produced
                                // from the first instance.
                                StartRestoreRequest requestDto = new StartRestoreRequest(
                                        request.getHeaders().getOperationId(),
                                        OPERATION,
                                        getPgBackRestBackupConfig(request),
                                        new StanzaParam(segmentBackupInfo.getStanza().getName(), segmentBackupInfo.getStanza().getSegmentId()),
                                        segmentBackupInfo.getBackupName(),
                                        request.getRestorePointName(),
                                        postgresTimeLineId,
                                        Set.of(request.getSourceDatabase()),
                                        null,
                                        false,
                                        true,
                                        request.getProcessCount(),
                                        "m".equals(segmentBackupInfo.getStanza().getRole()),
                                        false,
                                        false,
                                        stanzaResult.getActualTableConfigurationResult(),
                                        stanzaResult.getTablespaceDirectory(),
                                        ADBM.agent.StartRestoreRequest.RestoreTargetType.RP_NAME,
                                        false);
                                return startPgBackrest(requestDto)
                                        .onSuccess(stanzaResult::setActualTablesPgbackrestResult)
                                        .map(startRestoreResponse -> {
                                            if (startRestoreResponse.getStatus() != PgBackRestExecutorStatus.OK) {
                                                throw HandleResponseUtil.getSegmentsException(List.of(startRestoreResponse));
                                            } else {
                                                return stanzaResult;
                                            }
                                        });
                            })
                            .compose(stanzaResult -> startSegment(request.getDirectory(), segmentBackupInfo, result.getStanzaPorts())
                                    .onSuccess(stanzaResult::setActualTablesStartSegmentResult).map(startResult -> stanzaResult))
                            .compose(stanzaResult -> awaitSegmentReady(request.getDirectory(), segmentBackupInfo, result.getStanzaPorts())
                                    .onSuccess(stanzaResult::setActualTablesAwaitSegmentResult).map(waitResult -> stanzaResult))
                            .compose(stanzaResult -> exportTable(request, result, segmentBackupInfo, stanzaResult)
                                    .recover(ex -> stopSegment(request.getDirectory(), segmentBackupInfo).transform(stop -> Future.failedFuture(ex))).map(exportResult -> stanzaResult))
                            .compose(stanzaResult -> stopSegment(request.getDirectory(), segmentBackupInfo)
                                    .onSuccess(stanzaResult::setActualTablesStopSegmentResult).map(stopResult -> stanzaResult))
                            .compose(stanzaResult -> cleanTempDirectory(request.getDirectory(),
                                    segmentBackupInfo.getStanza().getName(), DATA_DIR)
                                    .map(deleteResult -> stanzaResult))
                            .onFailure(th -> {
                                // OpenCircuitException means the breaker gave up on readiness; it
                                // is replaced by the timeout message, while other errors are
                                // stored unchanged.
                                if (th instanceof OpenCircuitException) {
                                    stanzaRes.setException(new IllegalStateException(AWAIT_SEGMENT_READY_TIMEOUT_EXPIRED));
                                } else {
                                    stanzaRes.setException(th);
                                }
                            })
                            .onFailure(ex -> cleanTempDirectory(request.getDirectory(), segmentBackupInfo.getStanza()
                                            .getName(), DATA_DIR)
                                    .onComplete(asyncResult -> log.info("Cleaning stanza data dir on failure completed with {}",
                                            asyncResult.succeeded())))
                            .otherwise(stanzaRes);
                })
                .collect(Collectors.toList());

        // join waits for every future of the batch; their StanzaResults are appended to the shared
        // result in list order, with nulls skipped.
        return CompositeFuture.join(futures).map(compositeFuture -> {
            compositeFuture.<StanzaResult>list().stream().filter(Objects::nonNull).forEach(result::addStanzaResult);
            return result;
        });
    }

    /**
     * The segment with id -1 and role "p" dumps the DDL and reads the table list into the shared
     * result, where it appears as tables in the reply; every other segment copies table data to
     * files. If reading the list fails, the exception is stored on the StanzaResult and the
     * failure still propagates.
     */
    private Future<String> exportTable(FetchDataForRestoreRequest request, FetchDataForRestoreResult result,
                                              SegmentBackupInfo segmentBackupInfo, StanzaResult stanzaResult) {
        boolean isMasterSegment = segmentBackupInfo.getStanza().getSegmentId() == -1
                && segmentBackupInfo.getStanza().getRole().equals("p");
        if (isMasterSegment) {
            return dumpDDL(request, segmentBackupInfo, result.getStanzaPorts())
                    .onSuccess(stanzaResult::setExportDataResult)
                    .compose(ddlResult -> readTablesFile(request, segmentBackupInfo)
                    .onSuccess(result::setTables)
                    .onFailure(stanzaResult::setException)
                    .map(ddlResult));
        }
        else {
            return copyDataToFile(request, segmentBackupInfo, result.getStanzaPorts())
                    .onSuccess(stanzaResult::setExportDataResult);
        }
    }

    /**
     * Both restore passes use this config: timeline id, backup config id and repo hash from the
     * request, plus a flag set to true.
     */
    private PgBackRestConfig getPgBackRestBackupConfig(FetchDataForRestoreRequest request) {
        return new PgBackRestBackupConfig(
                request.getHeaders().getTimelineId(),
                request.getBackupConfigParam().getBackupConfigId(),
                request.getBackupConfigParam().getRepoHash(), true);
    }

    /**
     * Starts the instance on its stanza port over <stanza>/data. Because exit code 1 is ignored by
     * the executor, success is decided from the output: any FATAL in out fails the start with the
     * full result in the message. The command is logged with MaskingConverter's confidential
     * marker.
     */
    private Future<JsonObject> startSegment(String tmpDirectory, SegmentBackupInfo info, Map<String, Integer> stanzaPorts) {
        Path root = Paths.get(tmpDirectory);
        Stanza stanza = info.getStanza();
        Path path = root.resolve(stanza.getName() + "/" + DATA_DIR);
        String command = String.format(AgentCommands.START_TEMP_SEGMENT_COMMAND_TEMPLATE,
                stanzaPorts.get(stanza.getName()), shellQuote(path.toAbsolutePath().toString()));
        log.info(MaskingConverter.CONFIDENTIAL_MARKER, "Starting segment {} with command {}", stanza.getSegmentId(), command);
        return bashCommandExecutor.execute(
                        CommandRequest.newBuilder().addCommand(command)
                                .setIgnoreExitCodeParam(IgnoreExitCodesParam.newBuilder()
                                        .addCodes(ERROR_CODE).build())
                                .build()
                ).map(result -> {
                    if (result.getString(COMMAND_OUTPUT).contains(FATAL_LOG)) {
                        throw new IllegalStateException("Failed to start postgres instance " + path.toAbsolutePath()
                                + " on port " + stanzaPorts.get(stanza.getName()) + ":\n" + result);
                    }
                    return result;
                });
    }

    /**
     * Each breaker attempt first checks that postmaster.pid exists, then runs the readiness
     * command for the port; output "0" succeeds, anything else fails the attempt, leaving retries
     * to the breaker's settings. A missing pid file ends the wait: the promise is completed with a
     * result carrying the exception, which the breaker sees as a success, and the final compose
     * turns it back into a failure.
     */
    private Future<String> awaitSegmentReady(String tmpDirectory, SegmentBackupInfo segmentBackupInfo, Map<String, Integer> stanzaPorts) {
        Path root = Paths.get(tmpDirectory);
        Stanza stanza = segmentBackupInfo.getStanza();
        Integer stanzaPort = stanzaPorts.get(stanza.getName());
        Path path = root.resolve(stanza.getName() + "/" + DATA_DIR);
        // Prints the exit status of test -f, so "0" means the pid file exists.
        String checkPostmasterAlive = String.format("test -f %s; echo $?",
                shellQuote(path.toAbsolutePath() + "/postmaster.pid"));
        String checkSegmentReadyCommand = String.format(AgentCommands.LOCAL_PG_IS_READY_COMMAND_TEMPLATE,
                stanzaPort);
        return segmentReadyCircuitBreaker.<AwaitSegmentResult>execute(promise -> {
                    bashCommandExecutor.execute(checkPostmasterAlive).compose(aliveResult -> {
                        if (!SUCCESS_RESULT.equals(aliveResult)) {
                            log.warn(String.format(POSTGRES_DEAD, stanzaPort, path));
                            CommandExecutorException execException = new CommandExecutorException(ERROR_CODE,
                                    String.format(POSTGRES_DEAD, stanzaPort, path));
                            promise.complete(AwaitSegmentResult.builder().exception(execException).build());
                            // The throw only stops this compose chain; the promise already holds
                            // the dead-instance result.
                            throw execException;
                        } else {
                            return bashCommandExecutor.execute(checkSegmentReadyCommand);
                        }
                    }).map(result -> {
                        if (SUCCESS_RESULT.equals(result)) {
                            log.info(String.format(SUCCESS_MESSAGE, stanzaPort, result));
                            return AwaitSegmentResult.builder().result(SUCCESS).build();
                        } else {
                            log.debug(String.format(FAIL_MESSAGE, stanzaPort, result));
                            throw new CommandExecutorException(ERROR_CODE,
                                    String.format(FAIL_MESSAGE, stanzaPort, result));
                        }
                    }).onComplete(promise);
                }
        ).compose(asr -> {
            // Unwraps the breaker's result: a carried exception becomes a failed future, otherwise
            // the Success string is returned.
            if (asr.getException() != null) {
                return Future.failedFuture(asr.getException());
            } else {
                return Future.succeededFuture(asr.getResult());
            }
        });
    }

    /**
     * Stops the instance over <stanza>/data with exit code 1 ignored and no check of the output,
     * so that exit code does not fail the pipeline or its failure paths.
     */
    private Future<JsonObject> stopSegment(String tmpDirectory, SegmentBackupInfo info) {
        Path root = Paths.get(tmpDirectory);
        Stanza stanza = info.getStanza();
        Path path = root.resolve(stanza.getName() + "/" + DATA_DIR);
        String command = String.format(AgentCommands.STOP_SEGMENT_COMMAND_TEMPLATE, shellQuote(path.toAbsolutePath().toString()));
        return bashCommandExecutor.execute(
                CommandRequest.newBuilder()
                        .addCommand(command)
                        .setIgnoreExitCodeParam(IgnoreExitCodesParam.newBuilder()
                                .addCodes(ERROR_CODE).build())
                        .build()
        );
    }

    /**
     * The pgBackRest restore call runs through the blocking executor instead of the calling
     * thread.
     */
    private Future<StartRestoreResponse> startPgBackrest(final StartRestoreRequest requestDto) {
        return futureExecutor.tryExecuteBlocking(() -> pgBackRestClient.restore(requestDto));
    }

    /**
     * Runs the table-oid command against the instance on the stanza port with the source database,
     * the filter file path and the LIKE condition; the command must print exactly "0". The file is
     * then parsed as a list of TableFilter, and only the first entry's tables decide success:
     * missing or empty means no table matched. Returns the file path used as the filter for the
     * second pass.
     */
    private Future<String> createTablesRestoreConfiguration(final FetchDataForRestoreRequest request, final SegmentBackupInfo info, final Map<String, Integer> stanzaPorts) {
        String configDirectory = request.getDirectory();
        Path root = Paths.get(configDirectory);
        Stanza stanza = info.getStanza();
        Path path = root.resolve(stanza.getName()).resolve(RECOVERY_FILTER_FILE_NAME);
        String condition = getTableLikeCondition(request);
        String command = String.format(AgentCommands.getCommand(AgentCommands.GET_TABLE_OIDS_KEY), stanzaPorts.get(stanza.getName()),
                request.getSourceDatabase(), path.toAbsolutePath(), condition);
        log.debug("Trying to obtain table metadata for stanza {} with command {}", stanza.getName(), command);
        return bashCommandExecutor.execute(command)
                .map(result -> {
                    if (!SUCCESS_RESULT.equals(result)) {
                        String errMessage = "Get table oids command failed: " + result;
                        log.error(errMessage);
                        throw new CommandExecutorException(ERROR_CODE,
                                errMessage);
                    }
                    return result;
                }).compose(result -> futureExecutor.tryExecuteBlocking(() -> {
                    String tableContents = Files.readString(path, StandardCharsets.UTF_8);
                    List<TableFilter> tableFilters = objectMapper.readValue(tableContents, new TypeReference<List<TableFilter>>() {});
                    if (tableFilters == null || tableFilters.isEmpty()
                            || tableFilters.get(0).getTables() == null || tableFilters.get(0).getTables().isEmpty()) {
                        throw new IllegalArgumentException("No tables were found by provided filter " +
                                request.getTablesList());
                    }
                    log.info("Successfully obtained table metadata list for stanza {} and saved to {}", stanza.getName(), path.toAbsolutePath());
                    return path.toAbsolutePath().toString();
                }));
    }

    /**
     * Builds one clause per requested table and joins them with OR; an entry without '/' is looked
     * up in schema public. Example: ["sales/order*", "cust"] gives (pgn.nspname ilike 'sales' and
     * pgc.relname ilike 'order%') OR (pgn.nspname ilike 'public' and pgc.relname ilike 'cust'). An
     * empty list gives an empty string.
     */
    private static String getTableLikeCondition(FetchDataForRestoreRequest request) {
        return request.getTablesList().stream()
                .map(table -> {
                    if (table.contains(("/"))) {
                        String[] parts = table.split("/");
                        // Only the table part has '*' turned into '%'; single quotes are removed
                        // from both parts, and parts after a second '/' are ignored. An entry
                        // ending in '/' splits into one part, so parts[1] throws
                        // ArrayIndexOutOfBoundsException.
                        return String.format("(pgn.nspname ilike '%s' and pgc.relname ilike '%s')", parts[0].replace("'", ""), parts[1].replace("'", "").replace('*', '%'));
                    } else {
                        return String.format("(pgn.nspname ilike 'public' and pgc.relname ilike '%s')", table.replace("'", "").replace('*', '%'));
                    }
                }).collect(Collectors.joining(" OR "));
    }

    /**
     * Creates <stanza>/<target database>/ddl and runs the DDL dump command, which is given the
     * tables.json path that readTablesFile later reads and the ddl directory where restoreTable
     * later looks for <table>.sql. Arguments are positional and must follow the template's
     * placeholder order; each suffix flag is "true" only when the suffix is not blank.
     */
    private Future<String> dumpDDL(FetchDataForRestoreRequest request, SegmentBackupInfo info, Map<String, Integer> stanzaPorts) {
        String configDirectory = request.getDirectory();
        Path root = Paths.get(configDirectory);
        Stanza stanza = info.getStanza();
        Path dbPath = root.resolve(stanza.getName() + "/" + getTargetDatabase(request));
        Path ddlPath = dbPath.resolve(DDL_DIR);

        try {
            Files.createDirectories(dbPath);
            // createDirectory fails if ddl already exists, so a second dump into the same stanza
            // directory ends in a RuntimeException.
            Files.createDirectory(ddlPath);
        } catch (IOException ex) {
            throw new RuntimeException("Couldn't create directory " + dbPath, ex);
        }
        Path tableFile = dbPath.resolve(TABLE_LIST_FILE_NAME).toAbsolutePath();
        String condition = getTableLikeCondition(request);
        String suffix = request.getSuffix();
        String command = String.format(AgentCommands.getCommand(AgentCommands.COPY_DDL_KEY),
                stanzaPorts.get(stanza.getName()), request.getSourceDatabase(), suffix, suffix,
                condition, tableFile, stanzaPorts.get(stanza.getName()), request.getSourceDatabase(),
                StringUtils.isNotBlank(suffix) ? "true" : "false", suffix, suffix,
                StringUtils.isNotBlank(suffix) ? "true" : "false", stanzaPorts.get(stanza.getName()),
                request.getSourceDatabase(), ddlPath.toAbsolutePath(), ddlPath.toAbsolutePath(),
                stanzaPorts.get(stanza.getName()), request.getSourceDatabase(), dbPath.toAbsolutePath(),
                getTargetDatabase(request), getTargetDatabase(request), root.toAbsolutePath(),
                stanza.getPrefix(), request.getHeaders().getTimelineId(), getTargetDatabase(request),
                ddlPath.toAbsolutePath(), ddlPath.toAbsolutePath(), ddlPath.toAbsolutePath(),
                ddlPath.toAbsolutePath());
        log.debug("Trying to obtain table DDL for stanza {} with command {}", stanza.getName(), command);
        // The raw command output is returned and stored as the segment's export result.
        return bashCommandExecutor.execute(command).map(result -> {
            log.info("Successfully saved table DDL for stanza {} with result {}", stanza.getName(), result);
            return result;
        });
    }

     /**
      * Reads the tables.json written by the DDL dump: a missing file raises IllegalStateException,
      * blank content counts as no tables found, and otherwise it is parsed as a list of maps from
      * a key to a list of names.
      */
     private  Future<List<Map<String, List<String>>>> readTablesFile(FetchDataForRestoreRequest request, SegmentBackupInfo info) {
        Path root = Paths.get(request.getDirectory());
        Stanza stanza = info.getStanza();
        Path tableFile = root.resolve(stanza.getName() + "/" + getTargetDatabase(request))
                .resolve(TABLE_LIST_FILE_NAME).toAbsolutePath();
        return futureExecutor.tryExecuteBlocking(() -> {

            if (!Files.exists(tableFile)) {
                log.error("File {} should be present", tableFile);
                throw new IllegalStateException("File " + tableFile + " should be present.");
            }
            log.debug("Reading table file {}", tableFile);
            String tableContents = Files.readString(tableFile, StandardCharsets.UTF_8);
            if (StringUtils.isBlank(tableContents)) {
                throw new IllegalArgumentException("No tables were found by provided filter "
                        + request.getTablesList());
            }
            return  objectMapper.readValue(tableContents, new TypeReference<List<Map<String, List<String>>>>() {});
        });
    }

    /**
     * Creates <stanza>/<target database> and runs the data copy command with the port, source
     * database, suffix, condition, suffix flag, and that directory with the segment id three
     * times. Returns the directory path rather than the command output.
     */
    private Future<String> copyDataToFile(FetchDataForRestoreRequest request, SegmentBackupInfo info, Map<String, Integer> stanzaPorts) {
        String configDirectory = request.getDirectory();
        Path root = Paths.get(configDirectory);
        Stanza stanza = info.getStanza();
        Path path = root.resolve(stanza.getName() + "/" + getTargetDatabase(request)).toAbsolutePath();
        try {
            Files.createDirectories(path);
        } catch (IOException ex) {
            throw new RuntimeException("Couldn't create directory " + path, ex);
        }
        String condition = getTableLikeCondition(request);
        String suffix = request.getSuffix();
        String command = String.format(AgentCommands.getCommand(AgentCommands.COPY_DATA_TO_FILE_KEY),
                stanzaPorts.get(stanza.getName()), request.getSourceDatabase(), suffix, suffix,
                condition, StringUtils.isNotBlank(suffix) ? "true" : "false", path, stanza.getSegmentId(),
                path, stanza.getSegmentId(), path, stanza.getSegmentId());
        log.debug("Trying to obtain table data for stanza {} with command {}", stanza.getName(), command);
        return bashCommandExecutor.execute(command).map(result -> {
            log.info("Successfully saved table data for stanza {} to {}", stanza.getName(), path);
           return path.toString();
        });
    }

    /**
     * A blank target falls back to the source: target "" with source sales_db gives sales_db.
     */
    private static String getTargetDatabase(FetchDataForRestoreRequest request) {
        return StringUtils.isNotBlank(request.getTargetDatabase()) ? request.getTargetDatabase() : request.getSourceDatabase();
    }

    /**
     * Result of one fetchData call, encoded with Json.encode as the reply body through its public
     * getters; the exception is left out of the JSON and reported through getErrors instead. Each
     * batch appends its StanzaResults after its join completes.
     */
    static class FetchDataForRestoreResult {
        private List<Integer> segmentIds;
        @JsonIgnore
        private Throwable exception;
        private Map<String, Integer> stanzaPorts;
        private List<Map<String, List<String>>> tables;
        private List<StanzaResult> stanzaResults = new ArrayList<>();

        public FetchDataForRestoreResult(List<Integer> segmentIds) {
            this.segmentIds = segmentIds;
        }

        /**
         * Private, like hasException and getErrors, so these are not picked up as JSON properties.
         */
        private void addStanzaResult(StanzaResult stanzaResult) {
            stanzaResults.add(stanzaResult);
        }

        /**
         * True when the call itself failed or any segment recorded an exception; with no exception
         * and no segment results it is false.
         */
        private boolean hasException() {
            if (exception != null) {
                return true;
            } else if (CollectionUtils.isEmpty(stanzaResults)) {
                return false;
            } else {
                return stanzaResults.stream().anyMatch(stanzaResult -> stanzaResult.getException() != null);
            }
        }

        /**
         * The call-level exception is repeated for every requested segment id, then one error is
         * added per failed segment. Example: segmentIds [0, 1], exception boom and segment 1
         * failing with x give three errors: 0 boom, 1 boom, 1 x.
         */
        private List<AdbmGrpcError> getErrors() {
            List<AdbmGrpcError> errors = new ArrayList<>();
            if (exception != null) {
                segmentIds.forEach(segmentId -> {
                    errors.add(AdbmGrpcError.newBuilder()
                            .setSegmentId(segmentId)
                            .setMessage(exception.getMessage())
                            .build());
                });
            }
            // stanzaResults starts as an empty list but the public setter can replace it with
            // null.
            if (stanzaResults != null) {
                stanzaResults.stream()
                        .filter(stanzaResult -> stanzaResult.getException() != null)
                        .forEach(stanzaResult -> {
                            errors.add(AdbmGrpcError.newBuilder()
                                    .setSegmentId(stanzaResult.getSegmentId())
                                    .setMessage(stanzaResult.getException().getMessage())
                                    .build());
                        });
            }
            return errors;
        }

        public List<Integer> getSegmentIds() {
            return segmentIds;
        }

        public Throwable getException() {
            return exception;
        }

        public Map<String, Integer> getStanzaPorts() {
            return stanzaPorts;
        }

        public List<Map<String, List<String>>> getTables() {
            return tables;
        }

        public List<StanzaResult> getStanzaResults() {
            return stanzaResults;
        }

        public void setSegmentIds(final List<Integer> segmentIds) {
            this.segmentIds = segmentIds;
        }

        @JsonIgnore
        public void setException(final Throwable exception) {
            this.exception = exception;
        }

        public void setStanzaPorts(final Map<String, Integer> stanzaPorts) {
            this.stanzaPorts = stanzaPorts;
        }

        public void setTables(final List<Map<String, List<String>>>tables) {
            this.tables = tables;
        }

        public void setStanzaResults(final List<StanzaResult> stanzaResults) {
            this.stanzaResults = stanzaResults;
        }

        public FetchDataForRestoreResult() {
        }
    }

    /**
     * Per-segment record of each pipeline step's output, split into the system-table pass and the
     * actual-table pass; each setter is called from onSuccess of its step, so fields stay null for
     * steps that never succeeded. The exception is left out of the JSON and reported through
     * getErrors.
     */
    static class StanzaResult {
        private int segmentId;
        private String tablespaceDirectory;
        @JsonIgnore
        private Throwable exception;
        private String systemTableConfigurationResult;
        private StartRestoreResponse systemTablesPgbackrestResult;
        private JsonObject systemTablesStartSegmentResult;
        private String systemTablesAwaitSegmentResult;
        private JsonObject systemTablesStopSegmentResult;
        private String actualTableConfigurationResult;
        private StartRestoreResponse actualTablesPgbackrestResult;
        private JsonObject actualTablesStartSegmentResult;
        private String actualTablesAwaitSegmentResult;
        private JsonObject actualTablesStopSegmentResult;
        private String exportDataResult;

        /**
         * tablespaceDirectory is the absolute <stanza>/tablespaces path given to both restore
         * passes.
         */
        public StanzaResult(int segmentId, String tablespaceDirectory) {
            this.segmentId = segmentId;
            this.tablespaceDirectory = tablespaceDirectory;
        }

        public int getSegmentId() {
            return segmentId;
        }

        public String getTablespaceDirectory() {
            return tablespaceDirectory;
        }

        public Throwable getException() {
            return exception;
        }

        public String getSystemTableConfigurationResult() {
            return systemTableConfigurationResult;
        }

        public StartRestoreResponse getSystemTablesPgbackrestResult() {
            return systemTablesPgbackrestResult;
        }

        public JsonObject getSystemTablesStartSegmentResult() {
            return systemTablesStartSegmentResult;
        }

        public String getSystemTablesAwaitSegmentResult() {
            return systemTablesAwaitSegmentResult;
        }

        public JsonObject getSystemTablesStopSegmentResult() {
            return systemTablesStopSegmentResult;
        }

        public String getActualTableConfigurationResult() {
            return actualTableConfigurationResult;
        }

        public StartRestoreResponse getActualTablesPgbackrestResult() {
            return actualTablesPgbackrestResult;
        }

        public JsonObject getActualTablesStartSegmentResult() {
            return actualTablesStartSegmentResult;
        }

        public String getActualTablesAwaitSegmentResult() {
            return actualTablesAwaitSegmentResult;
        }

        public JsonObject getActualTablesStopSegmentResult() {
            return actualTablesStopSegmentResult;
        }

        public String getExportDataResult() {
            return exportDataResult;
        }

        public void setSegmentId(final int segmentId) {
            this.segmentId = segmentId;
        }

        public void setTablespaceDirectory(final String tablespaceDirectory) {
            this.tablespaceDirectory = tablespaceDirectory;
        }

        /**
         * Kept out of JSON like the field; callers read the exception through getErrors.
         */
        @JsonIgnore
        public void setException(final Throwable exception) {
            this.exception = exception;
        }

        public void setSystemTableConfigurationResult(final String systemTableConfigurationResult) {
            this.systemTableConfigurationResult = systemTableConfigurationResult;
        }

        public void setSystemTablesPgbackrestResult(final StartRestoreResponse systemTablesPgbackrestResult) {
            this.systemTablesPgbackrestResult = systemTablesPgbackrestResult;
        }

        public void setSystemTablesStartSegmentResult(final JsonObject systemTablesStartSegmentResult) {
            this.systemTablesStartSegmentResult = systemTablesStartSegmentResult;
        }

        public void setSystemTablesAwaitSegmentResult(final String systemTablesAwaitSegmentResult) {
            this.systemTablesAwaitSegmentResult = systemTablesAwaitSegmentResult;
        }

        public void setSystemTablesStopSegmentResult(final JsonObject systemTablesStopSegmentResult) {
            this.systemTablesStopSegmentResult = systemTablesStopSegmentResult;
        }

        public void setActualTableConfigurationResult(final String actualTableConfigurationResult) {
            this.actualTableConfigurationResult = actualTableConfigurationResult;
        }

        public void setActualTablesPgbackrestResult(final StartRestoreResponse actualTablesPgbackrestResult) {
            this.actualTablesPgbackrestResult = actualTablesPgbackrestResult;
        }

        public void setActualTablesStartSegmentResult(final JsonObject actualTablesStartSegmentResult) {
            this.actualTablesStartSegmentResult = actualTablesStartSegmentResult;
        }

        public void setActualTablesAwaitSegmentResult(final String actualTablesAwaitSegmentResult) {
            this.actualTablesAwaitSegmentResult = actualTablesAwaitSegmentResult;
        }

        public void setActualTablesStopSegmentResult(final JsonObject actualTablesStopSegmentResult) {
            this.actualTablesStopSegmentResult = actualTablesStopSegmentResult;
        }

        public void setExportDataResult(final String exportDataResult) {
            this.exportDataResult = exportDataResult;
        }

        public StanzaResult() {
        }
    }

    /**
     * Shape of each entry in recovery_filter.json as read by createTablesRestoreConfiguration;
     * only the first entry's tables list is checked, while dbName and dbOid are parsed but not
     * read here.
     */
    private static class TableFilter {
        private String dbName;
        private Integer dbOid;
        private List<Map<String, Object>> tables;

        public String getDbName() {
            return dbName;
        }

        public Integer getDbOid() {
            return dbOid;
        }

        public List<Map<String, Object>> getTables() {
            return tables;
        }
    }
}
