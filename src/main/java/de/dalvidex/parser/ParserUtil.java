package de.dalvidex.parser;

import de.dalvidex.parser.html.HTMLDocument;
import de.dalvidex.parser.html.HTMLParser;
import de.dalvidex.parser.html.HTMLParserException;
import de.dalvidex.parser.html.HTMLParserFactory;
import de.dalvidex.parser.html.HTMLParserHTTPException;
import de.dalvidex.parser.html.HTMLParserInfiniteRedirectsException;
import de.dalvidex.parser.html.HTMLParserRedirectException;
import de.dalvidex.parser.html.impl.HTMLParserContentDisallowedException;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

public final class ParserUtil {

	private static final Logger logger = LoggerFactory.getLogger(ParserUtil.class);
	
	private static final Set<String> treatAsSingleTLD = new HashSet<String>();
	private static final Set<String> wildcardTLDList = new HashSet<String>();
	private static final Set<String> exceptionTLDList = new HashSet<String>();
	private static boolean tldListInitialized = false;
	
	private static final Set<String> potentialLinkToStartingPage = new HashSet<String>();
	private static final Set<String> lineFeedMarkerTags = new HashSet<String>();
	private static final Set<String> ignoreTextContentTags = new HashSet<String>();
	
	private static final Pattern ipPattern = Pattern.compile("[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}");
	
	public static final String LINE_FEED_MARKER = "%%LF%%";
	private static final List<String> HTML_VOID_ELEMENTS;

	static {
		potentialLinkToStartingPage.add("fortfahren");
		potentialLinkToStartingPage.add("fortzufahren");
		potentialLinkToStartingPage.add("skip");
		potentialLinkToStartingPage.add("enter");
		potentialLinkToStartingPage.add("start");
		potentialLinkToStartingPage.add("deutsch");
		potentialLinkToStartingPage.add("german");
		potentialLinkToStartingPage.add("englisch");
		potentialLinkToStartingPage.add("english");

		lineFeedMarkerTags.add("tr");
		lineFeedMarkerTags.add("br");
		lineFeedMarkerTags.add("p");
		lineFeedMarkerTags.add("li");
		lineFeedMarkerTags.add("h1");
		lineFeedMarkerTags.add("h2");
		lineFeedMarkerTags.add("h3");
		lineFeedMarkerTags.add("h4");
		lineFeedMarkerTags.add("h5");
		lineFeedMarkerTags.add("h6");
		lineFeedMarkerTags.add("div");

		ignoreTextContentTags.add("script");
		ignoreTextContentTags.add("style");
		
		HTML_VOID_ELEMENTS = new ArrayList<String>();
		HTML_VOID_ELEMENTS.add("area");
		HTML_VOID_ELEMENTS.add("base");
		HTML_VOID_ELEMENTS.add("br");
		HTML_VOID_ELEMENTS.add("col");
		HTML_VOID_ELEMENTS.add("embed");
		HTML_VOID_ELEMENTS.add("hr");
		HTML_VOID_ELEMENTS.add("img");
		HTML_VOID_ELEMENTS.add("input");
		HTML_VOID_ELEMENTS.add("keygen");
		HTML_VOID_ELEMENTS.add("link");
		HTML_VOID_ELEMENTS.add("menutiem");
		HTML_VOID_ELEMENTS.add("meta");
		HTML_VOID_ELEMENTS.add("param");
		HTML_VOID_ELEMENTS.add("source");
		HTML_VOID_ELEMENTS.add("track");
		HTML_VOID_ELEMENTS.add("wbr");
	}
	
	private ParserUtil() {
		super();
	}

	/**
	 * 
	 * @param url
	 *            the URL for which an HTML document should be created
	 * @return if an HTML Document could be successfully created via at least one available HTML parser implementation
	 *         that document, else null
	 */
	public static HTMLDocument parseUrl(String url) throws HTMLParserRedirectException, HTMLParserHTTPException {
		return parseUrl(url,new ParserContext());
	}
	
