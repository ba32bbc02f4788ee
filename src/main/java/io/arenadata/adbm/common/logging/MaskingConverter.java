package io.arenadata.adbm.common.logging;

import ch.qos.logback.classic.pattern.MessageConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * Logback message converter: for events carrying {@link #CONFIDENTIAL_MARKER} the values of
 * password, secret, token and key settings in the message are replaced with asterisks.
 */
public class MaskingConverter extends MessageConverter {
    public static final Marker CONFIDENTIAL_MARKER = MarkerFactory.getMarker("CONFIDENTIAL");
    private static final Pattern SECRET_PATTERN = Pattern.compile(
            "(?i)((?:password|passwd|pwd|secret|token|key)[\\w.-]*\\s*[=:]\\s*)(\"[^\"]*\"|'[^']*'|[^\\s;'\"]+)");
    private static final String MASK = "$1*****";

    @Override
    public String convert(ILoggingEvent event) {
        String message = super.convert(event);
        List<Marker> markers = event.getMarkerList();
        if (message == null || markers == null || markers.stream().noneMatch(marker -> marker.contains(CONFIDENTIAL_MARKER))) {
            return message;
        }
        return SECRET_PATTERN.matcher(message).replaceAll(MASK);
    }
}
