/*
 * Compares the archive command currently set with a requested one. It strips backslash escaping
 * and surrounding quotes from the requested command, and resolves its $GPHOME prefix against the
 * install path found in the current command.
 */
package io.arenadata.adbm.agent.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class ArchiveCommandComparatorUtil {

    private static final String RELATIVE_PATH = "$GPHOME";
    /**
     * Captures the directory above bin/pgbackrest, e.g. /usr/lib/gp from
     * /usr/lib/gp/bin/pgbackrest archive-push.
     */
    private static final Pattern PGBACKREST_PATH_PATTERN = Pattern.compile("(?<path>/[^\\s\"]+)/bin/pgbackrest");

    public static boolean checkEquals(String actualArchiveCommand, String newArchiveCommand) {
        String newArchiveCommandFormatted = StringUtils.strip(newArchiveCommand.replace("\\", ""), "\"\'"); //remove shielding
        Matcher matcher = PGBACKREST_PATH_PATTERN.matcher(actualArchiveCommand);
        if (matcher.find()) {
            String actualPath = matcher.group("path");
            //Replace the relative $GPHOME prefix with the installation path found in the actual command
            newArchiveCommandFormatted = newArchiveCommandFormatted.replace(RELATIVE_PATH, actualPath);
        }

        return newArchiveCommandFormatted.equals(actualArchiveCommand);
    }
}
