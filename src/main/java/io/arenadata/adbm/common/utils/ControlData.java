package io.arenadata.adbm.common.utils;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ControlData {

    /**
     * Parses pg_controldata output, one "key: value" per line, into a map in output order; the
     * key ends at the first colon, both sides are trimmed, lines without a colon are skipped.
     */
    public static Map<String, String> parseControlData(String pgControldataOutput) {
        Map<String, String> result = new LinkedHashMap<>();
        for (String line : pgControldataOutput.split("\\R")) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                result.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
        return result;
    }

    private ControlData() {
    }
}
