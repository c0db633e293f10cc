package de.dalvidex.webradar.modules.scanner;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dalvidex.TestSite;
import de.dalvidex.webradar.modules.scanner.event.EventConfigurationData;
import de.dalvidex.webradar.modules.scanner.event.EventScanner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.junit.jupiter.api.Test;

/**
 * The selector language of Scanner and BaseScanner, and the rules for hidden elements, images and
 * registration links.
 */
class SelectorRulesTest {

    /**
     * JUnit creates a new test instance for each test by default, so configuration set on this
     * scanner in one test does not reach another.
     */
    private final EventScanner scanner = new EventScanner();

    private static Element body(String html) {
        return Jsoup.parse(html, "http://localhost/kurse/").body();
    }

    @Test
    void indexSplitterAttributeAndLocale() {
        Element list = body("<ul><li>eins</li><li>zwei</li><li>drei</li></ul>"
                + "<p class=\"zeit\">10:00 - 12:00</p><a class=\"mehr\" href=\"kurs.html\" data-id=\"7\">mehr</a>");
        // A marker after the selector picks among matches: %1% is zero-based and gives the second
        // li, %first% and %last% give the ends, an index past the end gives "", and %detail% joins
        // all matches with "  <p>".
        assertEquals("zwei", scanner.getValue(list, "li %1%"));
        assertEquals("eins", scanner.getValue(list, "li %first%"));
        assertEquals("drei", scanner.getValue(list, "li %last%"));
        assertEquals("", scanner.getValue(list, "li %5%"));
        assertEquals("eins  <p>zwei  <p>drei", scanner.getValue(list, "li %detail%"));
        assertEquals(List.of("eins", "zwei", "drei"), scanner.getValues(list, "li"));

        // @- n@ splits the text "10:00 - 12:00" on the dash and picks a trimmed piece by index,
        // last or first; index 5 of two pieces gives "".
        assertEquals("12:00", scanner.getValue(list, "p.zeit @- 1@"));
        assertEquals("12:00", scanner.getValue(list, "p.zeit @- last@"));
        assertEquals("10:00", scanner.getValue(list, "p.zeit @- first@"));
        assertEquals("", scanner.getValue(list, "p.zeit @- 5@"));

        // !data-id! reads that attribute of the match instead of its text.
        assertEquals("7", scanner.getValue(list, "a.mehr !data-id!"));

        // preprocessConfig splits a selector into an array: slot 0 holds the index marker, slot 3
        // the bare CSS selector and slot 4 the language code written between dashes.
        String[] configs = scanner.preprocessConfig("span.datum %first% -de-");
        assertEquals("first", configs[0]);
        assertEquals("span.datum", configs[3]);
        assertEquals("de", configs[4]);

        scanner.getEventConfigurationData().setConfigurationDateSelector("span.datum -de-");
        // With a -de- suffix the date text is stored unparsed, and "de" is kept as its locale
        // hint.
        scanner.fetchInformationFromHeadline(body("<span class=\"datum\">12. März 2027</span>"));
        assertEquals("12. März 2027", scanner.getScannerData().getPostDate());
        assertEquals("de", scanner.getScannerData().getDateLocaleInfo());
    }

    @Test
    void imageSources() {
        // getImage returns an img tag with an empty title and the found alt; the source comes from
        // src, data-src or a CSS background-image url, resolved against the base; no match gives
        // "".
        assertEquals("<img title=\"\" alt=\"Werkbank\" src=\"http://localhost/kurse/bild.jpg\">",
                scanner.getImage(body("<div class=\"bild\"><img src=\"bild.jpg\" alt=\"Werkbank\"></div>"), "div.bild img"));
        assertEquals("<img title=\"\" alt=\"\" src=\"http://localhost/bilder/lazy.jpg\">",
                scanner.getImage(body("<div class=\"lazy\" data-src=\"/bilder/lazy.jpg\"></div>"), "div.lazy"));
        assertEquals("<img title=\"\" alt=\"\" src=\"http://localhost/bilder/hero.jpg\">",
                scanner.getImage(body("<div class=\"hero\" style=\"background-image: url('/bilder/hero.jpg')\"></div>"), "div.hero"));
        assertEquals("", scanner.getImage(body("<p>kein Bild</p>"), "div.bild"));
    }

