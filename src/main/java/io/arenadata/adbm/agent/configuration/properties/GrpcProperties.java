package io.arenadata.adbm.agent.configuration.properties;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Data
@Component
@ConfigurationProperties("grpc")
public class GrpcProperties {
    /**
     * Address and port the agent gRPC server listens on.
     */
    private String host;
    private int port;
    /**
     * Milliseconds an event-bus request of a synchronous RPC waits for its reply.
     */
    private long syncMethodTimeout;
}
