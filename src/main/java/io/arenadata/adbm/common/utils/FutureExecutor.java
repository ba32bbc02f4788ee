/*
 * Gives callers a Future for blocking work, run on the Vert.x instance qualified as coreVertx. The
 * Callable form passes its value through. The BlockingAction form adapts void code that may throw
 * checked exceptions into a Callable that returns null, giving a Future<Void>. A Callable that
 * returns null yields a future that succeeds with null.
 */
package io.arenadata.adbm.common.utils;

import io.vertx.core.Future;
import io.vertx.core.Vertx;

import java.util.concurrent.Callable;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Runs blocking code on the Vert.x worker pool, unordered; an exception fails the returned future.
 */
@Component("futureExecutor")
public class FutureExecutor {
    private final Vertx vertx;

    public FutureExecutor(@Qualifier("coreVertx") Vertx vertx) {
        this.vertx = vertx;
    }

    public <T> Future<T> tryExecuteBlocking(Callable<T> action) {
        return vertx.executeBlocking(action, false);
    }

    public Future<Void> tryExecuteBlocking(BlockingAction action) {
        return vertx.executeBlocking(() -> {
            action.run();
            return null;
        }, false);
    }

    @FunctionalInterface
    public interface BlockingAction {
        void run() throws Exception;
    }
}