	public static HTMLDocument parseUrl(String url, ParserContext context) throws HTMLParserRedirectException, HTMLParserHTTPException {
		url = sanitizeUrl(url);

		Collection<Class<? extends HTMLParser>> availableParsers = HTMLParserFactory.getAvailableParsers();
		
		Set<String> allowedContentTypes = new HashSet<String>();
		allowedContentTypes.add("text/html");
		
		// Parsers are tried in factory order. The first non-null document wins.
		for (Class<? extends HTMLParser> parserClass : availableParsers) {
			// try to create an HTML Document via each HTML parser - when successful, return it immediately
			HTMLParser parser = HTMLParserFactory.getParser(parserClass);
			if (parser == null) {
				continue;
			}
			
			try {
				for (String contentType : allowedContentTypes) {
					parser.addAllowedContentType(contentType);
				}
				HTMLDocument document = parser.parse(url,context);
				if (document == null) {
					continue;
				}
				// identify used parser and set it as the creator for the document
				document.setUsedParser(parserClass);
				return document;
			} catch (HTMLParserException e) {
				if (e.getCause() != null && UnknownHostException.class.equals(e.getCause().getClass())) {
					if (!url.toLowerCase().contains("://www.")) {
						// try prepending url with www. to check if that solves the problem
						// (some pages are only available with the www. prefix)
						url = url.replace("://", "://www.");
						return parseUrl(url, context);
					} else {
						// url cannot be resolved and we are out of ideas...
						// up to now, we log this exceptions only as warning
						logger.warn("Could not parse " + url + " with " + parserClass.getSimpleName(), e);
					}
				} else {
					// up to now, we log this exceptions only as warning
					logger.warn("Could not parse " + url + " with " + parserClass.getSimpleName(), e);
				}
			} catch (HTMLParserInfiniteRedirectsException e) {
				// HTML parser exceptions about infinite loops (due to redirects) are logged and handled specially
				logger.warn("Detected infinite redirects", e);
				// Ends the loop, so no further parser is tried and null is returned.
				break;
			} catch (HTMLParserRedirectException e) {
				throw e;
			} catch (HTMLParserHTTPException e) {
				throw e;
			} catch (HTMLParserContentDisallowedException e){
				// Rethrown only when the context asks for it. Otherwise it is logged and the loop
				// ends.
				if (context.isThrowExceptionOnWrongContentType()){
					throw e;
				}
				// up to now, we log this exceptions only as warning
				logger.warn("Disallowed content type of " + url + "  ... list of allowed types = " + allowedContentTypes + "\nOriginal message: " + e.getMessage());
				break;
			} catch (Exception e) {
				// any other exceptions are logged and handled specially
				logger.error("Parsing of " + url + " went terribly wrong, used parser was " + parserClass.getSimpleName(), e);
			}
		}
		logger.warn("Unable to parse the site " + url + ", no matter what");
		return null;
	}
	
	public static String sanitizeUrl(String url) {
		if (url == null) {
			throw new IllegalArgumentException("url must not be null");
		}
		
		url = url.trim();
		// check whether we have a valid URL...
		boolean isValid = false;
		while (!isValid) {
			try {
				new URL(url);
				isValid = true;
			} catch (MalformedURLException e) {
				// we might try to overcome certain (specific) errors in the URL
				boolean handled = false;
				String message = e.getMessage();
				if (message.startsWith("no protocol")) {
					// try adding default protocol
					url = "http://" + url;
					handled = true;
				} else if (message.startsWith("unknown protocol")) {
					// A scheme of at least one character must come before "://". Otherwise the
					// error stays unhandled.
					if (url.indexOf("://") > 0) {
						// try to make "://" being the delimiter of protocol and rest of the url
						handled = true;
						url = url.substring(url.indexOf("://") + "://".length());
					}
				}
				if (!handled) {
					// sanitizing cannot help here, so the url is returned as it is
					isValid = true;
				}
			}
		}
		return url;
	}

	public static HTMLDocument parseUrl(InputStream in) {
		Collection<Class<? extends HTMLParser>> availableParsers = HTMLParserFactory.getAvailableParsers();
		
		// mark the input stream, so we can re-read it if necessary
		in.mark(Integer.MAX_VALUE);
		for (Class<? extends HTMLParser> parserClass : availableParsers) {
			// try to create an HTML Document via each HTML parser - when successful, return it immediately
			HTMLParser parser = HTMLParserFactory.getParser(parserClass);
			if (parser == null) {
				continue;
			}
			
			try {
				HTMLDocument document = parser.parse(in);
				// identify used parser and set it as the creator for the document
				document.setUsedParser(parserClass);
				return document;
			 } catch (Exception e) {
				 if (e instanceof HTMLParserException) {
					// log as warning
					logger.warn("Exception while parsing input stream", e);
				 } else {
					// log as is
					logger.error("Parsing of " + in + " went terribly wrong, used parser was " + parserClass.getCanonicalName(), e);
				 }
				 try {
					 // try to re-read the input stream (if successful, the next parser's parse call will not fail just because
					 // we changed the position in the input stream
					 in.reset();
				 } catch (IOException e1) {
					 logger.warn("Could not reset input stream, subsequent parser calls would very likely fail, so we return null.");
					 return null;
				 }
			 }
		}
		logger.warn("Unable to parse the site from input stream " + in + ", no matter what");
		return null;
	}

