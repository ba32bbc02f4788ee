/*
 * A Spring component that binds ResumeBackupRequest to the RESUME_BACKUP command type. No options
 * are added, so the command line holds just config and stanza, and the base class validates, runs
 * and maps the result exactly as for the other plain executors.
 */
package io.arenadata.adbm.agent.pgbackrest.executor.impl;

import io.arenadata.adbm.agent.configuration.properties.CompatibilityProperties;
import io.arenadata.adbm.agent.pgbackrest.dto.request.ResumeBackupRequest;
import io.arenadata.adbm.agent.pgbackrest.executor.AbstractPgBackRestRequestExecutor;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestCommandType;
import io.arenadata.adbm.agent.pgbackrest.process.PgBackRestProcessExecutor;
import io.arenadata.adbm.agent.service.config.PgBackRestConfigurationService;

import org.springframework.stereotype.Component;

@Component
public class ResumeBackupExecutor extends AbstractPgBackRestRequestExecutor<ResumeBackupRequest> {

    /**
     * All three collaborators come from Spring and are passed unchanged to the base class.
     */
    public ResumeBackupExecutor(PgBackRestProcessExecutor processExecutor,
                                PgBackRestConfigurationService configurationService,
                                CompatibilityProperties compatibilityProperties) {
        super(processExecutor, configurationService, compatibilityProperties);
    }

    @Override
    public PgBackRestCommandType getCommandType() {
        return PgBackRestCommandType.RESUME_BACKUP;
    }
}
