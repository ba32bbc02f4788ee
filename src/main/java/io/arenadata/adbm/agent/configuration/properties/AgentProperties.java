/*
 * Binds the cluster GUID and name from the "agent" prefix; both stay null unless configured.
 */
package io.arenadata.adbm.agent.configuration.properties;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Data
@Component
@ConfigurationProperties("agent")
public class AgentProperties {
    private String clusterGuid;
    private String clusterName;
}
