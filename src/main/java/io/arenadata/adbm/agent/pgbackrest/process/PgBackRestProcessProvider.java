/*
 * An in-memory registry of PgBackRestProcess objects keyed by ProcessUtil.getProcessKey, backed by
 * a ConcurrentHashMap so several threads can add, look up and remove at once.
 */
package io.arenadata.adbm.agent.pgbackrest.process;

import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcess;
import io.arenadata.adbm.agent.utils.ProcessUtil;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * The pgBackRest processes this agent is running or waiting on, by process key.
 */
@Component
public class PgBackRestProcessProvider {
    private final Map<String, PgBackRestProcess> processes = new ConcurrentHashMap<>();

    public void add(PgBackRestProcess process) {
        // A second process with the same key replaces the first.
        processes.put(ProcessUtil.getProcessKey(process), process);
    }

    public Optional<PgBackRestProcess> get(String processKey) {
        return Optional.ofNullable(processes.get(processKey));
    }

    public void remove(PgBackRestProcess process) {
        if (process != null) {
            // The two-argument remove deletes the entry only while it still maps to this instance,
            // so removing an older process cannot drop a newer one registered under the same key.
            processes.remove(ProcessUtil.getProcessKey(process), process);
        }
    }

    public Collection<PgBackRestProcess> getAll() {
        // Returns an immutable snapshot; later adds and removes do not change it.
        return List.copyOf(processes.values());
    }
}
