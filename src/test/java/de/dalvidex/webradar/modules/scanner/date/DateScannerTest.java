/*
 * Checks how DateScanner turns free text into a Date at local midnight or at a given time, with an
 * optional %%de%% locale hint and an optional time pattern, and that it returns null for text
 * without a date or for null.
 */
package de.dalvidex.webradar.modules.scanner.date;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import org.junit.jupiter.api.Test;

class DateScannerTest {

    private final DateScanner scanner = new DateScanner();

    private static Date date(String date) throws Exception {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm").parse(date);
    }

    @Test
    void monthNamesNumbersAndTimes() throws Exception {
        assertEquals(date("12.03.2027 00:00"), scanner.getDateFormString("12. März 2027", "%%de%%"));
        assertEquals(date("05.03.2027 00:00"), scanner.getDateFormString("March 5th, 2027", ""));
        assertEquals(date("05.03.2027 00:00"), scanner.getDateFormString("5 mars 2027", ""));
        // Two-digit years are read as 20xx, so 05.03.27 gives 2027.
        assertEquals(date("05.03.2027 00:00"), scanner.getDateFormString("05.03.27", ""));
        assertEquals(date("05.03.2026 00:00"), scanner.getDateFormString("05.03.26", "%%de%%"));
        assertEquals(date("05.06.2026 00:00"), scanner.getDateFormString("05.06.2026", "%%de%%"));
        // The third argument is a pattern for the text around the time, here "um ... Uhr", so
        // 14:30 is added to the date.
        assertEquals(date("12.03.2027 14:30"), scanner.getDateFormString("12.03.2027 um 14:30 Uhr", "", "um.*?uhr"));
    }

    @Test
    void daysAgoAndUnreadableText() {
        // "3 days ago" counts back from today at the local start of day, so the result is midnight
        // three days earlier.
        Date threeDaysAgo = Date.from(LocalDate.now().minusDays(3).atStartOfDay(ZoneId.systemDefault()).toInstant());
        assertEquals(threeDaysAgo, scanner.getDateFormString("posted 3 days ago", ""));
        assertNull(scanner.getDateFormString("bald", ""));
        assertNull(scanner.getDateFormString(null, ""));
    }
}
