/*
 * Runs complete scans end to end. Each test writes a one-entry JSON config next to the compiled
 * test classes, has EventScannerProcess read it, and searches the captured log text for the events
 * it expects. One TestSite serves the sample pages for the whole class, and tests add their own
 * pages and handlers to it under distinct paths. The last test drives EventScanner directly and
 * checks the strings a RecordingItemSaver collected.
 */
package de.dalvidex.webradar.modules.scanner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpHandler;

import de.dalvidex.TestSite;
import de.dalvidex.webradar.modules.hwk.EventScannerProcess;
import de.dalvidex.webradar.modules.scanner.event.EventConfigurationData;
import de.dalvidex.webradar.modules.scanner.event.EventScanner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Year;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.select.Elements;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Each scanner flow through EventScannerProcess.startScanning in debug mode, with a config file of
 * the test's own, against the sample site and pages served on localhost.
 */
class ScannerFlowTest {

    /**
     * Two %s slots, headline then teaser; the class names match the selectors entry() sets:
     * div.event, h3 and p.teaser.
     */
    private static final String EVENT = "<div class=\"event\"><h3>%s</h3><p class=\"teaser\">%s</p></div>";

    /**
     * Started once before all tests and closed once after them by stop().
     */
    private static TestSite site;

    @BeforeAll
    static void start() throws Exception {
        site = new TestSite(0);
    }

    @AfterAll
    static void stop() {
        site.close();
    }

    /**
     * Builds a page whose list holds one event block per headline, each teaser reading
     * "Beschreibung von " plus the headline; with no headlines the list div stays empty.
     */
    private static String events(String... headlines) {
        StringBuilder html = new StringBuilder("<html><body><div id=\"liste\">");
        for (String headline : headlines) {
            html.append(String.format(EVENT, headline, "Beschreibung von " + headline));
        }
        return html.append("</div></body></html>").toString();
    }

    /**
     * Minimal entry with block, headline and detail selectors that fit the EVENT markup; callers
     * chain further put calls on the returned object to vary one setting.
     */
    private static JSONObject entry(String website) {
        return new JSONObject().put("website", website).put("blockSelector", "div.event")
                .put("newsHeadLineSelector", "h3").put("newsDetailsSelector", "p.teaser");
    }

