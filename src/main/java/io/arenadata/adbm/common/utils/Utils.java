package io.arenadata.adbm.common.utils;

import org.apache.commons.lang3.StringUtils;

public final class Utils {

    /**
     * The host name up to the first dot: "sdw1.example.com" gives "sdw1"; a name without a dot is
     * returned as is.
     */
    public static String getShortName(String hostname) {
        return StringUtils.substringBefore(hostname, ".");
    }

    /**
     * The value in single quotes for a shell command line, with its own single quotes escaped.
     */
    public static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    private Utils() {
    }
}
