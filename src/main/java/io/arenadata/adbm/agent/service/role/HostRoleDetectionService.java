/*
 * Declares two queries, each giving a set of AgentRole values for the host.
 */
package io.arenadata.adbm.agent.service.role;

import io.arenadata.adbm.common.model.role.AgentRole;

import java.util.Set;

public interface HostRoleDetectionService {

    Set<AgentRole> getRoles();

    Set<AgentRole> getRolesBeforeForceRestore();
}
