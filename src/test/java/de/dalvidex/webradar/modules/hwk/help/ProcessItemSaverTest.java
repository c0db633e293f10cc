/*
 * Checks ProcessItemSaver's parsing rules through its debug logging. process builds one event
 * whose detail HTML has a termin, an ort and a free-text paragraph, runs startItemProcess, and
 * returns the captured log. assertLogged then looks for each value in "label:\nvalue\n" form.
 */
package de.dalvidex.webradar.modules.hwk.help;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dalvidex.TestSite;
import de.dalvidex.webradar.modules.scanner.ScannerProcessStatus;
import de.dalvidex.webradar.modules.scanner.event.EventScannerData;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * The online, hybrid, place and date rules of ProcessItemSaver, through startItemProcess in the
 * logging mode that debug runs use.
 */
class ProcessItemSaverTest {

    /**
     * The part before %%% selects the element, and the regex after it matches dd.MM.yyyy,
     * optionally followed by ", HH:mm - HH:mm Uhr" or " - dd.MM.yyyy".
     */
    private static final String DATUM_REGEX =
            "p.termin%%%\\d{2}\\.\\d{2}\\.\\d{4}(,\\s*\\d{2}:\\d{2}\\s*-\\s*\\d{2}:\\d{2}\\s*Uhr|\\s-\\s\\d{2}\\.\\d{2}\\.\\d{4})?";

    /**
     * JUnit 5 makes a new instance for each test method, so a change here lasts only for the rest
     * of that method.
     */
    private int webinarParentId = 102;

    private String process(String headline, String termin, String ort, String text, String postDate) throws Exception {
        ProcessItemSaver saver = new ProcessItemSaver();
        saver.setSeminarParentId(101);
        saver.setWebinarParentId(webinarParentId);
        saver.setDatumRegex(DATUM_REGEX);
        // Captures everything after "Ort:", e.g. "Werkstraße 5, 12345 Musterstadt", from which
        // postcode and city are then taken.
        saver.setPlatzRegex("p.ort%%%Ort:\\s*(.+)");
        EventScannerData data = new EventScannerData();
        data.setHeadline(headline);
        data.setDetail("<div><p class=\"termin\">" + termin + "</p><p class=\"ort\">Ort: " + ort + "</p><p>" + text + "</p></div>");
        data.setPostDate(postDate);
        data.setLogToConsole(true);
        ScannerProcessStatus status = new ScannerProcessStatus();
        String log = TestSite.log(() -> saver.startItemProcess(data, "http://localhost/kurs.html", new Date(), status));
        // Each processed event must count as exactly one new element.
        assertEquals(1, status.getNewElement());
        return log;
    }

    private static void assertLogged(String log, String label, Object value) {
        // The value is turned into text by concatenation, so a null date is looked for as "null".
        assertTrue(log.contains(label + ":\n" + value + "\n"), label + " " + value + " in\n" + log);
    }

    private static Date date(String date) throws Exception {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm").parse(date);
    }

    @Test
    void onlineHybridPostcodeAndCity() throws Exception {
        // The five digits before the city become the postcode 12345.
        String log = process("Meisterkurs", "", "Werkstraße 5, 12345 Musterstadt", "Praxis im Betrieb", "");
        assertLogged(log, "Online Event", false);
        assertLogged(log, "Hybrid Event", false);
        assertLogged(log, "Event plz", 12345);
        assertLogged(log, "Event Stadt", "Musterstadt");

        // online by the headline alone; without a postcode the city is "Online"
        log = process("Webinar Steuern", "", "Raum 1", "Praxis im Betrieb", "");
        assertLogged(log, "Online Event", true);
        assertLogged(log, "Hybrid Event", false);
        assertLogged(log, "Event plz", 0);
        assertLogged(log, "Event Stadt", "Online");

        // an online event with a real city is hybrid
        log = process("Beratungstag", "", "Am Markt 1, 54321 Beispielstadt", "Teilnahme auch per Zoom", "");
        assertLogged(log, "Online Event", true);
        assertLogged(log, "Hybrid Event", true);

        // the word hybrid in the headline
        log = process("Hybrid-Kurs Lehrlingswart", "", "Am Markt 1, 54321 Beispielstadt", "Praxis im Betrieb", "");
        assertLogged(log, "Online Event", false);
        assertLogged(log, "Hybrid Event", true);

        // the excluded phrase wins over online words
        log = process("Online-Reihe", "", "Am Markt 1, 54321 Beispielstadt", "Web-Seminare zu verschiedenen Themen", "");
        assertLogged(log, "Online Event", false);

        // with nothing found, equal parent ids count as online
        webinarParentId = 101;
        log = process("Meisterkurs", "", "Werkstraße 5, 12345 Musterstadt", "Praxis im Betrieb", "");
        assertLogged(log, "Online Event", true);
    }

    @Test
    void startAndEndDates() throws Exception {
        // A time range on one day gives start 09:00 and end 16:00 on the same date.
        String log = process("Meisterkurs", "Termin: 12.03.2027, 09:00 - 16:00 Uhr", "12345 Musterstadt", "Kurs", "");
        assertLogged(log, "Start Date", date("12.03.2027 09:00"));
        assertLogged(log, "End Date", date("12.03.2027 16:00"));

        // A range of two dates starts and ends at midnight.
        log = process("Meisterkurs", "Termin: 05.05.2027 - 06.05.2027", "12345 Musterstadt", "Kurs", "");
        assertLogged(log, "Start Date", date("05.05.2027 00:00"));
        assertLogged(log, "End Date", date("06.05.2027 00:00"));

        // no date in the text: the post date is a one-day event
        log = process("Meisterkurs", "", "12345 Musterstadt", "Kurs", "12. März 2027");
        assertLogged(log, "Start Date", date("12.03.2027 00:00"));
        assertLogged(log, "End Date", date("12.03.2027 00:00"));

        // A post date that cannot be read leaves the start date null.
        log = process("Meisterkurs", "", "12345 Musterstadt", "Kurs", "demnächst");
        assertLogged(log, "Start Date", null);
    }
}
