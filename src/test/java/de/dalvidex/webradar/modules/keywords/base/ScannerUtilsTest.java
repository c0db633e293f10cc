/*
 * Checks that ScannerUtils pulls the first number out of free text in English and German number
 * formats, and returns null when the text has none. It also checks that the Italian month pattern
 * of ScannerHelper matches a capitalised month name.
 */
package de.dalvidex.webradar.modules.keywords.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Locale;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class ScannerUtilsTest {

    private final ScannerUtils utils = new ScannerUtils();

    @Test
    void firstNumberOfATextByLocale() {
        assertEquals(1000, utils.getIntergerValue("1,000 views"));
        // With Locale.GERMAN the dot groups thousands and the comma marks decimals, so "1.000"
        // reads as 1000 and "1.000,5" as 1000.5.
        assertEquals(1000, utils.getIntergerValue("rund 1.000 Besucher", Locale.GERMAN));
        assertEquals(1000.5, utils.getDoubleValue("1,000.5 points"));
        assertEquals(1000.5, utils.getDoubleValue("1.000,5 Punkte", Locale.GERMAN));
        assertNull(utils.getIntergerValue("keine Zahl"));
        assertNull(utils.getDoubleValue("keine Zahl", Locale.GERMAN));
    }

    @Test
    void italianMonthNamesMatchAsTheyAreWritten() {
        assertTrue(Pattern.compile(ScannerHelper.MONTH_IN_NAME_IT).matcher("12 Dicembre 2026").find());
    }
}
