/*
 * A Spring component that binds VerifyRestorePointRequest to the VERIFY_RESTORE_POINT command
 * type. It adds no options, so the command carries only config and stanza, and validation,
 * execution and the response mapping come from the base class.
 */
package io.arenadata.adbm.agent.pgbackrest.executor.impl;

import io.arenadata.adbm.agent.configuration.properties.CompatibilityProperties;
import io.arenadata.adbm.agent.pgbackrest.dto.request.VerifyRestorePointRequest;
import io.arenadata.adbm.agent.pgbackrest.executor.AbstractPgBackRestRequestExecutor;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestCommandType;
import io.arenadata.adbm.agent.pgbackrest.process.PgBackRestProcessExecutor;
import io.arenadata.adbm.agent.service.config.PgBackRestConfigurationService;

import org.springframework.stereotype.Component;

@Component
public class VerifyRestorePointExecutor extends AbstractPgBackRestRequestExecutor<VerifyRestorePointRequest> {

    /**
     * The three collaborators come from Spring and go unchanged to the base class constructor.
     */
    public VerifyRestorePointExecutor(PgBackRestProcessExecutor processExecutor,
                                      PgBackRestConfigurationService configurationService,
                                      CompatibilityProperties compatibilityProperties) {
        super(processExecutor, configurationService, compatibilityProperties);
    }

    @Override
    public PgBackRestCommandType getCommandType() {
        return PgBackRestCommandType.VERIFY_RESTORE_POINT;
    }
}
