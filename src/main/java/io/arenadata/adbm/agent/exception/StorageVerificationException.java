package io.arenadata.adbm.agent.exception;

import lombok.Getter;

/**
 * A failed storage access check; storageId is -1 when no storage is concerned.
 */
@Getter
public class StorageVerificationException extends RuntimeException {
    private final int storageId;

    public StorageVerificationException(String message, int storageId) {
        super(message);
        this.storageId = storageId;
    }
}
