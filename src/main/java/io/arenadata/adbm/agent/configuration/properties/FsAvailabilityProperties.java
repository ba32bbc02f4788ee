/*
 * Binds the server.fs-availability settings into a Spring bean, while storageInfoEnabled is
 * injected on its own from server.storage-info-enabled rather than through that prefix.
 */
package io.arenadata.adbm.agent.configuration.properties;

import java.util.List;

import lombok.Data;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Data
@Component
@ConfigurationProperties("server.fs-availability")
public class FsAvailabilityProperties {

    private List<String> networkFsTypes;
    private boolean checkFsAvailability;
    /**
     * Stays true when the property is not configured.
     */
    private boolean createDirectoryDuringStorageVerification = true;

    @Value("${server.storage-info-enabled}")
    private boolean storageInfoEnabled;

}
