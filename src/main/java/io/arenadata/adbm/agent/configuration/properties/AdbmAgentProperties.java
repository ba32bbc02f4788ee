/*
 * Binds the "adbm.agent" prefix: an ADB information request timeout in milliseconds and a wait in
 * seconds before segment recovery.
 */
package io.arenadata.adbm.agent.configuration.properties;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Data
@Component
@ConfigurationProperties("adbm.agent")
public class AdbmAgentProperties {
    /**
     * Milliseconds.
     */
    private int adbInfoRequestTimeout;
    /**
     * Seconds.
     */
    private int waitTimeBeforeRecoverSeg;
}
