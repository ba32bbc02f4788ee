/*
 * handle reads the caller's Headers from a message header and runs the subclass's Supplier. It
 * turns any failure, synchronous or asynchronous, into a failed AdbmGrpcResponse, and publishes
 * the result. Subclasses call cacheIfNeeded before their work, and handle drops the cached copy
 * only after a publish succeeds. Every cache update is a get, change and put of a request list,
 * done while holding the cache service's monitor.
 */
package io.arenadata.adbm.agent.handlers;

import ADBM.agent.Stanza;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import com.google.protobuf.MessageOrBuilder;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.dao.rocksDb.model.MessageRequest;
import io.arenadata.adbm.agent.grpc.AdbmGrpcResponsePublisher;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.agent.utils.HandleResponseUtil;
import io.arenadata.adbm.common.utils.ProtoUtil;
import io.vertx.core.Future;
import io.vertx.core.eventbus.Message;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the fire-and-forget handlers: runs the request and sends its AdbmGrpcResponse to the
 * manager named in Headers.replyTo. Main operations are kept in the message cache until their
 * response has reached the manager, so that a restarted agent replays them.
 */
public abstract class AbstractServiceHandler<T> implements ServiceHandler<T> {

    private final Logger log = LoggerFactory.getLogger(getClass());
    private final AdbmGrpcResponsePublisher publisher;
    /**
     * Entries are keyed "operation:operationId", and each holds the distinct request bodies sent
     * under that pair.
     */
    private final CacheMessageService<String, MessageContext<String>> cacheMessageService;

    protected AbstractServiceHandler(AdbmGrpcResponsePublisher publisher,
                                     CacheMessageService<String, MessageContext<String>> cacheMessageService) {
        this.publisher = publisher;
        this.cacheMessageService = cacheMessageService;
    }

    protected abstract Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(Message<T> message, Headers headers);

    @Override
    public void handle(Message<T> message) {
        // Without headers there is no replyTo to answer, so such a request is logged and dropped:
        // nothing is published or removed from the cache.
        final Headers headers;
        try {
            headers = (Headers) ProtoUtil.jsonToProtobuf(message.headers().get(MessageMetadata.HEADERS.getHeader()),
                    Headers.newBuilder());
        } catch (Exception e) {
            log.error("Failed to read headers of {} request: {}", getOperation().getName(), e.getMessage(), e);
            return;
        }

        Future<AdbmGrpcResponse> result;
        // The supplier may throw before returning a future; catching it here sends that error down
        // the same failed-response path as an asynchronous failure.
        try {
            result = getExecutableFunction(message, headers).get();
        } catch (Exception e) {
            result = Future.failedFuture(e);
        }
        // Any failure becomes a failed response with an empty body and no commands, so the manager
        // always gets a reply; only a failed publish skips removal from the cache.
        result.otherwise(error -> {
                    log.error("{} request of operation {} failed: {}", getOperation().getName(), headers.getOperationId(),
                            error.getMessage(), error);
                    return HandleResponseUtil.buildFailedGrpcResponse(headers, "", error, Collections.emptyList());
                })
                .compose(publisher::publish)
                .onSuccess(v -> removeFromCache(message, headers));
    }

    /**
     * Stores a main operation that is not itself a replay, keyed by operation and operationId. The
     * keys are recorded as the stanza names of the request.
     */
    protected Future<Void> cacheIfNeeded(Message<T> message, Headers headers, Set<String> keys) {
        // Replayed requests carry IS_FROM_CACHE "true" and are already stored, so they are not
        // stored again; a missing header parses as false.
        if (!isCached() || Boolean.parseBoolean(message.headers().get(MessageMetadata.IS_FROM_CACHE.getHeader()))) {
            return Future.succeededFuture();
        }
        try {
            // The JSON body is the identity of a request inside its entry. A body already present
            // is not added twice, and removal matches on the same string, so two identical
            // requests with one operationId share a single cached copy.
            String body = ProtoUtil.protobufToJson((MessageOrBuilder) message.body());
            MessageRequest<String> request = new MessageRequest<>(keys,
                    message.body().getClass().getName(),
                    body,
                    message.headers().get(MessageMetadata.HEADERS.getHeader()));
            String key = getCacheKey(headers);
            // The lock is the cache service instance, so get, change and put do not interleave
            // with another handler updating the same key within this JVM.
            synchronized (cacheMessageService) {
                MessageContext<String> context = cacheMessageService.get(key)
                        .orElseGet(() -> new MessageContext<>(headers.getOperationId(), getOperation().getName(), new ArrayList<>()));
                if (context.getRequests().stream().noneMatch(cached -> body.equals(cached.getBody()))) {
                    context.getRequests().add(request);
                    cacheMessageService.put(key, context);
                }
            }
            return Future.succeededFuture();
        } catch (Exception e) {
            log.error("Failed to cache {} request of operation {}: {}", getOperation().getName(), headers.getOperationId(),
                    e.getMessage(), e);
            // A failed future stops subclasses that compose on it from running the request
            // uncached.
            return Future.failedFuture(e);
        }
    }

    /**
     * Repeated stanza names collapse to one entry in the set.
     */
    protected Set<String> getStanzaNames(Collection<Stanza> stanzas) {
        return stanzas.stream()
                .map(Stanza::getName)
                .collect(Collectors.toSet());
    }

    @Override
    public Logger getLogger() {
        return log;
    }

    /**
     * Errors here are only logged; the response has already been delivered, so the request simply
     * stays cached.
     */
    private void removeFromCache(Message<T> message, Headers headers) {
        if (!isCached()) {
            return;
        }
        try {
            String body = ProtoUtil.protobufToJson((MessageOrBuilder) message.body());
            String key = getCacheKey(headers);
            synchronized (cacheMessageService) {
                cacheMessageService.get(key).ifPresent(context -> {
                    // Removes every cached request with this body; an entry left empty is deleted,
                    // not stored empty.
                    context.getRequests().removeIf(cached -> body.equals(cached.getBody()));
                    if (context.getRequests().isEmpty()) {
                        cacheMessageService.remove(key);
                    } else {
                        cacheMessageService.put(key, context);
                    }
                });
            }
        } catch (Exception e) {
            log.error("Failed to remove {} request of operation {} from cache: {}", getOperation().getName(),
                    headers.getOperationId(), e.getMessage(), e);
        }
    }

    /**
     * Operations outside MAIN_OPERATIONS are never cached, so cacheIfNeeded and removeFromCache do
     * nothing for them.
     */
    private boolean isCached() {
        return AgentOperation.MAIN_OPERATIONS.contains(getOperation());
    }

    /**
     * For example, an operation named "op" with operationId "42" gives the key "op:42".
     */
    private String getCacheKey(Headers headers) {
        return getOperation().getName() + ":" + headers.getOperationId();
    }
}