    @Test
    void registrationLinkKeywords() {
        // Among matching links, the Anmeldung link wins over info and calendar links, a zoom
        // address wins even with an Anmeldung link present, and a lone "Mehr lesen" link gives no
        // registration link.
        assertEquals("http://localhost/kurse/anmelden.html", scanner.getRegLink(body("<a href=\"info.html\">Mehr lesen</a>"
                + "<a href=\"kalender.ics\">Termin speichern</a><a href=\"anmelden.html\">Zur Anmeldung</a>"), "a"));
        assertEquals("https://meet.example/zoom/42", scanner.getRegLink(body("<a href=\"info.html\">Mehr lesen</a>"
                + "<a href=\"https://meet.example/zoom/42\">Raum</a><a href=\"anmelden.html\">Anmeldung</a>"), "a"));
        assertEquals("", scanner.getRegLink(body("<a href=\"info.html\">Mehr lesen</a>"), "a"));
    }

    /**
     * Scans one page with an h3 headline selector plus the given settings, and returns each saved
     * item with its trailing "|url" cut off, so results do not depend on the site's port.
     */
    private static List<String> scan(String path, Consumer<EventConfigurationData> settings) throws Exception {
        RecordingItemSaver saver = new RecordingItemSaver();
        try (TestSite site = new TestSite(0)) {
            site.page("/gruppen.html", "<html><body><div class=\"kopf\"><h3>Kurs A</h3></div><div class=\"kopf\"><h3>Kurs B</h3></div>"
                    + "<div class=\"info\"><p>Ort A</p></div><div class=\"info\"><p>Ort B</p></div></body></html>");
            site.page("/versteckt.html", "<html><body><div class=\"event\"><h3>Sichtbar</h3></div>"
                    + "<div class=\"event\" style=\"display:none\"><h3>Versteckt</h3></div></body></html>");
            EventScanner scanner = new EventScanner();
            scanner.getEventConfigurationData().setConfigurationHeadLineSelector("h3");
            settings.accept(scanner.getEventConfigurationData());
            scanner.setItemSaver(saver);
            scanner.traverseNodes(site.url(path));
        }
        List<String> items = new ArrayList<>();
        for (String item : saver.items) {
            // For example, "Kurs A|Ort A|<site>/gruppen.html" becomes "Kurs A|Ort A".
            items.add(item.substring(0, item.lastIndexOf('|')));
        }
        return items;
    }

    @Test
    void groupIncludeThisAndHiddenBlocks() throws Exception {
        assertEquals(List.of("Kurs A|Ort A", "Kurs B|Ort B"), scan("/gruppen.html", config -> {
            // %group% pairs the nth div.kopf with the nth div.info into one event, so each
            // headline gets the place from its matching info block.
            config.setConfigurationBlockSelector("div.kopf, div.info %group%");
            config.setConfigurationDetailsSelector("p");
        }));
        assertEquals(List.of("Meisterkurs Holztechnik|", "Web-Seminar Buchhaltung|", "Workshop Energieberatung|"),
                scan("/index.html", config -> {
                    // The tab selector follows a.weiter, and %includethis% keeps the start page in
                    // the scan, so events from both pages appear; details stay empty because no
                    // details selector is set.
                    config.setConfigurationTabSelector("a.weiter %includethis%");
                    config.setConfigurationBlockSelector("div.event");
                }));
        // The block styled display:none is skipped, leaving only the visible one.
        assertEquals(List.of("Sichtbar|"), scan("/versteckt.html", config -> config.setConfigurationBlockSelector("div.event")));
    }
}