    /** Writes the entries as a config file to the test classpath and scans it in debug mode. */
    private static String scan(String name, JSONObject entry) throws Exception {
        // Every entry gets the same test flag and parent ids, so callers only set what their case
        // changes.
        entry.put("enableTest", true).put("seminarParentId", 1).put("webinarParentId", 2);
        // Resolving against the classpath root puts the file where the process can load it as
        // "/flows/<name>.json", the path passed below.
        Path file = Path.of(ScannerFlowTest.class.getResource("/").toURI()).resolve("flows/" + name + ".json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, new JSONArray().put(entry).toString(), StandardCharsets.US_ASCII);
        // TestSite.log captures what the scan writes and returns it as the string the assertions
        // search; true is the debug flag.
        return TestSite.log(() -> new EventScannerProcess().startScanning("/flows/" + name + ".json", true));
    }

    private static void assertFound(String log, String... headlines) {
        for (String headline : headlines) {
            // The split uses the whole "Header:\n<headline>\n" block, and limit -1 keeps trailing
            // empty pieces, so pieces minus one is the count of matches; for example, one match
            // gives two pieces. Requiring exactly one catches both a missing event and one
            // reported twice.
            assertEquals(1, log.split("Header:\n" + headline + "\n", -1).length - 1, headline + " once in\n" + log);
        }
    }

    @Test
    void paginationFollowsTheExtendedUrlUntilAPageHasNoneOrANewOne() throws Exception {
        // The sample events lie on index.html and on seite2.html, which is reached through
        // a.weiter, so all three appear only if the link is followed.
        String log = scan("pagination", entry(site.url("/index.html")).put("extendedUrlSelector", "a.weiter"));
        assertFound(log, "Meisterkurs Holztechnik", "Web-Seminar Buchhaltung", "Workshop Energieberatung");

        String next = "<a class=\"weiter\" href=\"%s\">weiter</a></body>";
        // runde-1 and runde-2 link to each other, so following a.weiter alone would never end;
        // each headline must still be logged exactly once.
        site.page("/runde-1.html", events("Rundkurs Eins").replace("</body>", String.format(next, "runde-2.html")));
        site.page("/runde-2.html", events("Rundkurs Zwei").replace("</body>", String.format(next, "runde-1.html")));
        // assertTimeoutPreemptively aborts the scan after 30 seconds, so an endless page cycle
        // fails the test instead of hanging the build.
        log = assertTimeoutPreemptively(Duration.ofSeconds(30),
                () -> scan("runde", entry(site.url("/runde-1.html")).put("extendedUrlSelector", "a.weiter")));
        assertFound(log, "Rundkurs Eins", "Rundkurs Zwei");
    }

    @Test
    void detailSelectorsAreReadFromEachDetailPage() throws Exception {
        // %detail% makes the details and registration link selectors read from each event's linked
        // detail page instead of the list block, which is why the url, link and text asserted
        // below all come from workshop-energie.html.
        String log = scan("detail", entry(site.url("/seite2.html")).put("newsDetailsSelector", "div.detail %detail%")
                .put("newsRegLinkSelector", "a.anmeldung %detail%"));
        assertTrue(log.contains("Event url:\n" + site.url("/workshop-energie.html")), log);
        assertTrue(log.contains("Event Reg Link:\n" + site.url("/anmeldung.html?kurs=energie")), log);
        assertTrue(log.contains("Der Workshop findet hybrid statt"), log);
    }

    @Test
    void eachEventStartsFromEmptyFields() throws Exception {
        StringBuilder html = new StringBuilder("<html><body>");
        for (String page : new String[] {"kurs-holztechnik", "workshop-energie", "fehlt"}) {
            // The headline links point to two sample pages and to fehlt.html; the teasers are
            // empty, so detail text can only come from a detail page.
            html.append(String.format(EVENT, "<a href=\"" + page + ".html\">Kurs " + page + "</a>", ""));
        }
        site.page("/eigene-seiten.html", html.append("</body></html>").toString());
        // Each logged registration link must be that event's own detail page; if fields carried
        // over, the third block would inherit the second block's link and text.
        String log = scan("fresh", entry(site.url("/eigene-seiten.html")).put("newsDetailsSelector", "p.ort %detail%"));
        assertTrue(log.contains("Event Reg Link:\n" + site.url("/kurs-holztechnik.html")), log);
        assertTrue(log.contains("Event Reg Link:\n" + site.url("/workshop-energie.html")), log);
        // without its detail page the event has no text, so it is not valid
        assertFalse(log.contains("Event url:\n" + site.url("/fehlt.html")), log);
    }

    @Test
    void htmlUnitFindsEventsThatJavaScriptWrites() throws Exception {
        // The served list is empty: the script writes one event on load and appends another after
        // a 500 ms timer, so both are found only if scripts run and background work is waited for.
        site.page("/skript.html", "<html><body><div id=\"liste\"></div><script>document.getElementById('liste').innerHTML = '"
                + String.format(EVENT, "Skriptkurs", "von JavaScript geschrieben") + "'; setTimeout(function() {"
                + " document.getElementById('liste').insertAdjacentHTML('beforeend', '"
                + String.format(EVENT, "Spaeter Kurs", "im Hintergrund geschrieben") + "'); }, 500);</script></body></html>");
        // scannerName selects HtmlUnit for this entry.
        String log = scan("htmlunit", entry(site.url("/skript.html")).put("scannerName", "htmlunit"));
        assertFound(log, "Skriptkurs", "Spaeter Kurs");
    }

    @Test
    void seleniumClicksTheCookieButtonAndResolvesLinksAgainstThePage() throws Exception {
        String link = "Beschreibung mit <a class=\"anmeldung\" href=\"%s\">Anmeldung</a>";
        // The second event exists only after the cookie button's onclick inserts it; its quotes
        // are turned into &quot; so the markup fits inside the double-quoted attribute.
        site.page("/kurse/cookies.html", "<html><body><button id=\"cookies-ok\" onclick=\"document.getElementById('liste')"
                + ".insertAdjacentHTML('beforeend', '" + String.format(EVENT, "Kurs nach Zustimmung", String.format(link, "/kurse/anmeldung-b.html"))
                        .replace("\"", "&quot;") + "')\">OK</button><div id=\"liste\">"
                + String.format(EVENT, "Offener Kurs", String.format(link, "anmeldung-a.html")) + "</div></body></html>");
        // cookiesElementSelector names the button to click before reading, and driverLocation
        // expects chromedriver at that path on the test machine.
        String log = scan("selenium", entry(site.url("/kurse/cookies.html")).put("scannerName", "selenium")
                .put("driverLocation", "/usr/bin/chromedriver").put("cookiesElementSelector", "#cookies-ok")
                .put("newsRegLinkSelector", "a.anmeldung"));
        assertFound(log, "Offener Kurs", "Kurs nach Zustimmung");
        // anmeldung-a.html is relative and resolves against /kurse/cookies.html, while
        // /kurse/anmeldung-b.html is root-relative, so both assertions show links resolved against
        // the page address.
        assertTrue(log.contains("Event Reg Link:\n" + site.url("/kurse/anmeldung-a.html")), log);
        assertTrue(log.contains("Event Reg Link:\n" + site.url("/kurse/anmeldung-b.html")), log);
    }

    @Test
    void seleniumLogsInBeforeReadingThePage() throws Exception {
        // The form stays hidden until the Anmelden link is clicked, so the scanner has to click it
        // before it can fill the fields.
        site.page("/login.html", events("Offener Kurs").replace("<body>", "<body><a id=\"anmelden\" href=\"#\" "
                + "onclick=\"document.getElementById('formular').style.display='block'\">Anmelden</a>"
                + "<form id=\"formular\" style=\"display:none\" method=\"post\" action=\"/mitglieder.html\">"
                + "<input id=\"user\" name=\"user\"><input id=\"pass\" name=\"pass\" type=\"password\">"
                + "<button id=\"senden\" type=\"submit\">Senden</button></form>"));
        site.handle("/mitglieder.html", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Only the exact form body for anna/geheim returns Mitgliederkurs, so finding it
            // proves the scan read the page served after a correct submit; any other body yields
            // Falsches Passwort.
            String html = body.equals("user=anna&pass=geheim") ? events("Mitgliederkurs") : events("Falsches Passwort");
            TestSite.send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        });
        String log = scan("login", entry(site.url("/login.html")).put("scannerName", "selenium")
                .put("driverLocation", "/usr/bin/chromedriver").put("loginLinkSelector", "#anmelden")
                .put("emailOrUsernameSelector", "#user").put("passwordSelector", "#pass").put("loginSubmitSelector", "#senden")
                .put("emailOrUsernameValue", "anna").put("passwordValue", "geheim"));
        assertFound(log, "Mitgliederkurs");
    }

