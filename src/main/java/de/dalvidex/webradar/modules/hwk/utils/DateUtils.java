package de.dalvidex.webradar.modules.hwk.utils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads a post date in the forms ProcessItemSaver's own formatters read.
 */
public class DateUtils {

    /**
     * Tries "dd.MM.yyyy HH:mm", "dd.MM.yyyy" and German "dd. MMMM yyyy" in turn; null, empty or
     * unreadable text gives null.
     */
    public static Date convertStringToDate(String date) {
        if (date == null || date.trim().isEmpty()) {
            return null;
        }
        SimpleDateFormat[] formatters = {
                new SimpleDateFormat("dd.MM.yyyy HH:mm"),
                new SimpleDateFormat("dd.MM.yyyy"),
                new SimpleDateFormat("dd. MMMM yyyy", Locale.GERMAN)
        };
        for (SimpleDateFormat format : formatters) {
            format.setLenient(false);
            Date parsed = format.parse(date.trim(), new ParsePosition(0));
            if (parsed != null) {
                return parsed;
            }
        }
        return null;
    }
}
