/*
 * Declares the shared beans. They are the "coreVertx" instance that carries protobuf bodies on its
 * event bus, a YAML ObjectMapper, the primary JSON ObjectMapper and a circuit breaker with default
 * options.
 */
package io.arenadata.adbm.agent.configuration;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.google.protobuf.Message;

import io.vertx.circuitbreaker.CircuitBreaker;
import io.vertx.circuitbreaker.CircuitBreakerOptions;
import io.vertx.core.Vertx;

import java.time.Clock;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

@Configuration
public class AppConfiguration {

    /**
     * One clock in the system default time zone, shared through a static field rather than a bean.
     */
    public static final Clock SYSTEM_CLOCK = Clock.systemDefaultZone();

    /**
     * Protobuf messages travel on the local event bus through one pass-through codec.
     */
    @Bean(name = "coreVertx", destroyMethod = "close")
    public Vertx coreVertx() {
        Vertx vertx = Vertx.vertx();
        vertx.eventBus().registerCodec(new ProtobufMessageCodec());
        // Non-protobuf bodies get null from the selector, so the event bus falls back to its
        // built-in codecs for them.
        vertx.eventBus().codecSelector(body -> body instanceof Message ? ProtobufMessageCodec.NAME : null);
        return vertx;
    }

    @Bean("yamlMapper")
    public ObjectMapper yamlMapper() {
        return new ObjectMapper(new YAMLFactory());
    }

    /**
     * Primary, so an unqualified ObjectMapper injection receives this JSON mapper, not the YAML
     * one.
     */
    @Bean
    @Primary
    public ObjectMapper objectMapper() {
        return new ObjectMapper();
    }

    @Bean
    public CircuitBreaker circuitBreaker(@Qualifier("coreVertx") Vertx vertx) {
        return CircuitBreaker.create("adbm-manager-circuit-breaker", vertx, new CircuitBreakerOptions());
    }
}
