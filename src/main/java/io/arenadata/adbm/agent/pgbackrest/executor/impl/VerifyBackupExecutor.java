package io.arenadata.adbm.agent.pgbackrest.executor.impl;

import io.arenadata.adbm.agent.configuration.properties.CompatibilityProperties;
import io.arenadata.adbm.agent.pgbackrest.command.PgbackrestCommandBuilder;
import io.arenadata.adbm.agent.pgbackrest.dto.request.VerifyBackupRequest;
import io.arenadata.adbm.agent.pgbackrest.executor.AbstractPgBackRestRequestExecutor;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestCommandType;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcessContext;
import io.arenadata.adbm.agent.pgbackrest.process.PgBackRestProcessExecutor;
import io.arenadata.adbm.agent.service.config.PgBackRestConfigurationService;

import org.apache.commons.lang.Validate;
import org.springframework.stereotype.Component;

@Component
public class VerifyBackupExecutor extends AbstractPgBackRestRequestExecutor<VerifyBackupRequest> {

    public VerifyBackupExecutor(PgBackRestProcessExecutor processExecutor,
                                PgBackRestConfigurationService configurationService,
                                CompatibilityProperties compatibilityProperties) {
        super(processExecutor, configurationService, compatibilityProperties);
    }

    @Override
    protected void validate(VerifyBackupRequest request) {
        Validate.notNull(request, "Request must not be null");
        Validate.notEmpty(request.getStanzaParam().getStanza(), String.format("Request attribute %s must not be empty", "stanza"));
    }

    @Override
    protected PgBackRestProcessContext createCommand(VerifyBackupRequest request) {
        PgbackrestCommandBuilder commandBuilder = new PgbackrestCommandBuilder(getCommandType().getCommand());
        commandBuilder.addPrefix(getPgBackrestCommand())
                .addArgument("config", getConfigFile(request))
                .addArgument("stanza", request.getStanzaParam().getStanza())
                .addPostfix("; echo pgBackRestCommandExitCode=$?");

        if (request.getSet() != null && !request.getSet().trim().isEmpty()) {
            commandBuilder.addArgument("set", request.getSet());
        }

        return new PgBackRestProcessContext(
                request.getOperationId(),
                getCommandType(),
                request.getStanzaParam().getStanza(),
                commandBuilder.build()
        );
    }

    @Override
    public PgBackRestCommandType getCommandType() {
        return PgBackRestCommandType.VERIFY_BACKUP;
    }
}
