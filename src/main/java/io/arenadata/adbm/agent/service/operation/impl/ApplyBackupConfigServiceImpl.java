/*
 * Applies a backup configuration on the host and keeps PostgreSQL's archive_command in line with a
 * requested one. execute writes the pgBackRest config files and a symlink on a blocking worker,
 * then creates and checks a pgBackRest stanza for each primary stanza. It answers with the
 * processed command output plus the file-creation commands meant for the dispatcher.
 * casArchiveCommand reads the current archive_command through SQL, compares it with the requested
 * one, and runs a shell command to set it only when they differ. prepareArchiveCommand rewrites an
 * archive command into a call of the configured archive wrapper that keeps only its options.
 */
package io.arenadata.adbm.agent.service.operation.impl;

import ADBM.agent.ApplyBackupConfigRequest;
import ADBM.agent.CASArchiveCommand;
import ADBM.agent.CommandRequest;
import ADBM.agent.CommandType;
import ADBM.common.AdbmGrpcResponse;

import io.arenadata.adbm.agent.configuration.properties.PgBackRestProperties;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.pgbackrest.client.PgBackRestClient;
import io.arenadata.adbm.agent.pgbackrest.dto.StanzaParam;
import io.arenadata.adbm.agent.pgbackrest.dto.config.PgBackRestBackupConfig;
import io.arenadata.adbm.agent.pgbackrest.dto.request.CheckStanzaRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.request.CreateStanzaRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.response.CheckStanzaResponse;
import io.arenadata.adbm.agent.pgbackrest.dto.response.CreateStanzaResponse;
import io.arenadata.adbm.agent.pgbackrest.model.AgentCommands;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestCommandType;
import io.arenadata.adbm.agent.service.config.PgBackRestConfigurationService;
import io.arenadata.adbm.agent.service.operation.ApplyBackupConfigService;
import io.arenadata.adbm.agent.utils.ArchiveCommandComparatorUtil;
import io.arenadata.adbm.agent.utils.HandleResponseUtil;
import io.arenadata.adbm.common.utils.FutureExecutor;
import io.vertx.core.CompositeFuture;
import io.vertx.core.Future;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ApplyBackupConfigServiceImpl implements ApplyBackupConfigService {
    private static final Logger log = LoggerFactory.getLogger(ApplyBackupConfigServiceImpl.class);
    /**
     * Each match is one token: either a double-quoted string with backslash escapes kept inside
     * it, or a run of non-whitespace characters. For example, "a b" --x yields the two tokens "a
     * b" and --x.
     */
    private final static Pattern ARCHIVE_COMMAND_PATTERN = Pattern.compile("\"(?:[^\"\\\\]|\\\\.)*\"|\\S+");

    /**
     * Operation name sent with every create-stanza and check-stanza request.
     */
    private final static String OPERATION = AgentOperation.APPLY_CONFIG.getName();
    private final FutureExecutor futureExecutor;
    private final PgBackRestProperties pgBackRestProperties;
    private final PgBackRestClient pgBackRestClient;
    private final PgBackRestConfigurationService pgBackRestConfigurationService;
    private final BashCommandExecutor bashCommandExecutor;

    private final SqlCommandExecutor sqlCommandExecutor;

    @Override
    public Future<AdbmGrpcResponse> execute(ApplyBackupConfigRequest request) {
        // Filled inside the blocking step and read in onSuccess; the compose chain makes sure the
        // three entries are added before the response is built.
        List<String> commandsOnDispatcher = new ArrayList<>();

        // The outer promise is completed only from onSuccess or onFailure. A failing step, whether
        // file creation, stanza creation or check, or response processing, skips the remaining
        // steps and lands in onFailure, which logs the error and fails the promise. The processed
        // create-stanza result is discarded; only the processed check-stanza result reaches the
        // success response as its commands.
        return Future.future(promise ->
                futureExecutor.tryExecuteBlocking(() -> {
                            // The regular config and a temporary variant (second argument true)
                            // are built from the same request, and each returned string is
                            // formatted into the config-creation template for the dispatcher.
                            String configFile = pgBackRestConfigurationService.createBackupConfigFile(request);
                            commandsOnDispatcher.add(String.format(AgentCommands.CREATE_PGBACKREST_CONFIG_TEMPLATE, configFile));
                            String tempConfigFile = pgBackRestConfigurationService.createBackupConfigFile(request, true);
                            commandsOnDispatcher.add(String.format(AgentCommands.CREATE_PGBACKREST_CONFIG_TEMPLATE, tempConfigFile));
                            // The symlink is identified by the request's timeline id and backup
                            // config id.
                            String symLink = pgBackRestConfigurationService.createLinkToConfig(request.getHeaders().getTimelineId(),
                                    request.getBackupConfigParam().getBackupConfigId());
                            commandsOnDispatcher.add(String.format(AgentCommands.CREATE_SYMLINK_TO_PGBACKREST_CONFIG_TEMPLATE, symLink));
                        })
                        .compose(conf -> createStanza(request))
                        .compose(createStanzaResponses -> HandleResponseUtil.processResponses(
                                createStanzaResponses, PgBackRestCommandType.CREATE_STANZA.getCommand()
                        ))
                        .compose(ar -> checkStanza(request))
                        .compose(checkStanzaResponses -> HandleResponseUtil.processResponses(
                                checkStanzaResponses, PgBackRestCommandType.CHECK_STANZA.getCommand()
                        ))
                        .onSuccess(commands -> promise.complete(
                                HandleResponseUtil.buildSuccessGrpcResponseWithCommands(
                                        request.getHeaders(),
                                        commands,
                                        commandsOnDispatcher
                                )))
                        .onFailure(error -> {
                            // The error is passed on unchanged, so callers see the original cause.
                            log.error("ApplyBackupConfig action failed: " + error.getMessage(), error);
                            promise.fail(error);
                        })
        );
    }


    @Override
    public Future<AdbmGrpcResponse> casArchiveCommand(final CASArchiveCommand casArchiveCommand) {
        // commands records the SELECT and, when issued, the SET command; it goes into the response
        // through getCommands with -1.
        String archiveCommand = casArchiveCommand.getArchiveCommand();
        List<String> commands = new ArrayList<>();
        final String selectCommand = AgentCommands.GET_ARCHIVE_COMMAND;
        commands.add(selectCommand);
        // Rows arrive as an array of arrays of JSON objects. The first object's "paramvalue" is
        // taken as the current archive_command, and an empty result fails the future with
        // IllegalStateException.
        return sqlCommandExecutor.execute(CommandRequest.newBuilder()
                        .setHeaders(casArchiveCommand.getHeaders())
                        .addCommand(selectCommand)
                        .setType(CommandType.SQL)
                        .build())
                .map(sqlResult -> sqlResult.getJsonArray("rows").stream()
                        .flatMap(row -> ((JsonArray) row).stream())
                        .map(row -> (JsonObject) row)
                        .map(row -> row.getString("paramvalue"))
                        .findAny()
                        .orElseThrow(() -> new IllegalStateException("The result of executing the select command is empty")))
                .map(currentArchiveCommand -> ArchiveCommandComparatorUtil.checkEquals(currentArchiveCommand, archiveCommand))
                .compose(archiveCommandSame -> {
                    // The comparison is done by ArchiveCommandComparatorUtil rather than by plain
                    // string equality. When the commands differ, the requested one is escaped, put
                    // into the SET template, logged in commands and run through bash. The false
                    // flag is kept, so the response reports archive_command_changed as true. When
                    // they are equal nothing runs and the response reports false.
                    if (!archiveCommandSame) {
                        String setArchiveCommand = AgentCommands.SET_ARCHIVE_COMMAND
                                .formatted(escapeForDoubleQuotes(archiveCommand));
                        commands.add(setArchiveCommand);
                        return bashCommandExecutor.execute(setArchiveCommand)
                                .map(str -> archiveCommandSame);
                    } else {
                        return Future.succeededFuture(archiveCommandSame);
                    }
                })
                .map(archiveCommandSame -> HandleResponseUtil.buildSuccessGrpcResponseWithCommands(
                        casArchiveCommand.getHeaders(),
                        Json.encode(Map.of("archive_command_changed", !archiveCommandSame)),
                        HandleResponseUtil.getCommands(commands, -1)));
    }

    /**
     * Example: with tokens PGOPTIONS=x, pgbackrest, --stanza, seg1, archive-push and %p, the loop
     * skips the first two and appends --stanza together with its value seg1, then skips
     * archive-push and %p. The result is "<wrapper> --wal-name %p --stanza seg1".
     */
    protected String prepareArchiveCommand(String originalArchiveCommand) {
        List<String> tokens = new ArrayList<>();

        Matcher m = ARCHIVE_COMMAND_PATTERN.matcher(originalArchiveCommand);
        while (m.find()) {
            tokens.add(m.group());
        }

        // The wrapper always starts the result, followed by its own --wal-name %p, with %p left
        // literal for the server to substitute.
        StringBuilder wrappedArchiveCommand = new StringBuilder(pgBackRestProperties.getArchiveWrapper())
                .append(" --wal-name %p");

        for (int i = 0; i < tokens.size(); i++) {
            String token = tokens.get(i);
            // Skipped tokens belong to the original pgbackrest call and are replaced by the
            // wrapper prefix.
            if (skipToken(token)) {
                continue;
            }

            // Only option tokens and their values reach the output; a bare word that does not
            // follow an option is dropped.
            if (token.startsWith("--") || token.startsWith("-")) {
                wrappedArchiveCommand.append(" ").append(token);
                // A following token is taken as the option's value only when the option has no "="
                // and that token does not start with "-". i++ then stops it from being read again.
                // If that token is skippable, the loop continues without i++, so the next
                // iteration meets it and drops it.
                if (!token.contains("=") && i + 1 < tokens.size() && !tokens.get(i + 1).startsWith("-")) {
                    //не пропускаем опции со значением типа --env test.env
                    if (skipToken(tokens.get(i + 1))) {
                        continue;
                    }
                    wrappedArchiveCommand.append(" ").append(tokens.get(i + 1));
                    i++;
                }
            }
        }

        return wrappedArchiveCommand.toString();
    }

    /**
     * Prefixes a backslash to backslash, double quote, dollar and backtick, the characters a shell
     * still interprets inside double quotes. For example, a$b"c becomes a\$b\"c.
     */
    private static String escapeForDoubleQuotes(String value) {
        StringBuilder escaped = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            if (c == '\\' || c == '"' || c == '$' || c == '`') {
                escaped.append('\\');
            }
            escaped.append(c);
        }
        return escaped.toString();
    }

    /**
     * Matches the PGOPTIONS environment prefix, the pgbackrest program name, the archive-push
     * subcommand and the %p WAL placeholder.
     */
    private boolean skipToken(String token) {
        return token.startsWith("PGOPTIONS=") ||
                token.equals("pgbackrest") ||
                token.equals("archive-push") ||
                token.equals("%p");
    }

    /**
     * Only stanzas with role "p" get a request. Each request carries the operation id, timeline,
     * backup config id, repo hash and a false flag, plus the stanza name and segment id. All
     * requests run as parallel blocking tasks. CompositeFuture.join waits for every task and fails
     * if any of them fails, and null responses are dropped from the resulting list.
     */
    private Future<List<CreateStanzaResponse>> createStanza(ApplyBackupConfigRequest request) {
        List<Future> responseFutures = request.getStanzaList().stream()
                .filter(stanza -> "p".equals(stanza.getRole()))
                .map(stanza -> {
                    final CreateStanzaRequest createStanzaRequest = new CreateStanzaRequest(
                            request.getHeaders().getOperationId(),
                            OPERATION,
                            new PgBackRestBackupConfig(
                                    request.getHeaders().getTimelineId(),
                                    request.getBackupConfigParam().getBackupConfigId(),
                                    request.getBackupConfigParam().getRepoHash(),
                                    false
                            ),
                            new StanzaParam(
                                    stanza.getName(),
                                    stanza.getSegmentId()
                            ));

                    return futureExecutor.tryExecuteBlocking(() -> pgBackRestClient.createStanza(createStanzaRequest));
                }).collect(Collectors.toList());

        return CompositeFuture.join(responseFutures)
                .map(futureList -> futureList.<CreateStanzaResponse>list()
                        .stream()
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList())
                );
    }

    /**
     * Mirrors createStanza with check requests, using the same primary-only filter, join and null
     * filtering. execute calls it only after the create-stanza responses have been processed.
     */
    private Future<List<CheckStanzaResponse>> checkStanza(ApplyBackupConfigRequest request) {
        List<Future> responseFutures = request.getStanzaList().stream()
                .filter(stanza -> "p".equals(stanza.getRole()))
                .map(stanza -> {
                    final CheckStanzaRequest checkStanzaRequest = new CheckStanzaRequest(
                            request.getHeaders().getOperationId(),
                            OPERATION,
                            new PgBackRestBackupConfig(
                                    request.getHeaders().getTimelineId(),
                                    request.getBackupConfigParam().getBackupConfigId(),
                                    request.getBackupConfigParam().getRepoHash(),
                                    false
                            ),
                            new StanzaParam(
                                    stanza.getName(),
                                    stanza.getSegmentId()
                            ));

                    return futureExecutor.tryExecuteBlocking(() -> pgBackRestClient.checkStanza(checkStanzaRequest));
                })
                .collect(Collectors.toList());

        return CompositeFuture.join(responseFutures)
                .map(futureList -> futureList.<CheckStanzaResponse>list()
                        .stream()
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList()));
    }

    public ApplyBackupConfigServiceImpl(final FutureExecutor futureExecutor,
                                        final PgBackRestProperties pgBackRestProperties,
                                        final PgBackRestClient pgBackRestClient,
                                        final PgBackRestConfigurationService pgBackRestConfigurationService,
                                        final BashCommandExecutor bashCommandExecutor, final SqlCommandExecutor sqlCommandExecutor) {
        this.futureExecutor = futureExecutor;
        this.pgBackRestProperties = pgBackRestProperties;
        this.pgBackRestClient = pgBackRestClient;
        this.pgBackRestConfigurationService = pgBackRestConfigurationService;
        this.bashCommandExecutor = bashCommandExecutor;
        this.sqlCommandExecutor = sqlCommandExecutor;
    }
}
