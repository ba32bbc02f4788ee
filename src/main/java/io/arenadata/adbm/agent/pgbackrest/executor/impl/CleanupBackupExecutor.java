/*
 * A Spring component that binds CleanupBackupRequest to the CLEANUP_BACKUP command type. Beyond
 * the base flow it may add one set argument taken from the request; validation, running and the
 * mapping of exit code to status stay in the base class.
 */
package io.arenadata.adbm.agent.pgbackrest.executor.impl;

import io.arenadata.adbm.agent.configuration.properties.CompatibilityProperties;
import io.arenadata.adbm.agent.pgbackrest.command.PgbackrestCommandBuilder;
import io.arenadata.adbm.agent.pgbackrest.dto.request.CleanupBackupRequest;
import io.arenadata.adbm.agent.pgbackrest.executor.AbstractPgBackRestRequestExecutor;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestCommandType;
import io.arenadata.adbm.agent.pgbackrest.process.PgBackRestProcessExecutor;
import io.arenadata.adbm.agent.service.config.PgBackRestConfigurationService;

import org.springframework.stereotype.Component;

@Component
public class CleanupBackupExecutor extends AbstractPgBackRestRequestExecutor<CleanupBackupRequest> {

    /**
     * Spring injects the collaborators, which go unchanged to the base class.
     */
    public CleanupBackupExecutor(PgBackRestProcessExecutor processExecutor,
                                 PgBackRestConfigurationService configurationService,
                                 CompatibilityProperties compatibilityProperties) {
        super(processExecutor, configurationService, compatibilityProperties);
    }

    @Override
    protected void addOptions(CleanupBackupRequest request, PgbackrestCommandBuilder commandBuilder) {
        // A null, empty or whitespace-only set adds no argument; any other value is passed as
        // given, without trimming, e.g. " abc " keeps its spaces.
        if (request.getSet() != null && !request.getSet().trim().isEmpty()) {
            commandBuilder.addArgument("set", request.getSet());
        }
    }

    @Override
    public PgBackRestCommandType getCommandType() {
        return PgBackRestCommandType.CLEANUP_BACKUP;
    }
}