	/**
	 * 
	 * This method extracts the registrable domain name from a given URL. The following steps are performed:
	 * <ol>
	 * <li> Remove protocol prefix (e.g. http:// or https:// </li>
	 * <li> Remove path from URL (everything after the first "/" </li>
	 * <li> Trim port (e.g. :80 or :8080) </li>
	 * <li> Remove subdomains, keeping the domain below the top-level domain (if any)</li>
	 * </ol>
	 * <br><br>
	 * IP addresses are returned as they are after the first three steps.
	 * <br><br>
	 * To identify top-level domains, the method {@link #ensureTLDListIsInitialized()} is called which ensures that 
	 * the resource <b>/tld.txt</b> is read. Lines starting with "!" are exceptions, lines containing "*" are
	 * wildcards and all other lines are treated as single top-level domains.
	 *
	 */

	public static String extractDomainName(String url) {
		StringBuffer result = new StringBuffer(url);

		int prefixIndex = result.indexOf("://"); // Remove http(s)://
		if (prefixIndex != -1) {
			result.delete(0, prefixIndex + 3);
		}

		int firstSlash = result.indexOf("/"); // Remove rest of address
		if (firstSlash != -1) {
			result.delete(firstSlash, result.length());
		}

		// Runs after the path is removed, so only a colon in the host part can be taken as the
		// port.
		int portIndex = result.lastIndexOf(":"); // Remove port
		if (portIndex != -1) {
			result.delete(portIndex, result.length());
		}
		
		// check for IP address
		Matcher matcher = ipPattern.matcher(result);
		// Four groups of one to three digits match, without checking each group's range.
		if (matcher.matches()) {
			// hostname is just an IP address (don't do anything else if that's the case)
			return result.toString();
		}
		
		ensureTLDListIsInitialized();

		int tldDomainIndex = result.lastIndexOf(".");
		if (tldDomainIndex != -1) {
			int tld2DomainIndex = result.lastIndexOf(".", tldDomainIndex - 1);
			if (tld2DomainIndex != -1) {
				// Same lock as the loader, so the lists are only read once loading has finished.
				synchronized (treatAsSingleTLD) {

					String potentialSLD = result.substring(tld2DomainIndex +1);
					
					boolean isValidDomain = false;
					// An exception entry keeps potentialSLD itself as the domain, with no extra
					// label.
					if (exceptionTLDList.contains(potentialSLD)) {
						isValidDomain = true;
					}
					if (!isValidDomain) {
						if (treatAsSingleTLD.contains(potentialSLD)) {
							tld2DomainIndex = result.lastIndexOf(".", tld2DomainIndex - 1);
							isValidDomain = true;
						}
					}
					if (!isValidDomain) {
						for (String wildcardDomain : wildcardTLDList) {
							if (potentialSLD.matches(wildcardDomain)) {
								tld2DomainIndex = result.lastIndexOf(".", tld2DomainIndex - 1);
								isValidDomain = true;
								break;
							}
						}
					}
				}
				// If no further dot exists to the left, lastIndexOf gave -1 and nothing is
				// deleted, e.g. "example.co.uk" stays whole.
				result.delete(0, tld2DomainIndex + 1);
			}
		}

		return result.toString();
	}
	
