/*
 * Four role constants; HostRoleDetectionService returns them as sets.
 */
package io.arenadata.adbm.common.model.role;

public enum AgentRole {
    DISPATCHER,
    STANDBY,
    EXECUTOR,
    ORPHAN
}
