/*
 * Keeps a live map from "host:port" targets to gRPC stubs for manager instances registered in
 * Eureka under the configured application name. update() asks Eureka for UP instances with a
 * numeric gRPC port, drops stubs whose target vanished while shutting their channels, and builds
 * stubs for new targets. add() and remove() change the same ConcurrentHashMap directly. remove()
 * and update() lock the map object, and update() calls remove() while holding that lock, which
 * Java's reentrant monitors allow.
 */
package io.arenadata.adbm.agent.service.discovery.impl;

import com.netflix.appinfo.InstanceInfo;
import com.netflix.discovery.EurekaClient;

import io.arenadata.adbm.agent.dto.ManagerServerStub;
import io.arenadata.adbm.agent.factory.GrpcStubFactory;
import io.arenadata.adbm.agent.service.discovery.ManagerDiscoveryService;
import io.arenadata.adbm.common.model.instance.InstanceMetadataType;
import io.grpc.ManagedChannel;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.net.ssl.SSLException;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ManagerDiscoveryServiceImpl implements ManagerDiscoveryService {

    private final GrpcStubFactory grpcStubFactory;
    private final EurekaClient eurekaClient;
    private final String managerApplicationName;
    /**
     * Keyed by target string. getAll() returns this map's live values view, so callers see later
     * additions and removals.
     */
    private final Map<String, ManagerServerStub> servers = new ConcurrentHashMap<>();

    public ManagerDiscoveryServiceImpl(final GrpcStubFactory grpcStubFactory,
                                      final EurekaClient eurekaClient,
                                      @Value("${manager.app-name:ADBM MANAGER}") final String managerApplicationName) {
        this.grpcStubFactory = grpcStubFactory;
        this.eurekaClient = eurekaClient;
        this.managerApplicationName = managerApplicationName;
    }

    @Override
    public void add(String target) {
        try {
            if (!servers.containsKey(target)) {
                servers.put(target, new ManagerServerStub(target, grpcStubFactory.getManagerStub(target)));
            }
        } catch (SSLException e) {
            log.error(e.getMessage());
        }
    }

    @Override
    public Optional<ManagerServerStub> get() {
        return servers
                .values()
                .stream()
                .findFirst();
    }

    @Override
    public Optional<ManagerServerStub> get(final String target) {
        return Optional.ofNullable(servers.get(target));
    }

    @Override
    public Collection<ManagerServerStub> getAll() {
        return servers.values();
    }

    @Override
    public void remove(final String target) {
        synchronized (servers) {
            try {
                Optional.ofNullable(servers.remove(target)).ifPresent(server -> {
                    ((ManagedChannel) server.getStub().getChannel()).shutdown();
                    log.info("Remove server: {}", target);
                });
            } catch (Exception e) {
                log.error(e.getMessage());
            }
        }
    }

    @Override
    public void update() {
        synchronized (servers) {
            Collection<String> targets = getTargets();
            try {
                // Stale targets go first, so a manager that left discovery loses its channel
                // before new stubs are built. An empty target set, as when Eureka has no such
                // application, removes every server.
                servers
                    .keySet()
                    .stream()
                    .filter(target -> !targets.contains(target))
                    .forEach(this::remove);

                // New stubs collect in a side map and are published in one putAll. A target whose
                // stub creation fails is skipped and tried again on the next update, since it
                // never enters servers.
                Map<String, ManagerServerStub> addedServers = new HashMap<>();
                targets.stream()
                        .distinct()
                        .filter(target -> !servers.containsKey(target))
                        .forEach(target -> {
                            try {
                                addedServers.put(target, new ManagerServerStub(
                                        target, grpcStubFactory.getManagerStub(target)));
                            } catch (Exception e) {
                                log.error(e.getMessage());
                            }
                        });
                servers.putAll(addedServers);
            } catch (Exception e) {
                log.error(e.getMessage());
            }
        }
    }

    private Collection<String> getTargets() {
        return Optional.ofNullable(eurekaClient.getApplication(managerApplicationName))
                .map(app -> app.getInstances()
                        .stream()
                        .filter(instanceInfo -> InstanceInfo.InstanceStatus.UP.equals(instanceInfo.getStatus()))
                        // an instance without a numeric gRPC port has no target and is left out
                        .filter(instanceInfo -> StringUtils.isNumeric(instanceInfo.getMetadata()
                                .get(InstanceMetadataType.GRPC_PORT.getValue())))
                        .sorted(Comparator.comparingLong(instanceInfo -> instanceInfo.getLeaseInfo()
                                .getServiceUpTimestamp()))
                        .map(this::getTargetServer)
                        .collect(Collectors.toSet()))
                .orElse(Collections.emptySet());
    }

    /**
     * parseInt normalizes the port, so metadata "08080" yields host:8080. A digit string beyond
     * int range passes isNumeric yet throws NumberFormatException here.
     */
    private String getTargetServer(InstanceInfo instanceInfo) {
        // The target is "host:grpcPort", taken from instance metadata; getTargets passes only
        // instances whose port is numeric.
        return String.format("%s:%s", instanceInfo.getHostName(), Integer.parseInt(instanceInfo.getMetadata()
                .get(InstanceMetadataType.GRPC_PORT.getValue())));
    }
}
