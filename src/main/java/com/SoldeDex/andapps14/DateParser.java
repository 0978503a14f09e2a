package com.SoldeDex.andapps14;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates feeds carry: RFC 822 (RSS pubDate) and ISO 8601 (Atom, iTunes).
 */
public class DateParser {

    /**
     * Tried in this order; the first form that consumes the whole text wins.
     */
    private static final String[] FORMATS = {
        "EEE, d MMM yyyy HH:mm:ss z",
        "EEE, d MMM yyyy HH:mm z",
        "d MMM yyyy HH:mm:ss z",
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd",
        "yyyy",
    };

    /** The date the text gives, or null when it is none of the forms above. */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        // Trimming is needed because a trailing space would fail the whole-text check below.
        text = text.trim();
        for (String format : FORMATS) {
            // Locale.US so English day and month names parse on any device.
            SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
            // Strict parsing rejects values such as month 13 instead of rolling them over.
            parser.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = parser.parse(text, position);
            // parse stops at the first character it cannot read, so without this check a form
            // matching only a prefix would be accepted.
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        return null;
    }
}
