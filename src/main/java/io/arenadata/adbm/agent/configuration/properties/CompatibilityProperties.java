/*
 * Binds three boolean compatibility flags from the "compatibility" prefix; each is false unless
 * configured.
 */
package io.arenadata.adbm.agent.configuration.properties;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Data
@Component
@ConfigurationProperties("compatibility")
public class CompatibilityProperties {
    private boolean adb;
    private boolean adpg;
    private boolean gp7;
}
