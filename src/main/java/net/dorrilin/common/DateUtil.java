package net.dorrilin.common;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Formats and parses the app's dates and times
 */
public class DateUtil {

    /**
     * The pattern of the times that the server sends and takes
     */
    public static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    public static String formatDateTime(DateTime dateTime, String pattern, DateTimeZone timeZone) {
        return formatDateTime(dateTime, DateTimeFormat.forPattern(pattern).withZone(timeZone));
    }

    /**
     * @return the formatted time, or null for a null time
     */
    public static String formatDateTime(DateTime dateTime, DateTimeFormatter formatter) {
        // A null time passes through as null rather than reaching the formatter.
        return dateTime == null ? null : formatter.print(dateTime);
    }

    public static DateTime parseDateTime(String text, DateTimeZone timeZone) {
        return parseDateTime(text, DATE_TIME_PATTERN, timeZone);
    }

    /**
     * @return the time in the given zone, or null when the text does not parse
     */
    public static DateTime parseDateTime(String text, String pattern, DateTimeZone timeZone) {
        try {
            // DATE_TIME_PATTERN has no offset, so the text is read as wall time in timeZone. For
            // example, "2030-01-02 12:00:00" in America/Chicago is 18:00 UTC.
            return DateTimeFormat.forPattern(pattern).withZone(timeZone).parseDateTime(text);
        } catch (IllegalArgumentException e) {
            // Text that does not match the pattern gives null, so callers must check the result.
            return null;
        }
    }
}
