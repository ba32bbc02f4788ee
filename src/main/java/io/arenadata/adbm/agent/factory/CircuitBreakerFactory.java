package io.arenadata.adbm.agent.factory;

import io.vertx.circuitbreaker.CircuitBreaker;
import io.vertx.circuitbreaker.CircuitBreakerOptions;
import io.vertx.circuitbreaker.RetryPolicy;
import io.vertx.core.Vertx;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Builds a new breaker on every call, so holders of the same name never share state. A failed
 * attempt is retried after a fixed delay, so await-style checks poll for up to about ten minutes;
 * each attempt is bounded by the timeout.
 */
@Component
public class CircuitBreakerFactory {
    private static final int MAX_FAILURES = 5;
    private static final long TIMEOUT_MS = 60_000;
    private static final long RESET_TIMEOUT_MS = 30_000;
    private static final int MAX_RETRIES = 120;
    private static final long RETRY_DELAY_MS = 5_000;

    private final Vertx vertx;

    public CircuitBreakerFactory(@Qualifier("coreVertx") Vertx vertx) {
        this.vertx = vertx;
    }

    public CircuitBreaker createCircuitBreaker(String name) {
        return CircuitBreaker.create(name, vertx, new CircuitBreakerOptions()
                        .setMaxFailures(MAX_FAILURES)
                        .setTimeout(TIMEOUT_MS)
                        .setResetTimeout(RESET_TIMEOUT_MS)
                        .setMaxRetries(MAX_RETRIES))
                .retryPolicy(RetryPolicy.constantDelay(RETRY_DELAY_MS));
    }
}
