package io.arenadata.adbm.agent.dto;

import ADBM.VertxAdbmManagerServiceGrpc;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

/**
 * A manager server ("host:port") and the gRPC stub that calls it.
 */
@Getter
@ToString(of = "target")
@RequiredArgsConstructor
public class ManagerServerStub {
    private final String target;
    private final VertxAdbmManagerServiceGrpc.AdbmManagerServiceVertxStub stub;
}
