/*
 * Implements the restart-surviving request store on RocksDB: each key is stored as the UTF-8 bytes
 * of its string and each value as the Jackson JSON bytes of a MessageContext, decoded back through
 * a generic type reference. The constructor loads the native library, makes the directory and
 * opens the database, and close releases the database and then its options when the bean is
 * destroyed. Checked RocksDB and JSON exceptions escape unwrapped through SneakyThrows.
 */
package io.arenadata.adbm.agent.service.cache.impl;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javax.annotation.PreDestroy;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.rocksdb.Options;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksIterator;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Keeps the message contexts as JSON in a RocksDB database in the configured directory.
 */
@Slf4j
@Service
public class RocksDbCacheMessageService implements CacheMessageService<String, MessageContext<String>> {

    /**
     * The anonymous subclass keeps the generic argument, so Jackson decodes a payload as
     * MessageContext<String> and not as a raw type.
     */
    private static final TypeReference<MessageContext<String>> VALUE_TYPE = new TypeReference<>() {
    };

    private final ObjectMapper objectMapper;
    private final Options options;
    private final RocksDB db;

    public RocksDbCacheMessageService(ObjectMapper objectMapper,
                                      @Value("${cache.rocks-db-path}") String dbPath) throws Exception {
        this.objectMapper = objectMapper;
        // Must run before any RocksDB object is built, because Options and open both use the
        // native library.
        RocksDB.loadLibrary();
        // Succeeds when the directory already exists; with createIfMissing an empty database is
        // created there on first start.
        Files.createDirectories(Paths.get(dbPath));
        this.options = new Options().setCreateIfMissing(true);
        this.db = RocksDB.open(options, dbPath);
        log.info("Message cache opened at {}", dbPath);
    }

    @Override
    @SneakyThrows
    public Optional<MessageContext<String>> get(String key) {
        // RocksDB gives null for an absent key, which becomes an empty Optional.
        byte[] value = db.get(key.getBytes(StandardCharsets.UTF_8));
        return value == null ? Optional.empty() : Optional.of(objectMapper.readValue(value, VALUE_TYPE));
    }

    @Override
    @SneakyThrows
    public Collection<MessageContext<String>> getAll() {
        List<MessageContext<String>> values = new ArrayList<>();
        // The try block closes the native iterator; entries come back in the byte order of their
        // keys.
        try (RocksIterator iterator = db.newIterator()) {
            for (iterator.seekToFirst(); iterator.isValid(); iterator.next()) {
                values.add(objectMapper.readValue(iterator.value(), VALUE_TYPE));
            }
        }
        return values;
    }

    @Override
    @SneakyThrows
    public void put(String key, MessageContext<String> value) {
        // Writing an existing key replaces its value.
        db.put(key.getBytes(StandardCharsets.UTF_8), objectMapper.writeValueAsBytes(value));
    }

    @Override
    @SneakyThrows
    public void remove(String key) {
        db.delete(key.getBytes(StandardCharsets.UTF_8));
    }

    @PreDestroy
    public void close() {
        // The database goes first because it was opened with these options.
        db.close();
        options.close();
    }
}
