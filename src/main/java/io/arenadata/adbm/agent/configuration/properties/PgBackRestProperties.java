/*
 * Binds the pgbackrest.* settings into a Spring bean named pgBackRestProperties.
 */
package io.arenadata.adbm.agent.configuration.properties;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Data
@Component("pgBackRestProperties")
@ConfigurationProperties(prefix = "pgbackrest")
public class PgBackRestProperties {
    private String configFile;
    private Integer getBackupInfoProgressOnlyTimeout;
    private String archiveWrapper;
    /**
     * The config generator creates this directory and also writes it as log-path.
     */
    private String logPath;
}
