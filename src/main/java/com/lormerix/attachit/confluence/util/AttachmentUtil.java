/*
 * Static helpers that turn dates and byte counts into display text, parse a year-month-day date,
 * percent-escape a URL byte by byte and delete a file; each date helper makes its own
 * SimpleDateFormat per call.
 */
package com.lormerix.attachit.confluence.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FileUtils;

public class AttachmentUtil {

    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm";
    private static final String YEAR_DAY_PATTERN = "yyyy-MM-dd";
    // characters that may not stand in a URL as they are; '%' is left alone, so escaping an escaped URL changes nothing
    private static final String UNSAFE_URL_CHARACTERS = "\"#<>[\\]^`{|}";

    /**
     * Null gives an empty string; times use the JVM's default time zone.
     */
    public static String formatDate(Date date) {
        return date == null ? "" : new SimpleDateFormat(DATE_PATTERN).format(date);
    }

    public static Date getDateFromYearDayPattern(String dateStr) {
        try {
            return new SimpleDateFormat(YEAR_DAY_PATTERN).parse(dateStr);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date of the form " + YEAR_DAY_PATTERN + ": " + dateStr, e);
        }
    }

    public static String convertToStringRepresentation(Long size) {
        // Rounds down to whole units, so 1536 bytes gives "1 KB"; null gives an empty string.
        return size == null ? "" : FileUtils.byteCountToDisplaySize(size);
    }

    public static String getEscapedUrlString(String url) {
        StringBuilder escaped = new StringBuilder();
        for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
            // Masking maps the signed byte to 0-255, so é's two UTF-8 bytes become %C3%A9, and a
            // space, failing c > ' ', becomes %20.
            int c = b & 0xff;
            if (c > ' ' && c < 127 && UNSAFE_URL_CHARACTERS.indexOf(c) < 0) {
                escaped.append((char) c);
            } else {
                escaped.append(String.format("%%%02X", c));
            }
        }
        return escaped.toString();
    }

    public static void deleteFile(File file) {
        FileUtils.deleteQuietly(file);
    }

}
