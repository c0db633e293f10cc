/*
 * Drives ParserUtil and the HTML parsers against a TestSite on a free port. start registers
 * redirects, content types and charsets that the tests request by path. The parser order comes
 * from HTMLParserFactory's shared list, so a test that changes that list restores it in a finally
 * block. FreshClasses checks domain extraction with tld.txt hidden, using fresh static state.
 */
package de.dalvidex.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dalvidex.FreshClasses;
import de.dalvidex.TestSite;
import de.dalvidex.parser.html.AbstractHTMLParser;
import de.dalvidex.parser.html.HTMLDocument;
import de.dalvidex.parser.html.HTMLParser;
import de.dalvidex.parser.html.HTMLParserException;
import de.dalvidex.parser.html.HTMLParserFactory;
import de.dalvidex.parser.html.HTMLParserHTTPException;
import de.dalvidex.parser.html.HTMLParserRedirectException;
import de.dalvidex.parser.html.RedirectInfo;
import de.dalvidex.parser.html.impl.CyberNekoHTMLParser;
import de.dalvidex.parser.html.impl.HTMLParserContentDisallowedException;
import de.dalvidex.parser.html.impl.jsoup.JSoupHTMLParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class ParserUtilTest {

    private static TestSite site;

    @BeforeAll
    static void start() throws Exception {
        site = new TestSite(0);
        // Each redirect sends only a Location header and no body; loop-a and loop-b point at each
        // other, and the to-* paths chain into another case.
        redirect("/moved", 301, "/index.html");
        redirect("/found.html", 302, "seite2.html");
        redirect("/loop-a", 302, "/loop-b");
        redirect("/loop-b", 302, "/loop-a");
        redirect("/to-missing", 302, "/fehlt.html");
        redirect("/to-moved", 302, "/moved");
        redirect("/to-json", 307, "/json");
        site.handle("/json", exchange -> TestSite.send(exchange, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8)));
        // The target URL is quoted in single quotes inside content, which the refresh parsing must
        // strip.
        site.page("/refresh", "<html><head><meta http-equiv=\"refresh\" content=\"0; URL='/seite2.html'\"></head><body></body></html>");
        site.handle("/text", exchange -> TestSite.send(exchange, 200, "text/plain", "kein HTML".getBytes(StandardCharsets.UTF_8)));
        // The header names no charset, so only the meta tag tells the parser that these bytes are
        // ISO-8859-1.
        site.handle("/latin-meta", exchange -> TestSite.send(exchange, 200, "text/html",
                "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=ISO-8859-1\"></head><body><h3>Größe</h3></body></html>"
                        .getBytes(StandardCharsets.ISO_8859_1)));
        site.handle("/latin-header", exchange -> TestSite.send(exchange, 200, "text/html; charset=ISO-8859-1",
                "<html><body><h3>Schweißen</h3></body></html>".getBytes(StandardCharsets.ISO_8859_1)));
        site.page("/utf8-header", "<html><body><h3>Prüfung</h3></body></html>");
        // An unknown charset name with pure ASCII bytes; the text decodes the same under any
        // ASCII-based fallback.
        site.handle("/bad-charset", exchange -> TestSite.send(exchange, 200, "text/html; charset=no-such-charset",
                "<html><body><h3>plain ascii</h3></body></html>".getBytes(StandardCharsets.US_ASCII)));
    }

    private static void redirect(String path, int status, String location) {
        site.handle(path, exchange -> {
            exchange.getResponseHeaders().set("Location", location);
            TestSite.send(exchange, status, "text/html", new byte[0]);
        });
    }

    @AfterAll
    static void stop() {
        site.close();
    }

    /**
     * Text of the first h3 only; the sample pages put their event title there.
     */
    private static String h3(HTMLDocument document) throws Exception {
        return document.evaluateXPath("//h3").item(0).getTextContent();
    }

    /** Fails without a cause, as a parser of another library may. */
    public static class FailingParser extends AbstractHTMLParser {
        @Override
        protected HTMLDocument innerParse(InputStream in, String inputEncoding) throws HTMLParserException {
            throw new HTMLParserException("kaputt");
        }
    }

    @Test
    void parseUrlFindsElementsByXPath() throws Exception {
        HTMLDocument document = ParserUtil.parseUrl(site.url("/index.html"));
        assertEquals(2, document.evaluateXPath("//h3").getLength());
        assertEquals("Meisterkurs Holztechnik", h3(document));

        // a parser that fails leaves the page to the next one
        LinkedList<Class<? extends HTMLParser>> parsers = (LinkedList<Class<? extends HTMLParser>>) HTMLParserFactory.getAvailableParsers();
        // getAvailableParsers returns the live list, so putting FailingParser first makes
        // ParserUtil try it before the real ones.
        parsers.addFirst(FailingParser.class);
        try {
            assertEquals("Meisterkurs Holztechnik", h3(ParserUtil.parseUrl(site.url("/index.html"))));
        } finally {
            // Removing it in finally keeps the other tests on the default parser order.
            parsers.remove(FailingParser.class);
        }
        // the string form of a document, as jsoup gives it to the scanner, can be logged
        assertTrue(new JSoupHTMLParser().parseJsoup(site.url("/index.html"), true, false, false).toString().startsWith("HTMLDocument["));
    }

    @Test
    void redirectsAsTheContextSays() throws Exception {
        // By default a 301 is not followed but reported, with an absolute target URL.
        HTMLParserRedirectException permanent = assertThrows(HTMLParserRedirectException.class,
                () -> ParserUtil.parseUrl(site.url("/moved")));
        RedirectInfo info = permanent.getRedirectInfo();
        assertEquals(RedirectInfo.RedirectMethod.PERMANENT, info.getRedirectMethod());
        assertEquals(301, info.getHttpStatusCode());
        assertEquals(site.url("/index.html"), info.getRedirectUrl());

        ParserContext follow = new ParserContext();
        follow.setFollowPermanentRedirect(true);
        assertEquals("Meisterkurs Holztechnik", h3(ParserUtil.parseUrl(site.url("/moved"), follow)));

        // A 302 is followed by default; the relative "seite2.html" resolves against /found.html to
        // /seite2.html.
        assertEquals("Workshop Energieberatung", h3(ParserUtil.parseUrl(site.url("/found.html"))));
        ParserContext stay = new ParserContext();
        stay.setFollowTemporaryRedirect(false);
        info = assertThrows(HTMLParserRedirectException.class, () -> ParserUtil.parseUrl(site.url("/found.html"), stay)).getRedirectInfo();
        assertEquals(RedirectInfo.RedirectMethod.TEMPORARY_HTTP, info.getRedirectMethod());
        assertEquals(site.url("/seite2.html"), info.getRedirectUrl());

        // The context that follows permanent redirects also follows the meta refresh; the default
        // context throws META_REFRESH instead.
        assertEquals("Workshop Energieberatung", h3(ParserUtil.parseUrl(site.url("/refresh"), follow)));
        info = assertThrows(HTMLParserRedirectException.class, () -> ParserUtil.parseUrl(site.url("/refresh"))).getRedirectInfo();
        assertEquals(RedirectInfo.RedirectMethod.META_REFRESH, info.getRedirectMethod());
        assertEquals(site.url("/seite2.html"), info.getRedirectUrl());

        // Two hops that point at each other end in null, not in an exception.
        assertNull(ParserUtil.parseUrl(site.url("/loop-a")));

        // exceptions of a followed hop reach the caller as they are
        HTMLParserHTTPException missing = assertThrows(HTMLParserHTTPException.class, () -> ParserUtil.parseUrl(site.url("/to-missing")));
        assertEquals(404, missing.getHttpInfo().getHttpStatusCode());
        // The first hop is followed, but the second hop is a 301, so the exception reports that
        // hop and its target.
        info = assertThrows(HTMLParserRedirectException.class, () -> ParserUtil.parseUrl(site.url("/to-moved"))).getRedirectInfo();
        assertEquals(301, info.getHttpStatusCode());
        assertEquals(site.url("/index.html"), info.getRedirectUrl());
        ParserContext strict = new ParserContext();
        strict.setThrowExceptionOnWrongContentType(true);
        // The 307 reaches /json, whose JSON content type fails under the strict context.
        assertThrows(HTMLParserContentDisallowedException.class, () -> ParserUtil.parseUrl(site.url("/to-json"), strict));
    }

    @Test
    void httpErrorCarriesItsStatusCode() {
        // The reported URL is the one that was requested.
        HTMLParserHTTPException e = assertThrows(HTMLParserHTTPException.class, () -> ParserUtil.parseUrl(site.url("/fehlt.html")));
        assertEquals(404, e.getHttpInfo().getHttpStatusCode());
        assertEquals(site.url("/fehlt.html"), e.getHttpInfo().getOriginalUrl());
    }

    @Test
    void otherContentTypeGivesNullOrRaises() throws Exception {
        // Without the strict flag a non-HTML page yields null rather than an error.
        assertNull(ParserUtil.parseUrl(site.url("/text")));
        ParserContext strict = new ParserContext();
        strict.setThrowExceptionOnWrongContentType(true);
        HTMLParserContentDisallowedException e = assertThrows(HTMLParserContentDisallowedException.class,
                () -> ParserUtil.parseUrl(site.url("/text"), strict));
        assertEquals("text/plain", e.getContentType());
    }

    @Test
    void charsetFromMetaTagOrHeader() throws Exception {
        // The charset comes from the meta tag and is also reported as the document's input
        // encoding.
        HTMLDocument document = ParserUtil.parseUrl(site.url("/latin-meta"));
        assertEquals("Größe", h3(document));
        assertEquals("ISO-8859-1", document.getInputEncoding());
        assertEquals("Schweißen", h3(ParserUtil.parseUrl(site.url("/latin-header"))));
        // The whole document text is compared, so the check does not depend on how the h3 is
        // found.
        assertEquals("plain ascii", ParserUtil.parseUrl(site.url("/bad-charset")).getDocument().getDocumentElement().getTextContent());

        // The Neko parser is called directly, without ParserUtil, and must be told which content
        // type it may accept.
        CyberNekoHTMLParser neko = new CyberNekoHTMLParser();
        neko.addAllowedContentType("text/html");
        assertEquals("Prüfung", neko.parse(site.url("/utf8-header"), new ParserContext()).getDocument().getDocumentElement().getTextContent());
    }

    @Test
    void parseInputStreamAndInsertNodes() throws Exception {
        // A plain stream has no content type, and the jsoup parser handles it first.
        HTMLDocument document = ParserUtil.parseUrl(new ByteArrayInputStream(
                "<html><body><div>eins</div></body></html>".getBytes(StandardCharsets.UTF_8)));
        assertEquals(JSoupHTMLParser.class, document.getUsedParser());

        // Each step's index is 1-based; div[2] does not exist yet, so it is created with a p
        // inside and the div count goes from 1 to 2.
        Node inserted = document.insertNodes("html[1]/body[1]/div[2]/p[1]");
        assertEquals("p", inserted.getNodeName());
        assertEquals(2, document.evaluateXPath("/html/body/div").getLength());
        assertEquals(inserted, document.evaluateXPath("/html/body/div[2]/p").item(0));
    }

    @Test
    void domainNamesAndLinks() throws Exception {
        assertEquals("example.com", ParserUtil.extractDomainName("https://shop.www.example.com/a/b"));
        // A two-label suffix such as co.uk keeps three labels, and the port is ignored.
        assertEquals("example.co.uk", ParserUtil.extractDomainName("http://www.example.co.uk:8080/path"));
        assertEquals("site.bar.ck", ParserUtil.extractDomainName("www.site.bar.ck"));
        assertEquals("www.ck", ParserUtil.extractDomainName("http://www.ck/"));
        // An IP address comes back unchanged.
        assertEquals("127.0.0.1", ParserUtil.extractDomainName("http://127.0.0.1:8080/x"));
        // With tld.txt hidden and static state fresh, the plain last-two-labels result is still
        // expected, and the loop runs twice so a second call after the first one's setup also
        // works.
        try (FreshClasses withoutTlds = new FreshClasses(Collections.singletonMap("tld.txt", null))) {
            for (int call = 0; call < 2; call++) {
                assertEquals("example.com", withoutTlds.call(ParserUtil.class.getName(), "extractDomainName", "https://shop.example.com/a"));
            }
        }

        // The query of the base is dropped when a link is resolved against it.
        String base = "http://localhost:8080/kurse/liste.html?seite=2";
        assertEquals("http://localhost:8080/kurse/kurs.html", ParserUtil.getLinkHref("kurs.html", base));
        assertEquals("http://localhost:8080/kurs.html", ParserUtil.getLinkHref("../kurs.html", base));
        assertEquals("http://localhost:8080/start.html", ParserUtil.getLinkHref("/start.html", base));
        // Absolute links keep their host, but lose the fragment.
        assertEquals("https://example.org/a", ParserUtil.getLinkHref("https://example.org/a#teil", base));
        // Links that are not HTTP, and links to a fragment only, give null.
        assertNull(ParserUtil.getLinkHref("mailto:info@example.org", base));
        assertNull(ParserUtil.getLinkHref("#oben", base));

        assertEquals("http://example.org/a", ParserUtil.sanitizeUrl(" example.org/a "));
        // A misspelled scheme is replaced by http.
        assertEquals("http://example.org/a", ParserUtil.sanitizeUrl("htp://example.org/a"));

        assertTrue(ParserUtil.isExternalLink("http://other.org/a", "example.org"));
        // A www subdomain of the site counts as the same site, and a relative link never counts as
        // external.
        assertFalse(ParserUtil.isExternalLink("https://www.example.org/a", "example.org"));
        assertFalse(ParserUtil.isExternalLink("/a", "example.org"));

        // The upper-case HREF checks that getAttribute finds names regardless of case.
        Element element = ParserUtil.parseUrl(new ByteArrayInputStream("<a HREF=\"x.html\">x</a>".getBytes(StandardCharsets.UTF_8)))
                .getDocument().getDocumentElement();
        Element link = (Element) element.getElementsByTagName("a").item(0);
        assertEquals("x.html", ParserUtil.getAttribute(link, "Href"));
        assertNull(ParserUtil.getAttribute(link, "title"));
    }

    @Test
    void parserFactory() {
        assertTrue(HTMLParserFactory.getParser(JSoupHTMLParser.class.getName()) instanceof JSoupHTMLParser);
        // A class that is not a parser yields null from the factory.
        assertNull(HTMLParserFactory.getParser("java.lang.String"));
        assertTrue(HTMLParserFactory.getParser(CyberNekoHTMLParser.class) instanceof CyberNekoHTMLParser);
        assertTrue(HTMLParserFactory.createCyberNekoHTMLParser() instanceof CyberNekoHTMLParser);
    }
}
