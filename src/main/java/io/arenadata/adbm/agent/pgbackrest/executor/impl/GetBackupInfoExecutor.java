/*
 * Builds the shell command line for a backup-information query and wraps it in a process context.
 * The command always asks for JSON output and info-level console logging, and it ends with an echo
 * of the shell exit status, so the exit code appears in the captured output. A backup set, a
 * stanza and a progress-only flag are added only when the request supplies them. A progress-only
 * request takes its timeout from PgBackRestProperties; every other request passes -1.
 */
package io.arenadata.adbm.agent.pgbackrest.executor.impl;

import io.arenadata.adbm.agent.configuration.properties.CompatibilityProperties;
import io.arenadata.adbm.agent.configuration.properties.PgBackRestProperties;
import io.arenadata.adbm.agent.pgbackrest.command.PgbackrestCommandBuilder;
import io.arenadata.adbm.agent.pgbackrest.dto.request.GetBackupInfoRequest;
import io.arenadata.adbm.agent.pgbackrest.executor.AbstractPgBackRestRequestExecutor;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestCommandType;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcessContext;
import io.arenadata.adbm.agent.pgbackrest.process.PgBackRestProcessExecutor;
import io.arenadata.adbm.agent.service.config.PgBackRestConfigurationService;
import io.netty.util.internal.StringUtil;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("getBackupInfoExecutor")
public class GetBackupInfoExecutor extends AbstractPgBackRestRequestExecutor<GetBackupInfoRequest> {
    private static final Logger log = LoggerFactory.getLogger(GetBackupInfoExecutor.class);

    /**
     * Used only to read the progress-only timeout when the process context is built.
     */
    private final PgBackRestProperties pgBackRestProperties;

    public GetBackupInfoExecutor(PgBackRestProcessExecutor processExecutor,
                                 PgBackRestConfigurationService configurationService,
                                 CompatibilityProperties compatibilityProperties,
                                 PgBackRestProperties pgBackRestProperties) {
        super(processExecutor, configurationService, compatibilityProperties);
        this.pgBackRestProperties = pgBackRestProperties;
    }

    @Override
    protected void validate(GetBackupInfoRequest request) {
        // Only the request itself is checked, because set, stanza and the stanza param are all
        // optional for this command.
        Validate.notNull(request, "Request must not be null");
    }

    @Override
    protected PgBackRestProcessContext createCommand(GetBackupInfoRequest request) {
        PgbackrestCommandBuilder commandBuilder = new PgbackrestCommandBuilder(getCommandType().getCommand());
        // The postfix runs after the pgBackRest command, and $? there holds that command's exit
        // status, which is printed as pgBackRestCommandExitCode.
        commandBuilder.addPrefix(getPgBackrestCommand())
            .addArgument("config", getConfigFile(request))
            .addArgument("log-level-console", "info")
            .addArgument("output", "json")
            .addPostfix("; echo pgBackRestCommandExitCode=$?");

        // A set made only of whitespace counts as absent, so no empty "set" argument is emitted.
        if (request.getSet() != null && !request.getSet().trim().isEmpty()) {
            commandBuilder.addArgument("set", request.getSet());
        }
        // Both a missing stanza param and an empty stanza name leave the command without a stanza.
        if (request.getStanzaParam() != null && !StringUtil.isNullOrEmpty(request.getStanzaParam().getStanza())) {
            commandBuilder.addArgument("stanza", request.getStanzaParam().getStanza());
        }
        if (request.isProgressOnly()) {
            commandBuilder.addBooleanArgument("progress-only");
        }

        // The stanza recorded in the context is null when the request has no stanza param, which
        // matches the command built above.
        return new PgBackRestProcessContext(
            request.getOperationId(),
            getCommandType(),
            request.getStanzaParam() == null ? null : request.getStanzaParam().getStanza(),
            commandBuilder.build(),
            request.isProgressOnly() ? pgBackRestProperties.getGetBackupInfoProgressOnlyTimeout().intValue() : -1);
    }

    @Override
    public PgBackRestCommandType getCommandType() {
        return PgBackRestCommandType.GET_BACKUP_INFO;
    }
}
