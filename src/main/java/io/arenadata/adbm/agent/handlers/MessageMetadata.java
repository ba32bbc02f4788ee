package io.arenadata.adbm.agent.handlers;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Delivery headers of the event-bus messages sent by the gRPC service.
 */
@Getter
@RequiredArgsConstructor
public enum MessageMetadata {
    /**
     * The caller's ADBM.common.Headers as protobuf JSON.
     */
    HEADERS("headers"),
    /**
     * "true" on a request replayed from the message cache.
     */
    IS_FROM_CACHE("isFromCache");

    private final String header;
}
