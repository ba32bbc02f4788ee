/*
 * Maps the text of pg_controldata's "Database cluster state" line to constants and sorts them into
 * two sets. SHUT_DOWN_IN_RECOVERY and IN_ARCHIVE_RECOVERY are in STANDBY_STATES, the other
 * shut-down and running states are in MASTER_STATES, and STARTING_UP is in neither.
 */
package io.arenadata.adbm.common.model.cluster;

import java.util.Arrays;
import java.util.Optional;
import java.util.Set;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Values of the "Database cluster state" line of pg_controldata.
 */
@Getter
@RequiredArgsConstructor
public enum DatabaseClusterState {
    STARTING_UP("starting up"),
    SHUT_DOWN("shut down"),
    SHUT_DOWN_IN_RECOVERY("shut down in recovery"),
    SHUTTING_DOWN("shutting down"),
    IN_CRASH_RECOVERY("in crash recovery"),
    IN_ARCHIVE_RECOVERY("in archive recovery"),
    IN_PRODUCTION("in production");

    public static final Set<DatabaseClusterState> MASTER_STATES = Set.of(SHUT_DOWN, SHUTTING_DOWN, IN_CRASH_RECOVERY, IN_PRODUCTION);
    public static final Set<DatabaseClusterState> STANDBY_STATES = Set.of(SHUT_DOWN_IN_RECOVERY, IN_ARCHIVE_RECOVERY);

    private final String value;

    /**
     * Needs an exact, case-sensitive match with no trimming: " in production" or "In production"
     * gives an empty Optional, as does null.
     */
    public static Optional<DatabaseClusterState> getByValue(String value) {
        return Arrays.stream(values())
                .filter(state -> state.value.equals(value))
                .findFirst();
    }
}
