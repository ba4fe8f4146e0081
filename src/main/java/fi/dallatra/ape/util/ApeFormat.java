package fi.dallatra.ape.util;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;

/**
 * Handles formats in parsing and visualizing values
 */
public class ApeFormat {

    /**
     * Each call returns a new instance, because DecimalFormat and SimpleDateFormat are not
     * thread-safe. Decimal symbols follow the default locale.
     */
    public static NumberFormat moneyFormat() {
        return new DecimalFormat("0.00");
    }

    public static NumberFormat kilometerFormat() {
        return new DecimalFormat("0.0 'km'");
    }

    public static SimpleDateFormat dateTimeFormat() {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm");
    }

    public static SimpleDateFormat dateFormat() {
        return new SimpleDateFormat("dd.MM.yyyy");
    }

    public static SimpleDateFormat sqlDateTimeFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    public static SimpleDateFormat sqlDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd");
    }

    public static SimpleDateFormat clockFormat() {
        return new SimpleDateFormat("HH:mm");
    }

    /**
     * Returns duration in minutes and seconds.
     *
     * @param seconds - duration
     * @return {m min s s} for example (71 min 23 s)
     */
    public static String secondsToMMSS(float seconds) {
        // Fractional seconds are truncated. For example, 4283.9 gives "71 min 23 s". Minutes are
        // not capped at 60.
        int totalSecs = (int) seconds;
        int minutes = totalSecs / 60;
        int secs = totalSecs % 60;
        return String.format("%d min %d s", minutes, secs);
    }

    /**
     * Wraps value in a CDATA section so it is not parsed as XML.
     * @param value Value to be escaped.
     */
    public static String escapeXml(String value) {
        // If value contains "]]>", the CDATA section ends early. A null value becomes the text
        // "null".
        return "<![CDATA[" + value + "]]>";
    }
}
