package io.arenadata.adbm.agent.service.cache;

import java.util.Collection;
import java.util.Optional;

/**
 * Persistent key-value store of requests that must survive an agent restart.
 */
public interface CacheMessageService<K, V> {

    Optional<V> get(K key);

    Collection<V> getAll();

    void put(K key, V value);

    void remove(K key);
}
