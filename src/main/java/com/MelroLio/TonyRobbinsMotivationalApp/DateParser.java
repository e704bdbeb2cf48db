package com.MelroLio.TonyRobbinsMotivationalApp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads podcast publication dates: the RFC 822 form that feeds use ("Tue, 10 Jun 2003 04:00:00
 * GMT", also without the day name or the seconds) and a plain "2003-06-10".
 */
public final class DateParser {

    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm Z",
            "d MMM yyyy HH:mm:ss Z",
            "yyyy-MM-dd",
    };

    private DateParser() {
    }

    /**
     * Returns null when the text is null or in none of the forms.
     */
    public static Date parse(String text) {
        if (text != null) {
            String trimmed = text.trim();
            for (String pattern : PATTERNS) {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                format.setLenient(false);
                try {
                    return format.parse(trimmed);
                } catch (ParseException e) {
                    // try the next form
                }
            }
        }
        return null;
    }
}
