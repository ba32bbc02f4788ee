/*
 * Decides which agent roles this host has from the master data directory. getRoles uses the live
 * cluster state read through ClusterStateService. getRolesBeforeForceRestore relies only on marker
 * files in that directory, choosing which file to inspect by whether the compatibility properties
 * report GP7. An empty directory setting gives EXECUTOR alone, and both public methods log any
 * failure and rethrow it wrapped in RuntimeException.
 */
package io.arenadata.adbm.agent.service.role.impl;

import io.arenadata.adbm.agent.configuration.properties.CompatibilityProperties;
import io.arenadata.adbm.agent.service.common.ClusterStateService;
import io.arenadata.adbm.agent.service.role.HostRoleDetectionService;
import io.arenadata.adbm.common.model.cluster.DatabaseClusterState;
import io.arenadata.adbm.common.model.role.AgentRole;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;
import lombok.val;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class HostRoleDetectionServiceImpl implements HostRoleDetectionService {
	private final ClusterStateService clusterStateService;
	private final CompatibilityProperties compatibilityProperties;

	public HostRoleDetectionServiceImpl(final ClusterStateService clusterStateService, final CompatibilityProperties compatibilityProperties) {
		this.clusterStateService = clusterStateService;
        this.compatibilityProperties = compatibilityProperties;
    }

	@Override
	public Set<AgentRole> getRoles() {
		try {
			val agentRoles = getAgentRoles();
			log.debug("Determined actual agent roles: {}", agentRoles);
			return agentRoles;
		} catch (Exception e) {
			log.error("Failed to get roles", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public Set<AgentRole> getRolesBeforeForceRestore() {
		try {
			val agentRoles = getAgentRolesBeforeForceRestore();
			log.debug("Determined agent roles before executing force restore: {}", agentRoles);
			return agentRoles;
		} catch (Exception e) {
			log.error("Failed to get roles", e);
			throw new RuntimeException(e);
		}
	}

	private Set<AgentRole> getAgentRoles() throws Exception {
		final String masterDataDir = clusterStateService.getMasterDataDir();
		if (StringUtils.isEmpty(masterDataDir)) {
			return Collections.singleton(AgentRole.EXECUTOR);
		} else if (Files.exists(Paths.get(masterDataDir))) {
			return getMasterOrStandbyRole(masterDataDir);
		} else {
			return Collections.singleton(AgentRole.ORPHAN);
		}
	}

	private Set<AgentRole> getMasterOrStandbyRole(final String masterDataDir) throws Exception {
		Optional<DatabaseClusterState> optionalClusterState = clusterStateService.getClusterState(masterDataDir);
		// A state that cannot be read, or one in neither MASTER_STATES nor STANDBY_STATES, yields
		// ORPHAN. A master state gives DISPATCHER and a standby state gives STANDBY, each together
		// with EXECUTOR.
		if (optionalClusterState.isEmpty()) {
			return Set.of(AgentRole.ORPHAN);
		}
		final DatabaseClusterState dbClusterState = optionalClusterState.get();
		if (DatabaseClusterState.MASTER_STATES.contains(dbClusterState)) {
			return Set.of(AgentRole.DISPATCHER, AgentRole.EXECUTOR);
		} else if (DatabaseClusterState.STANDBY_STATES.contains(dbClusterState)) {
			return Set.of(AgentRole.STANDBY, AgentRole.EXECUTOR);
		} else {
			return Collections.singleton(AgentRole.ORPHAN);
		}
	}

	/**
	 * Unlike getAgentRoles it neither checks that the directory exists nor reads cluster state, so
	 * it never returns ORPHAN; only files are inspected.
	 */
	private Set<AgentRole> getAgentRolesBeforeForceRestore() throws Exception {
		final String masterDataDir = clusterStateService.getMasterDataDir();
		if (StringUtils.isEmpty(masterDataDir)) {
			return Collections.singleton(AgentRole.EXECUTOR);
		}
		if (compatibilityProperties.isGp7()) {
			return getMasterOrStandbyRoleForForceRestore_v7(masterDataDir);
		} else {
			return getMasterOrStandbyRoleForForceRestore_v6(masterDataDir);
		}
	}

	private Set<AgentRole> getMasterOrStandbyRoleForForceRestore_v6(final String masterDataDir) throws Exception {
		final Path recoveryConfPath = Paths.get(masterDataDir + "/recovery.conf");
		// A missing recovery.conf means DISPATCHER. Otherwise STANDBY is chosen only if some line
		// contains standby_mode = 'on' with exactly that spacing, so standby_mode='on' does not
		// match. try-with-resources closes the line stream.
		if (Files.exists(recoveryConfPath)) {
			try (val lines = Files.lines(recoveryConfPath)) {
				if (lines.anyMatch(s -> s.contains("standby_mode = 'on'"))) {
					return Set.of(AgentRole.STANDBY, AgentRole.EXECUTOR);
				} else {
					return Set.of(AgentRole.DISPATCHER, AgentRole.EXECUTOR);
				}
			}
		} else {
			return Set.of(AgentRole.DISPATCHER, AgentRole.EXECUTOR);
		}
	}

	private Set<AgentRole> getMasterOrStandbyRoleForForceRestore_v7(final String masterDataDir) {
		// Only the presence of standby.signal matters; its contents are never read.
		final Path standbySignalPath = Paths.get(masterDataDir + "/standby.signal");
		if (Files.exists(standbySignalPath)) {
			return Set.of(AgentRole.STANDBY, AgentRole.EXECUTOR);
		} else {
			return Set.of(AgentRole.DISPATCHER, AgentRole.EXECUTOR);
		}
	}
}