	/**
	 * Loads the lists at most once. The flag is set even when reading failed, so loading is never
	 * retried and the lists may stay empty.
	 */
	private static void ensureTLDListIsInitialized() {
		synchronized (treatAsSingleTLD) {
			if (tldListInitialized) {
				return;
			}
			 BufferedReader reader = null;
			 try {
				 InputStream tldStream = ParserUtil.class.getResourceAsStream("/tld.txt");
				 if (tldStream == null) {
					 throw new FileNotFoundException("/tld.txt");
				 }
				 reader = new BufferedReader(new InputStreamReader(tldStream, Charset.forName("UTF-8")));
				 String line;
				 while ((line = reader.readLine()) != null) {
					 if (line.startsWith("//") || line.trim().isEmpty()) {
						 continue;
					 } else if (line.startsWith("!")) {
						 exceptionTLDList.add(line.substring(1));
					 } else if (line.contains("*")) {
						 // Dots are escaped before "*" is expanded, so the "." of ".*" stays a
						 // wildcard: "*.ck" becomes the regex ".*\.ck".
						 wildcardTLDList.add(line.replace(".", "\\.").replace("*", ".*"));
					 } else {
						 treatAsSingleTLD.add(line);
					 }
				 }
			} catch (FileNotFoundException e) {
				logger.warn("Unable to open TLD file. Will not be able to identify TLDs properly.", e);
			} catch (IOException e) {
				logger.warn("Unable to read from TLD file. Will not be able to identify TLDs properly.", e);
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						logger.warn("Unable to close TLD file", e);
					}
				}
			}
			tldListInitialized = true;
		}
	}

	public static boolean isExternalLink(String href, String host) throws MalformedURLException {
		if (href.startsWith("/")) { // only relative links
			return false;
		}
		boolean maybeExternal;
		if (href.startsWith("http://") || href.startsWith("https://")) { // starts
																			// with
																			// http(s)
			maybeExternal = true;
		} else {
			return false;
		}

		if (maybeExternal) { // check if host is same or not
			URL url = new URL(href);
			String linkHost = ParserUtil.extractDomainName(url.getHost());
			if (linkHost.equals(host)) {
				return false;
			} else {
				return true;
			}
		}
		return false;
	}

	/**
	 * Attribute names are matched case-insensitively. The first match is returned, or null if
	 * there is none.
	 */
	public static String getAttribute(Element element, String attribute) {
		NamedNodeMap attributeMap = element.getAttributes();
		
		attribute = attribute.toLowerCase();
		
		for (int i = 0; i < attributeMap.getLength(); i++) {
			String attrName = attributeMap.item(i).getNodeName().toLowerCase();
			if (attribute.equals(attrName)) {
				String attrValue = attributeMap.item(i).getNodeValue();
				return attrValue;
			}
		}
		return null;
	}

	// resolves href relative to url (or to the base href, if one is given)
	public static String getLinkHref(String href, String url) throws MalformedURLException {
		return getLinkHref(href, url, null);
	}
	
	/**
	 * Returns null for mailto, in-page and javascript links. A non-empty baseHref replaces url as
	 * the base.
	 */
	public static String getLinkHref(String href, String url, String baseHref) throws MalformedURLException {
		if (href == null) {
			return null;
		}
		if (href.startsWith("mailto:")) {
			return null;
		}
		// URLs pointing internally on the page are not considered
		if (href.startsWith("#")) {
			return null;
		}
		// javascript embedding - e.g. javascript:void(0);
		if (href.startsWith("javascript:")) {
			return null;
		}
		
		if ((baseHref != null) && (baseHref.length() > 0)) {
			url = baseHref;
		}
		
		// Internal Links can start with / or are just mentioned as pages
		// External Links always start with http(s)
		// Check if external link
		// Check with domain names (otherwise company.com links to
		// company.com.trade

		if (href.contains("#")) {
			// Drops the fragment from the first '#', e.g. "page.html#top" becomes "page.html".
			int anchorPosition = href.indexOf('#');
			href = href.substring(0, anchorPosition);
		}

		String domain = ParserUtil.extractDomainName(url);
		if (href.startsWith("http://") || href.startsWith("https://") || ParserUtil.isExternalLink(href, domain)) { // external
			// link
			return href;
		} else {
			URL _url = new URL(url);
			
			if (href.startsWith("/")) {
				String host = _url.getAuthority();
				href = _url.getProtocol() + "://" + host + href;
				return href;
			}
			
			
			// Rebuilds the base without query or fragment. A bare "/" path is skipped to avoid a
			// double slash.
			url = _url.getProtocol() + "://" + _url.getAuthority();
			if (!"/".equals(_url.getPath())) {
				url += _url.getPath();
			}
			
			// Get URL without last page or request parameters, e.g.
			// https://www.help.gv.at/Portal.Node/hlpd/public/content/132/Seite.1320200.html => https://www.help.gv.at/Portal.Node/hlpd/public/content/132/
			int lastSlash = url.lastIndexOf('/');
			int lastDot = url.lastIndexOf('.');
			if (lastSlash > 7 && lastSlash < lastDot) { // check if string does not have / at the end but index of last / is bigger than http://
				url = url.substring(0, lastSlash + 1);
			}
			
			// URL has '/' at the end, e.g. https://www.help.gv.at/Portal.Node/hlpd/public/content/132/
			if (url.charAt(url.length() - 1) == '/') {
				url = url.substring(0, url.length() - 1);
			}

			while (href.startsWith("../")) {
				href = href.substring(3);
				lastSlash = url.lastIndexOf('/');
				if (lastSlash > 7) { // does not subtract if lastSlash < 7 (https://)
					url = url.substring(0, lastSlash);
				}
			}

			if (href.startsWith("./")) {
				href = href.substring(2);
			}

			return url + "/" + href;
		}
	}
}
