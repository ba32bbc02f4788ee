/*
 * Validates a restore request and turns it into the shell command line that runs the restore.
 * Validation requires a database set, a stanza and a backup set, and it requires a target only for
 * RP_NAME requests. The command is then assembled from the request fields and from the ADPG and
 * GP7 compatibility flags. Those flags decide whether an archive mode and a timeline are sent,
 * which recovery action is used, and whether synchronous standby names are set.
 */
package io.arenadata.adbm.agent.pgbackrest.executor.impl;

import io.arenadata.adbm.agent.configuration.properties.CompatibilityProperties;
import io.arenadata.adbm.agent.pgbackrest.command.PgbackrestCommandBuilder;
import io.arenadata.adbm.agent.pgbackrest.dto.request.StartRestoreRequest;
import io.arenadata.adbm.agent.pgbackrest.executor.AbstractPgBackRestRequestExecutor;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestCommandType;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcessContext;
import io.arenadata.adbm.agent.pgbackrest.process.PgBackRestProcessExecutor;
import io.arenadata.adbm.agent.service.config.PgBackRestConfigurationService;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class StartRestoreExecutor extends AbstractPgBackRestRequestExecutor<StartRestoreRequest> {
    private static final Logger log = LoggerFactory.getLogger(StartRestoreExecutor.class);
    /**
     * Kept here to read the isAdpg and isGp7 flags while the command is built.
     */
    private final CompatibilityProperties compatibilityProperties;

    public StartRestoreExecutor(PgBackRestProcessExecutor processExecutor,
                                PgBackRestConfigurationService configurationService,
                                CompatibilityProperties compatibilityProperties) {
        super(processExecutor, configurationService, compatibilityProperties);
        this.compatibilityProperties = compatibilityProperties;
    }

    @Override
    protected void validate(StartRestoreRequest request) {
        Validate.notNull(request, "Request must not be null");
        Validate.notNull(request.getDatabases(), "Restore databases must not be null");
        // The stanza param is dereferenced here, so a request whose stanza param is null fails in
        // validation.
        Validate.notEmpty(request.getStanzaParam().getStanza(), String.format("Request attribute %s must not be empty", "stanza"));

        // Other target types may leave the target empty, and createCommand then sends an immediate
        // restore.
        if (request.getRestoreTargetType() == ADBM.agent.StartRestoreRequest.RestoreTargetType.RP_NAME) {
            Validate.notEmpty(request.getTarget(), String.format("Request attribute %s must not be empty", "target"));
        }
        Validate.notEmpty(request.getSet(), String.format("Request attribute %s must not be empty", "set"));
    }

    @Override
    protected PgBackRestProcessContext createCommand(StartRestoreRequest request) {
        PgbackrestCommandBuilder commandBuilder = new PgbackrestCommandBuilder(getCommandType().getCommand());
        commandBuilder.addPrefix(getPgBackrestCommand())
                .addArgument("config", getConfigFile(request))
                .addArgument("stanza", request.getStanzaParam().getStanza())
                .addArgument("set", request.getSet())
                .addArgument("type", request.getTarget().isEmpty() ? "immediate" : "name")
                .addArgument("force", request.isForce() ? "y" : "n")
                .addArgument("process-max", request.getProcessCount())
                .addArgument("db-include", request.getDatabases())
                .addArgument("db-exclude", request.getExcludedDatabases())
                .addArgument("filter", request.getTableFilter())
                .addArgument("tablespace-map-all", request.getTablespaceDirectory())
                .addPostfix("; echo pgBackRestCommandExitCode=$?");

        if (!request.getTarget().isEmpty()) {
            // The target is wrapped in single quotes, and embedded quotes are escaped as '\'' so
            // that a target such as rp'1 reaches the shell as one word.
            commandBuilder.addArgument("target", "'" + request.getTarget().replace("'", "'\\''") + "'");
        }

        if(compatibilityProperties.isAdpg()) {
            commandBuilder.addArgument("archive-mode", request.getTargetArchiveMode().getValue());
        }

        // A numeric timeline needs both a positive id and a named target; for example, id 3 with
        // target "rp1" sends 3, while id 3 with an empty target on GP7 sends "current", and on
        // other platforms no timeline is sent.
        if (request.getPostgresTimeLineId() > 0 && !request.getTarget().isEmpty()) {
            commandBuilder.addArgument("target-timeline", request.getPostgresTimeLineId());
        } else if (compatibilityProperties.isGp7()) {
            commandBuilder.addArgument("target-timeline", "current");
        }

        commandBuilder.addArgument("delta", request.isDelta() ? "y" : "n");

        // && binds tighter than ||, so shutdown applies when (mirror and parallel mirror restore)
        // or streaming restore points; for example, mirror=true, parallel=false and
        // streaming=false gives promote.
        if (request.isMirror() && request.isParallelMirrorRestore()
            || request.isStreamingRestorePoints()) {
            commandBuilder.addArgument("recovery-option", "\"recovery_target_action=shutdown\"");
        } else {
            commandBuilder.addArgument("recovery-option", "\"recovery_target_action=promote\"");
        }

        // This adds a second recovery-option, for a primary (non-mirror) request whose mirrors are
        // restored, and only on GP7.
        if (!request.isMirror() && request.isMirrorsRestored() && compatibilityProperties.isGp7()) {
            commandBuilder.addArgument("recovery-option", "synchronous_standby_names='*'");
        }

        // Unlike the backup-info executor, no timeout value is passed here.
        return new PgBackRestProcessContext(
                request.getOperationId(),
                getCommandType(),
                request.getStanzaParam().getStanza(),
                commandBuilder.build()
        );
    }

    @Override
    public PgBackRestCommandType getCommandType() {
        return PgBackRestCommandType.START_RESTORE;
    }
}