    @Test
    void postRequestsCarryBodyAndHeaders() throws Exception {
        List<String> requests = new ArrayList<>();
        site.handle("/suche.html", exchange -> {
            // Records the method, body and X-Kammer header of each request, so the test can check
            // that a single POST carried all of them.
            requests.add(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                    + " " + exchange.getRequestHeaders().getFirst("X-Kammer"));
            TestSite.send(exchange, 200, "text/html; charset=utf-8", events("Gesuchter Kurs").getBytes(StandardCharsets.UTF_8));
        });
        for (String scannerName : new String[] {"jsoup", "htmlunit"}) {
            // Clearing before each engine keeps its requests apart from those of the previous run.
            requests.clear();
            String log = scan("post-" + scannerName, entry(site.url("/suche.html")).put("scannerName", scannerName)
                    .put("requestMethod", "post").put("requestBody", "kurs=alle").put("requestHeaders", "X-Kammer:nord,,"));
            assertEquals(List.of("POST kurs=alle nord"), requests, scannerName);
            assertFound(log, "Gesuchter Kurs");
        }
    }

    @Test
    void fourHashesBecomeTheCurrentYear() throws Exception {
        // The page exists only under the current year's folder, so the scan finds it only if ####
        // in the configured url becomes Year.now().
        site.page("/" + Year.now() + "/liste.html", events("Jahreskurs"));
        assertFound(scan("year", entry(site.url("/####/liste.html"))), "Jahreskurs");
    }

