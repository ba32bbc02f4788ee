package io.arenadata.adbm.agent.factory;

import io.vertx.circuitbreaker.CircuitBreaker;
import io.vertx.circuitbreaker.CircuitBreakerOptions;
import io.vertx.circuitbreaker.RetryPolicy;
import io.vertx.core.Vertx;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Builds a new breaker on every call, so holders of the same name never share state. A failed
 * attempt is retried after a fixed delay, so await-style checks poll for up to max-retries times
 * that delay (ten minutes by default); each attempt is bounded by the timeout.
 */
@Component
public class CircuitBreakerFactory {
    private static final int MAX_FAILURES = 5;
    private static final long TIMEOUT_MS = 60_000;
    private static final long RESET_TIMEOUT_MS = 30_000;

    private final Vertx vertx;
    private final int maxRetries;
    private final long retryDelayMs;

    public CircuitBreakerFactory(@Qualifier("coreVertx") Vertx vertx,
                                 @Value("${adbm.agent.circuit-breaker.max-retries}") int maxRetries,
                                 @Value("${adbm.agent.circuit-breaker.retry-delay-ms}") long retryDelayMs) {
        this.vertx = vertx;
        this.maxRetries = maxRetries;
        this.retryDelayMs = retryDelayMs;
    }

    public CircuitBreaker createCircuitBreaker(String name) {
        return CircuitBreaker.create(name, vertx, new CircuitBreakerOptions()
                        .setMaxFailures(MAX_FAILURES)
                        .setTimeout(TIMEOUT_MS)
                        .setResetTimeout(RESET_TIMEOUT_MS)
                        .setMaxRetries(maxRetries))
                .retryPolicy(RetryPolicy.constantDelay(retryDelayMs));
    }
}
