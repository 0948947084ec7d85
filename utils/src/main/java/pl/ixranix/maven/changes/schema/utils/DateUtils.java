/*
 * Holds one shared Joda-Time formatter for year-month-day dates, built once from the pattern
 * constant.
 */
package pl.ixranix.maven.changes.schema.utils;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public final class DateUtils {

    public static final String DATE_PATTERN = "yyyy-MM-dd";

    /**
     * Joda-Time formatters are immutable and thread-safe, so callers can share this single
     * instance.
     */
    public static final DateTimeFormatter DATE_FORMATTER = DateTimeFormat.forPattern(DATE_PATTERN);

    private DateUtils() {

    }
}
