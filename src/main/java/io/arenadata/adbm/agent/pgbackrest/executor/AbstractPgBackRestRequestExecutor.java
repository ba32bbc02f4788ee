/*
 * Turns a stanza-scoped request into one pgbackrest shell command line, runs it through
 * PgBackRestProcessExecutor and fills a response the caller supplies. execute fixes the order:
 * validate, then createCommand (which calls the addOptions hook), then the run, then toResponse.
 * Subclasses choose the command through getCommandType and may add options, widen validate, or
 * replace the binary name or config path through the protected getters. Because the command line
 * echoes the exit code after a marker, toResponse cuts that marker and everything after it out of
 * the output before storing it.
 */
package io.arenadata.adbm.agent.pgbackrest.executor;

import io.arenadata.adbm.agent.configuration.properties.CompatibilityProperties;
import io.arenadata.adbm.agent.pgbackrest.command.PgbackrestCommandBuilder;
import io.arenadata.adbm.agent.pgbackrest.dto.request.PgBackRestRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.response.BaseResponse;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestCommandType;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestExecutorStatus;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcessContext;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcessResult;
import io.arenadata.adbm.agent.pgbackrest.process.PgBackRestProcessExecutor;
import io.arenadata.adbm.agent.service.config.PgBackRestConfigurationService;

import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang3.StringUtils;

/**
 * Runs one pgBackRest command for a request: validate, build the command line, run it and map the result.
 */
@Slf4j
public abstract class AbstractPgBackRestRequestExecutor<T extends PgBackRestRequest> {
    /**
     * withoutExitCodeMarker cuts the output at the first occurrence of this text, so it has to
     * match the literal written into the postfix in createCommand; if the two drift apart, the
     * echoed exit code line stays in the output.
     */
    private static final String EXIT_CODE_MARKER = "pgBackRestCommandExitCode=";
    private static final String PGBACKREST_COMMAND = "pgbackrest";

    protected final PgBackRestProcessExecutor processExecutor;
    protected final PgBackRestConfigurationService configurationService;
    protected final CompatibilityProperties compatibilityProperties;

    protected AbstractPgBackRestRequestExecutor(PgBackRestProcessExecutor processExecutor,
                                                PgBackRestConfigurationService configurationService,
                                                CompatibilityProperties compatibilityProperties) {
        this.processExecutor = processExecutor;
        this.configurationService = configurationService;
        this.compatibilityProperties = compatibilityProperties;
    }

    /**
     * Validation and command building errors are thrown; a failed command gives a response with status ERROR.
     */
    public <R extends BaseResponse> R execute(T request, Supplier<R> responseSupplier) {
        // The supplier is only called after the command has run, so a validation failure or an
        // exception from the process executor creates no response object.
        validate(request);
        PgBackRestProcessContext processContext = createCommand(request);
        log.info("Executing pgbackrest {} for operation {}: {}", getCommandType().getCommand(),
                request.getOperationId(), processContext.getCommand());
        PgBackRestProcessResult result = processExecutor.execute(processContext);
        return toResponse(request, processContext, result, responseSupplier.get());
    }

    /**
     * Checks that the request names a stanza.
     */
    protected void validate(T request) {
        Validate.notNull(request, "Request must not be null");
        // Validate.notEmpty throws IllegalArgumentException for a null or empty stanza; the stanza
        // param object itself is read without a check.
        Validate.notEmpty(request.getStanzaParam().getStanza(), String.format("Request attribute %s must not be empty", "stanza"));
    }

    /**
     * Builds "pgbackrest --config=.. --stanza=.. [options] command; echo pgBackRestCommandExitCode=$?".
     */
    protected PgBackRestProcessContext createCommand(T request) {
        PgbackrestCommandBuilder commandBuilder = new PgbackrestCommandBuilder(getCommandType().getCommand());
        commandBuilder.addPrefix(getPgBackrestCommand())
                .addArgument("config", getConfigFile(request))
                .addArgument("stanza", request.getStanzaParam().getStanza())
                .addPostfix("; echo pgBackRestCommandExitCode=$?");
        // Called after config, stanza and the postfix are set, so a subclass only contributes its
        // own options and never has to repeat the common ones.
        addOptions(request, commandBuilder);

        // The stanza travels separately from the command text: ProcessFileService.create builds
        // the run's file names from operationId, command type and stanza, and toResponse reads the
        // command back from this context.
        return new PgBackRestProcessContext(
                request.getOperationId(),
                getCommandType(),
                request.getStanzaParam().getStanza(),
                commandBuilder.build()
        );
    }

    /**
     * Adds the options of the command beyond config and stanza; none by default.
     */
    protected void addOptions(T request, PgbackrestCommandBuilder commandBuilder) {
    }

    public abstract PgBackRestCommandType getCommandType();

    /**
     * Protected so a subclass can run a different binary name or path.
     */
    protected String getPgBackrestCommand() {
        return PGBACKREST_COMMAND;
    }

    /**
     * Path resolution is left to PgBackRestConfigurationService, which receives the whole request.
     */
    protected String getConfigFile(T request) {
        return configurationService.getConfigFilePath(request);
    }

    /**
     * Copies the request's identity fields and the command into the response, then sets status
     * from the exit code alone: 0 gives OK and any other value gives ERROR with a message.
     */
    private <R extends BaseResponse> R toResponse(T request,
                                                  PgBackRestProcessContext processContext,
                                                  PgBackRestProcessResult result,
                                                  R response) {
        String output = withoutExitCodeMarker(result.getOutput());
        response.setOperationId(request.getOperationId());
        response.setStanzaParam(request.getStanzaParam());
        response.setCommand(processContext.getCommand());
        response.setExitCode(result.getExitCode());
        response.setOutput(output);
        if (result.getExitCode() == 0) {
            response.setStatus(PgBackRestExecutorStatus.OK);
        } else {
            response.setStatus(PgBackRestExecutorStatus.ERROR);
            // The message prefers trimmed stderr; when stderr is null or blank it falls back to
            // the marker-free stdout, e.g. exit code 1 with empty stderr reports whatever
            // pgBackRest printed.
            response.setMessage(StringUtils.isNotBlank(result.getError()) ? result.getError().trim() : output);
            log.error("Pgbackrest {} for operation {} failed with exit code {}: {}", getCommandType().getCommand(),
                    request.getOperationId(), result.getExitCode(), response.getMessage());
        }
        return response;
    }

    /**
     * The command line ends with an echo of the exit code; that line is not part of what pgBackRest printed.
     */
    private static String withoutExitCodeMarker(String output) {
        if (output == null) {
            return null;
        }
        int markerIndex = output.indexOf(EXIT_CODE_MARKER);
        // Example: "done\npgBackRestCommandExitCode=0\n" becomes "done", since stripEnd with a
        // null set removes trailing whitespace; output without the marker is returned unchanged
        // and untrimmed.
        return markerIndex < 0 ? output : StringUtils.stripEnd(output.substring(0, markerIndex), null);
    }
}
