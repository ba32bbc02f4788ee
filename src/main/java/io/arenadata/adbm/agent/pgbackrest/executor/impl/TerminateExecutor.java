/*
 * A Spring component that binds TerminateRequest to the TERMINATE command type and may add one
 * valueless force flag. Everything else, from the stanza check to mapping exit code and stderr
 * into the response, is the base class flow.
 */
package io.arenadata.adbm.agent.pgbackrest.executor.impl;

import io.arenadata.adbm.agent.configuration.properties.CompatibilityProperties;
import io.arenadata.adbm.agent.pgbackrest.command.PgbackrestCommandBuilder;
import io.arenadata.adbm.agent.pgbackrest.dto.request.TerminateRequest;
import io.arenadata.adbm.agent.pgbackrest.executor.AbstractPgBackRestRequestExecutor;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestCommandType;
import io.arenadata.adbm.agent.pgbackrest.process.PgBackRestProcessExecutor;
import io.arenadata.adbm.agent.service.config.PgBackRestConfigurationService;

import org.springframework.stereotype.Component;

@Component
public class TerminateExecutor extends AbstractPgBackRestRequestExecutor<TerminateRequest> {

    /**
     * The collaborators are injected by Spring and passed unchanged to the base class.
     */
    public TerminateExecutor(PgBackRestProcessExecutor processExecutor,
                             PgBackRestConfigurationService configurationService,
                             CompatibilityProperties compatibilityProperties) {
        super(processExecutor, configurationService, compatibilityProperties);
    }

    @Override
    protected void addOptions(TerminateRequest request, PgbackrestCommandBuilder commandBuilder) {
        // force is a flag with no value; when the request's force is false the option is left off
        // entirely rather than passed as false.
        if (request.isForce()) {
            commandBuilder.addBooleanArgument("force");
        }
    }

    @Override
    public PgBackRestCommandType getCommandType() {
        return PgBackRestCommandType.TERMINATE;
    }
}
