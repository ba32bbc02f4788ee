/*
 * Declares a registry of manager server stubs keyed by target, with add, lookup, removal and a
 * bulk update.
 */
package io.arenadata.adbm.agent.service.discovery;

import io.arenadata.adbm.agent.dto.ManagerServerStub;

import java.util.Collection;
import java.util.Optional;

public interface ManagerDiscoveryService {

    void add(String target);

    Optional<ManagerServerStub> get();

    Optional<ManagerServerStub> get(String target);

    Collection<ManagerServerStub> getAll();

    void remove(String target);

    void update();
}
