/*
 * Builds the shell command that lists repository contents as JSON for a request's config file. The
 * requested path goes into the postfix as a single-quoted shell word, just before the echo that
 * prints the exit status. A missing or blank path adds only a space, so the listing runs with no
 * path. The process context records the operation id, the command type and the stanza.
 */
package io.arenadata.adbm.agent.pgbackrest.executor.impl;

import io.arenadata.adbm.agent.configuration.properties.CompatibilityProperties;
import io.arenadata.adbm.agent.pgbackrest.command.PgbackrestCommandBuilder;
import io.arenadata.adbm.agent.pgbackrest.dto.request.RepositoryListRequest;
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
public class RepositoryListExecutor extends AbstractPgBackRestRequestExecutor<RepositoryListRequest> {
    private static final Logger log = LoggerFactory.getLogger(RepositoryListExecutor.class);

    public RepositoryListExecutor(PgBackRestProcessExecutor processExecutor,
                                  PgBackRestConfigurationService configurationService,
                                  CompatibilityProperties compatibilityProperties) {
        super(processExecutor, configurationService, compatibilityProperties);
    }

    @Override
    protected void validate(RepositoryListRequest request) {
        Validate.notNull(request, "Request must not be null");
    }

    @Override
    protected PgBackRestProcessContext createCommand(RepositoryListRequest request) {
        PgbackrestCommandBuilder commandBuilder = new PgbackrestCommandBuilder(getCommandType().getCommand());
        commandBuilder.addPrefix(getPgBackrestCommand())
                .addArgument("config", getConfigFile(request))
                .addArgument("output", "json")
                .addPostfix(pathArgument(request.getPath()) + "; echo pgBackRestCommandExitCode=$?");

        // The stanza param is read without a null check, so a request reaching this point must
        // carry one even though validate does not require it.
        return new PgBackRestProcessContext(
                request.getOperationId(),
                getCommandType(),
                request.getStanzaParam().getStanza(),
                commandBuilder.build()
        );
    }

    @Override
    public PgBackRestCommandType getCommandType() {
        return PgBackRestCommandType.REPO_LS;
    }

    /**
     * Turns a path into one quoted shell word: a null or blank path gives " ", and each quote is
     * replaced by '\'' (close quote, escaped quote, reopen). For example, a'b becomes " 'a'\''b'",
     * which the shell reads as the single word a'b.
     */
    private static String pathArgument(String path) {
        if (path == null || path.trim().isEmpty()) {
            return " ";
        }
        return " '" + path.replace("'", "'\\''") + "'";
    }
}
