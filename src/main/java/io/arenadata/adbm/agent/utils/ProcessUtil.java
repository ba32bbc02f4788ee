package io.arenadata.adbm.agent.utils;

import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestCommandType;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcess;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcessContext;

import java.util.List;

/**
 * A pgBackRest run is identified by its operation, command type and stanza.
 */
public final class ProcessUtil {

    public static String getProcessKey(PgBackRestProcessContext context) {
        return getProcessKey(context.getOperationId(), context.getCommandType(), context.getStanza());
    }

    public static String getProcessKey(PgBackRestProcess process) {
        return getProcessKey(process.getOperationId(), process.getCommandType(), process.getStanza());
    }

    private static String getProcessKey(String operationId, PgBackRestCommandType commandType, String stanza) {
        return String.format("%s:%s:%s", operationId, commandType.name(), stanza);
    }

    /**
     * Kills the process first, so that it starts nothing more, then what it had started.
     */
    public static void destroyForciblyWithDescendants(ProcessHandle process) {
        List<ProcessHandle> descendants = process.descendants().toList();
        process.destroyForcibly();
        descendants.forEach(ProcessHandle::destroyForcibly);
    }

    private ProcessUtil() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
