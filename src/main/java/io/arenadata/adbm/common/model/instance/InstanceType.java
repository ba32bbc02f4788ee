/*
 * One instance-type constant whose getValue returns the string it was built with.
 */
package io.arenadata.adbm.common.model.instance;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum InstanceType {
    ADBM_AGENT("adbm-agent");

    private final String value;
}
