/*
 * Turns HTML into an HTMLDocument with jsoup by two paths: innerParse parses a stream and converts
 * the jsoup tree to a W3C DOM, while parseJsoup fetches a URL over HTTP, through a proxy from
 * system properties when one is set or asked for, and keeps the serialized page text with its base
 * URI. The method, headers and body given through the setters stay on the instance and apply to
 * every later fetch. Fetch failures are logged and give null.
 */
package de.dalvidex.parser.html.impl.jsoup;

import de.dalvidex.parser.html.AbstractHTMLParser;
import de.dalvidex.parser.html.HTMLDocument;
import de.dalvidex.parser.html.HTMLParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.util.Map;
import java.util.Random;

import org.jsoup.Connection;
import org.jsoup.HttpStatusException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.DOMException;

public class JSoupHTMLParser extends AbstractHTMLParser {

  private static final Logger logger = LoggerFactory.getLogger(JSoupHTMLParser.class);
  
  private Map<String, String> headers = null;
  private String body = null;
  private String method = null;
  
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
  protected HTMLDocument innerParse(InputStream in, final String inputEncoding) throws HTMLParserException {
    try {
        // The empty base URI leaves relative links unresolved; a null inputEncoding lets jsoup
        // detect the charset itself.
        final Document document = Jsoup.parse(in, inputEncoding, "");
        final HTMLDocument htmlDocument = new HTMLDocument(DOMBuilder.jsoup2DOM(document));
        // Records the charset jsoup settled on, which can differ from the inputEncoding passed in.
        htmlDocument.setInputEncoding(document.outputSettings().charset().name());
        return htmlDocument;
    } catch (IOException e) {
        throw new HTMLParserException("Unable to read the page",e);
    } catch (DOMException e) {
        throw new HTMLParserException("Unable to parse the page",e);
    }
  }

   /** 
         * Jsoup is used to parse the web pages 
         * @param url page to fetch
         * @return parsed HTMLDocument object, or null on failure
         */
        public HTMLDocument parseJsoup(String url, boolean folowRedirect, boolean ignoreContentType, boolean authenticateWithProxy) {
          
          try {
      Connection connect = Jsoup.connect(url);
      connect.userAgent("Mozilla/5.0 (compatible; Googlebot/2.1; +http://www.google.com/bot.html)");
      
      if (folowRedirect) {
          connect.followRedirects(true);
      } else {
          connect.followRedirects(false);
      }
      
      // With false, jsoup rejects responses whose content type is not HTML or XML by throwing,
      // which the last catch logs before null is returned.
      if (ignoreContentType) {
          connect.ignoreContentType(true);
      } else {
          connect.ignoreContentType(false);
      }
      final String proxyHost = System.getProperty("http.proxyHost");
      // If authenticateWithProxy is true but http.proxyHost or http.proxyPort is unset,
      // InetSocketAddress or parseInt throws an IllegalArgumentException, logged by the matching
      // catch.
      if (authenticateWithProxy || (proxyHost != null && !proxyHost.isEmpty())) {
          final String proxyPort = System.getProperty("http.proxyPort");
          final String proxyUser = System.getProperty("http.proxyUser");
          final String proxyPassword = System.getProperty("http.proxyPassword");
          final String proxyHeadKey = "Proxy-Tunnel";
          // Authenticator.setDefault is JVM-wide, so each proxied fetch replaces the default
          // authenticator for every connection in the process.
          Authenticator.setDefault(new Authenticator() {
              @Override
              public PasswordAuthentication getPasswordAuthentication() {
                  // Runs only when credentials are requested, so http.proxyPassword must be set by
                  // then. Only a proxy gets them, never a fetched server.
                  if (getRequestorType() != RequestorType.PROXY) {
                      return null;
                  }
                  return new PasswordAuthentication(proxyUser, proxyPassword.toCharArray());
              }
          });
          final Random random = new Random();
          // A new value from 0 to 9999 is drawn on each call and sent as the Proxy-Tunnel header.
          final int tunnel = random.nextInt(10000);
          final String proxyHeadVal = String.valueOf(tunnel);
          // client to proxy connection
          final Proxy proxy = new Proxy(Proxy.Type.HTTP,
                  new InetSocketAddress(proxyHost, Integer.parseInt(proxyPort)));
          connect.header(proxyHeadKey, proxyHeadVal).proxy(proxy);
      }
      
      // Added after the proxy header, so a caller header with the same name replaces it.
      if (headers != null) {
          connect.headers(headers);
      }
      if (body != null) {
          connect.requestBody(body);
      }
      
      Document document;
      if (method != null && "post".equals(method.toLowerCase())) {
          // The timeout of 60,000 ms covers both connecting and reading the response.
          document = connect.timeout(60*1000).post();
      } else {
          document = connect.timeout(60*1000).get();
      }
      // toString serializes the whole document, head included, unlike the body-only HtmlUnit path.
      final HTMLDocument htmlDocument = new HTMLDocument(document.toString(), document.baseUri());
      return htmlDocument;
  } catch (HttpStatusException hsex) {
      // Builds a new exception that keeps the status code and names the url, then logs it; nothing
      // is rethrown.
      try {
          throw new HttpStatusException("Jsoup can not connect to url " + url, hsex.getStatusCode(), url);
      } catch (HttpStatusException hse1) {
          logger.warn("can not connect' " + url, hse1);
      }
  } catch (IllegalArgumentException iex) {
      // Reached for an invalid url and for missing proxy settings, since NumberFormatException is
      // an IllegalArgumentException.
      logger.warn("Jsoup can not parse" + url, iex);
  } catch (Exception ex) {
      logger.warn("JSOUP parser I/O exception ", ex);
  }
  return null;
  }
}
