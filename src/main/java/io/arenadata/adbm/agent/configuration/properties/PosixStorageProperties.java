/*
 * Binds a single timeout, in seconds, from the "storage.posix" prefix; it is zero unless
 * configured.
 */
package io.arenadata.adbm.agent.configuration.properties;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Data
@Component
@ConfigurationProperties("storage.posix")
public class PosixStorageProperties {
    /**
     * Seconds.
     */
    private int getInfoTimeout;
}