    @Test
    void jsoupFetchesThroughTheProxyOfTheSystemPropertiesWithItsCredentials() throws Exception {
        List<String> requests = new ArrayList<>();
        // The expected Proxy-Authorization value: "Basic " plus Base64 of user:password, the same
        // pair set in the system properties below.
        String credentials = "Basic " + Base64.getEncoder().encodeToString("anna:geheim".getBytes(StandardCharsets.UTF_8));
        try (TestSite proxy = new TestSite(0)) {
            // One handler plays the proxy. Without the right credentials it answers 407 with a
            // Basic challenge. With them it answers geschuetzt.html with a 401 server challenge
            // and serves the event list on any other path.
            HttpHandler proxied = exchange -> {
                if (!credentials.equals(exchange.getRequestHeaders().getFirst("Proxy-Authorization"))) {
                    exchange.getResponseHeaders().set("Proxy-Authenticate", "Basic realm=\"proxy\"");
                    TestSite.send(exchange, 407, "text/html", new byte[0]);
                } else if (exchange.getRequestURI().getPath().equals("/geschuetzt.html")) {
                    requests.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Authorization"));
                    exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"kammer\"");
                    TestSite.send(exchange, 401, "text/html", new byte[0]);
                } else {
                    requests.add(exchange.getRequestURI().toString());
                    TestSite.send(exchange, 200, "text/html; charset=utf-8", events("Kurs ueber Proxy").getBytes(StandardCharsets.UTF_8));
                }
            };
            proxy.handle("/liste.html", proxied);
            proxy.handle("/geschuetzt.html", proxied);
            System.setProperty("http.proxyHost", "localhost");
            System.setProperty("http.proxyPort", proxy.url("").replaceAll(".*:", ""));
            System.setProperty("http.proxyUser", "anna");
            System.setProperty("http.proxyPassword", "geheim");
            // The .test domain does not resolve, so the list can only arrive through the proxy,
            // and the absolute URI recorded below shows the request was sent in proxy form.
            String log = scan("proxy", entry("http://veranstaltungen.test/liste.html"));
            assertEquals(List.of("http://veranstaltungen.test/liste.html"), requests);
            assertFound(log, "Kurs ueber Proxy");

            // a server's own challenge does not get the proxy's credentials
            requests.clear();
            scan("proxy-server", entry("http://veranstaltungen.test/geschuetzt.html"));
            // A null Authorization shows that the server's 401 was not answered with the proxy
            // credentials.
            assertEquals(List.of("http://veranstaltungen.test/geschuetzt.html null"), requests);
        } finally {
            // Clearing in finally keeps the proxy settings from reaching later tests even when an
            // assertion fails.
            for (String name : new String[] {"http.proxyHost", "http.proxyPort", "http.proxyUser", "http.proxyPassword"}) {
                System.clearProperty(name);
            }
        }
    }

    @Test
    void eventScannerUsedDirectly() throws Exception {
        // Sets directly on the configuration what a JSON entry would set: detail pages come from
        // the h3 links, and the place text from each detail page's p.ort.
        EventScanner scanner = new EventScanner();
        EventConfigurationData config = scanner.getEventConfigurationData();
        config.setWebsiteURL(site.url("/index.html"));
        config.setConfigurationBlockSelector("div.event");
        config.setConfigurationHeadLineSelector("h3");
        config.setConfigurationDetailLinkSelector("h3 a");
        config.setConfigurationDetailsSelector("p.ort %detail%");
        config.setConfigurationPaginationSelector("a.weiter");
        RecordingItemSaver saver = new RecordingItemSaver();
        scanner.setItemSaver(saver);

        // Without an argument the scan reads the configured website url.
        scanner.traverseNodes();
        // The start page's first pagination link leads to seite2.html, and seite2 has none, which
        // ends the chain.
        Elements pages = scanner.traversepagination();
        assertEquals(site.url("/seite2.html"), pages.first().absUrl("href"));
        scanner.traverseNodes(pages.first().absUrl("href"));
        assertTrue(scanner.traversepagination(pages.first().absUrl("href")).isEmpty());

        // Items arrive in page order; each detail is the place line of its detail page, and each
        // url the detail page address.
        assertEquals(List.of(
                "Meisterkurs Holztechnik|Ort: Bildungszentrum, Werkstraße 5, 12345 Musterstadt|" + site.url("/kurs-holztechnik.html"),
                "Web-Seminar Buchhaltung|Ort: Online über Zoom|" + site.url("/seminar-buchhaltung.html"),
                "Workshop Energieberatung|Ort: Am Markt 1, 54321 Beispielstadt|" + site.url("/workshop-energie.html")), saver.items);
        scanner.writeToFile(site.url("/workshop-energie.html"));
        // The line is the url, headline and detail joined by ",," and ended by a newline; the
        // comma inside the detail text is kept as it is.
        assertEquals(site.url("/workshop-energie.html") + ",,Workshop Energieberatung,,Ort: Am Markt 1, 54321 Beispielstadt\n",
                scanner.getTempString());
        assertEquals(2, scanner.getSpsInfos().size());
    }
}
