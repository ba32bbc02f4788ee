/*
 * Reads the segment rows through AdbClusterDao and turns them into the gRPC segment configuration
 * response. The DAO's list is converted entity by entity in list order, so an empty list gives a
 * response with no segments. Because map runs only on success, a failed DAO future fails the
 * returned future unchanged.
 */
package io.arenadata.adbm.agent.service.operation.impl;

import ADBM.agent.AdbSegmentConfigurationResponse;
import ADBM.agent.SegmentConfiguration;

import io.arenadata.adbm.agent.dao.adb.AdbClusterDao;
import io.arenadata.adbm.agent.dao.adb.model.SegmentConfigurationEntity;
import io.arenadata.adbm.agent.service.operation.AdbSegmentConfigurationService;
import io.vertx.core.Future;

import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class AdbSegmentConfigurationServiceImpl implements AdbSegmentConfigurationService {

    private final AdbClusterDao adbClusterDao;

    @Override
    public Future<AdbSegmentConfigurationResponse> getConfiguration() {
        return adbClusterDao.getSegmentConfiguration()
                .map(segments -> AdbSegmentConfigurationResponse.newBuilder()
                        .addAllSegments(segments.stream()
                                .map(this::toSegmentConfiguration)
                                .collect(Collectors.toList()))
                        .build());
    }

    /**
     * A field-by-field copy in which the proto's content field takes the entity's segment id and
     * hostname takes its host; every other field keeps its name.
     */
    private SegmentConfiguration toSegmentConfiguration(SegmentConfigurationEntity entity) {
        return SegmentConfiguration.newBuilder()
                .setDbId(entity.getDbId())
                .setContent(entity.getSegmentId())
                .setRole(entity.getRole())
                .setPreferredRole(entity.getPreferredRole())
                .setMode(entity.getMode())
                .setStatus(entity.getStatus())
                .setPort(entity.getPort())
                .setHostname(entity.getHost())
                .setAddress(entity.getAddress())
                .setDataDir(entity.getDataDir())
                .build();
    }
}
