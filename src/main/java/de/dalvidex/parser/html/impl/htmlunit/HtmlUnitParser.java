/*
 * Fetches a page by URL in a headless HtmlUnit browser with JavaScript on, waits for background
 * scripts, and wraps the rendered body's XML and the page's base URI in an HTMLDocument. The
 * method, headers and body given through the setters are kept on the instance and read by every
 * later parse call, so one instance shares them across requests. parseHtmlUnit runs parse without
 * a parser context. Failures are logged and give null instead of an exception.
 */
package de.dalvidex.parser.html.impl.htmlunit;

import com.gargoylesoftware.htmlunit.BrowserVersion;
import com.gargoylesoftware.htmlunit.DefaultCredentialsProvider;
import com.gargoylesoftware.htmlunit.FailingHttpStatusCodeException;
import com.gargoylesoftware.htmlunit.HttpMethod;
import com.gargoylesoftware.htmlunit.ProxyConfig;
import com.gargoylesoftware.htmlunit.ScriptException;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.WebRequest;
import com.gargoylesoftware.htmlunit.html.HtmlPage;

import de.dalvidex.parser.ParserContext;
import de.dalvidex.parser.html.AbstractHTMLParser;
import de.dalvidex.parser.html.HTMLDocument;
import de.dalvidex.parser.html.HTMLParserException;
import de.dalvidex.parser.html.impl.HTMLParserContentDisallowedException;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.logging.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HtmlUnitParser extends AbstractHTMLParser {

    private static final Logger logger = LoggerFactory.getLogger(HtmlUnitParser.class);
    
    /**
     * Null means no extra request headers are added.
     */
    private Map<String, String> headers = null;
    private String body = null;
    /**
     * Compared to post ignoring case, so POST or Post send a POST; null or any other value sends a
     * GET.
     */
    private String method = null;
    
    /**
     * Raises the named HtmlUnit java.util.logging logger to SEVERE; that logger is global, so the
     * level holds for every HtmlUnit client in the JVM.
     */
    public HtmlUnitParser(){
        java.util.logging.Logger logger = java.util.logging.Logger.getLogger("com.gargoylesoftware.htmlunit");
        logger.setLevel(Level.SEVERE);
    }
    
    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setMethod(String method) {
        this.method = method;
    }
    
    @Override
    protected HTMLDocument innerParse(InputStream in, String inputEncoding) throws HTMLParserException {
        return null;
    }

    /*
    * Method to parse the url with HtmlUnit package.
     */
    public HTMLDocument parse(final String url, final boolean folowRedirect, final boolean ignoreContentType,
            final boolean authenticateWithProxy, final ParserContext context) {
        HTMLDocument htmlDoc = null;
        // Starts from the CHROME browser profile and replaces only its user-agent string with a
        // fixed one.
        final BrowserVersion bv = new BrowserVersion.BrowserVersionBuilder(BrowserVersion.CHROME).setUserAgent(
                "Mozilla/5.0 (Windows; U; Windows NT 6.0;en-US; rv:1.9.2) Gecko/20100115 Firefox/3.6)").build();
        // Try-with-resources closes the client, with its windows and script jobs, once the body
        // has been serialized or an exception has been caught.
        try (WebClient webClient = new WebClient(bv)) {
            //Set Options
            webClient.getOptions().setUseInsecureSSL(false);
            webClient.getOptions().setJavaScriptEnabled(true);
            webClient.getOptions().setThrowExceptionOnScriptError(false);
            // Script errors and non-success status codes do not throw here, so an error page comes
            // back as an ordinary document.
            webClient.getOptions().setThrowExceptionOnFailingStatusCode(false);
            webClient.getOptions().setRedirectEnabled(folowRedirect);
            // Both limits are in milliseconds: 60 seconds for the connection and 60 seconds for
            // script execution.
            webClient.getOptions().setTimeout(60000);
            webClient.setJavaScriptTimeout(60000);
            // Proxy host, port and credentials come from system properties; a missing or
            // non-numeric http.proxyPort makes parseInt throw NumberFormatException, which the
            // last catch logs before null is returned.
            if (authenticateWithProxy) {
                final String proxyHost = System.getProperty("http.proxyHost");
                final String proxyPort = System.getProperty("http.proxyPort");
                final String proxyUser = System.getProperty("http.proxyUser");
                final String proxyPassword = System.getProperty("http.proxyPassword");
                // The cast relies on the client's credentials provider being a
                // DefaultCredentialsProvider.
                final DefaultCredentialsProvider credentialsProvider = (DefaultCredentialsProvider) webClient
                        .getCredentialsProvider();
                credentialsProvider.addCredentials(proxyUser, proxyPassword);
                final ProxyConfig proxyConfig = new ProxyConfig(proxyHost, Integer.parseInt(proxyPort));
                webClient.getOptions().setProxyConfig(proxyConfig);
            }
            // send GET/POST request with given headers/body
            WebRequest webRequest;
            if (method != null && "post".equals(method.toLowerCase())) {
                webRequest = new WebRequest(new URL(url), HttpMethod.POST);
            } else {
                webRequest = new WebRequest(new URL(url), HttpMethod.GET);
            }
            if (headers != null) {
                webRequest.setAdditionalHeaders(headers);
            }
            if (body != null) {
                webRequest.setRequestBody(body);
            }
            // getPage is generic, so a response that is not an HtmlPage fails at this assignment
            // with ClassCastException, caught and logged by the last catch.
            final HtmlPage page = webClient.getPage(webRequest);
            // Gives the page's background scripts up to 120 seconds to finish.
            webClient.waitForBackgroundJavaScript(120000);
            // Only the body element is serialized, so head content is left out; the base URI is
            // kept with it.
            htmlDoc = new HTMLDocument(page.getBody().asXml(), page.getBaseURI());
        } catch (FailingHttpStatusCodeException fxc) {
            logger.warn("Failing Http Status Code ", fxc);
        } catch (MalformedURLException muex) {
            logger.warn("Mailformed URL ", muex);
        } catch (IOException ioex) {
            logger.warn("I/O Exception ", ioex);
        } catch (ScriptException se) {
            logger.warn("Html Unit Exception ", se);
        } catch (Exception ex) {
            logger.warn("Html Unit Exception ", ex);
        }
        // Still null when any step above threw.
        return htmlDoc;
    }
    
    /**
     * Runs parse with a null context and logs anything that escapes it, returning null in that
     * case.
     */
    public HTMLDocument parseHtmlUnit(final String url, final boolean folowRedirect, final boolean ignoreContentType, final boolean authenticateWithProxy) {
        try {          
            return this.parse(url, folowRedirect, ignoreContentType, authenticateWithProxy, null);
        } catch (HTMLParserContentDisallowedException parex) {
            logger.warn("HTML parser Content disallowed exception ", parex);
        } catch (Exception ex) {
            logger.warn("HTMLUNIT parser I/O exception ", ex);
        }
        return null;
    }
}
