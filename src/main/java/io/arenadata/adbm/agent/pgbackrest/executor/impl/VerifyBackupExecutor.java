/*
 * A Spring component that binds VerifyBackupRequest to the VERIFY_BACKUP command type. Besides
 * config and stanza it may add one set argument from the request; the base class still validates
 * the stanza, runs the command and maps the exit code into the response.
 */
package io.arenadata.adbm.agent.pgbackrest.executor.impl;

import io.arenadata.adbm.agent.configuration.properties.CompatibilityProperties;
import io.arenadata.adbm.agent.pgbackrest.command.PgbackrestCommandBuilder;
import io.arenadata.adbm.agent.pgbackrest.dto.request.VerifyBackupRequest;
import io.arenadata.adbm.agent.pgbackrest.executor.AbstractPgBackRestRequestExecutor;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestCommandType;
import io.arenadata.adbm.agent.pgbackrest.process.PgBackRestProcessExecutor;
import io.arenadata.adbm.agent.service.config.PgBackRestConfigurationService;

import org.springframework.stereotype.Component;

@Component
public class VerifyBackupExecutor extends AbstractPgBackRestRequestExecutor<VerifyBackupRequest> {

    /**
     * Spring injects the collaborators, which are passed unchanged to the base class.
     */
    public VerifyBackupExecutor(PgBackRestProcessExecutor processExecutor,
                                PgBackRestConfigurationService configurationService,
                                CompatibilityProperties compatibilityProperties) {
        super(processExecutor, configurationService, compatibilityProperties);
    }

    @Override
    protected void addOptions(VerifyBackupRequest request, PgbackrestCommandBuilder commandBuilder) {
        // A null, empty or whitespace-only set adds nothing; any other value is passed as given,
        // untrimmed, so surrounding spaces reach the command.
        if (request.getSet() != null && !request.getSet().trim().isEmpty()) {
            commandBuilder.addArgument("set", request.getSet());
        }
    }

    @Override
    public PgBackRestCommandType getCommandType() {
        return PgBackRestCommandType.VERIFY_BACKUP;
    }
}
