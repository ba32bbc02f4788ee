/*
 * Publishes this agent's identity in the service-registry instance metadata once, right after the
 * bean is built. The constructor only stores its collaborators. init is run by the container after
 * injection; it reads the instance info held by the application info manager and puts key/value
 * pairs into that info's metadata map. The pairs cover the agent type, the current registration
 * status, the cluster name and GUID, the build version, the cluster and pgBackRest versions, the
 * detected host roles and the short host name. Keys are taken from InstanceMetadataType values, so
 * registry consumers must read them under those names.
 */
package io.arenadata.adbm.agent.service.instance;

import com.netflix.appinfo.ApplicationInfoManager;

import io.arenadata.adbm.agent.configuration.properties.AgentProperties;
import io.arenadata.adbm.agent.configuration.properties.CompatibilityProperties;
import io.arenadata.adbm.agent.configuration.properties.EurekaInstanceProperties;
import io.arenadata.adbm.agent.service.common.ComponentVersionService;
import io.arenadata.adbm.agent.service.role.HostRoleDetectionService;
import io.arenadata.adbm.common.model.instance.InstanceMetadataType;
import io.arenadata.adbm.common.model.instance.InstanceType;
import io.arenadata.adbm.common.utils.Utils;

import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.info.BuildProperties;
import org.springframework.stereotype.Component;

/**
 * As a Spring component it is a single bean per context, so init runs once, after the constructor
 * has stored every dependency.
 */
@Component
public class InstanceMetadataReporter {
    private static final Logger log = LoggerFactory.getLogger(InstanceMetadataReporter.class);
    private final ApplicationInfoManager applicationInfoManager;
    private final AgentProperties agentProperties;
    private final BuildProperties buildProperties;
    private final EurekaInstanceProperties eurekaInstanceProperties;
    private final HostRoleDetectionService hostRoleDetectionService;
    private final ComponentVersionService componentVersionService;

    /**
     * The eurekaApplicationInfoManager qualifier decides which ApplicationInfoManager bean
     * supplies the instance info whose metadata gets filled in.
     */
    @Autowired
    public InstanceMetadataReporter(@Qualifier("eurekaApplicationInfoManager") ApplicationInfoManager applicationInfoManager,
                                    AgentProperties agentProperties,
                                    BuildProperties buildProperties,
                                    EurekaInstanceProperties eurekaInstanceProperties,
                                    HostRoleDetectionService hostRoleDetectionService,
                                    ComponentVersionService componentVersionService,
                                    CompatibilityProperties compatibilityProperties) {
        this.applicationInfoManager = applicationInfoManager;
        this.agentProperties = agentProperties;
        this.buildProperties = buildProperties;
        this.eurekaInstanceProperties = eurekaInstanceProperties;
        this.hostRoleDetectionService = hostRoleDetectionService;
        this.componentVersionService = componentVersionService;
    }

    @PostConstruct
    public void init() {
        // The map is changed in place, and each put below replaces any value already held under
        // the same key.
        Map<String, String> map = applicationInfoManager.getInfo().getMetadata();

        map.put(InstanceMetadataType.TYPE.getValue(), InstanceType.ADBM_AGENT.getValue());
        // This records the status name as it stands when init runs; nothing in this class updates
        // it afterwards.
        map.put(InstanceMetadataType.STATUS.getValue(), applicationInfoManager.getInfo().getStatus().name());
        map.put(InstanceMetadataType.CLUSTER_NAME.getValue(), agentProperties.getClusterName());
        map.put(InstanceMetadataType.CLUSTER_GUID.getValue(), agentProperties.getClusterGuid());
        map.put(InstanceMetadataType.VERSION.getValue(), buildProperties.getVersion());
        map.put(InstanceMetadataType.CLUSTER_VERSION.getValue(), componentVersionService.getClusterVersion());
        map.put(InstanceMetadataType.PGBACKREST_VERSION.getValue(), componentVersionService.getPgbackrestVersion());
        // Role enum constants are joined by their names with ", ", so roles A and B give "A, B"
        // and an empty role set gives an empty string.
        map.put(InstanceMetadataType.SERVER_ROLES.getValue(),
                hostRoleDetectionService.getRoles().stream()
                        .map(Enum::name)
                        .collect(Collectors.joining(", ")));
        // Only the short form of the configured host name is stored, as produced by
        // Utils.getShortName.
        map.put(InstanceMetadataType.HOST_NAME.getValue(), Utils.getShortName(eurekaInstanceProperties.getHostname()));
    }
}
