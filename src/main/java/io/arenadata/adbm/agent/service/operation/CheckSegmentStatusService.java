/*
 * Asynchronous segment checks: two report whether a mirror or a standby is present, three complete
 * without a value.
 */
package io.arenadata.adbm.agent.service.operation;

import ADBM.agent.EmptyRequest;

import io.vertx.core.Future;

public interface CheckSegmentStatusService {

    Future<Boolean> isMirrorPresent();

    Future<Void> startWait(EmptyRequest request);

    Future<Boolean> isStandbyPresent();

    Future<Void> checkStatus(EmptyRequest request);

    Future<Void> checkMirrorStatus(EmptyRequest request);
}
