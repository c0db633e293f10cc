/*
 * Fetches an HTML page over HTTP, handles the status code and redirects, filters by content type,
 * and hands the body to a subclass's innerParse. The public parse(String) and parse(URL) methods
 * start an empty redirect history and delegate to the private recursive parse. That method sends
 * the request, then follows HTTP 3xx and meta refresh redirects by calling itself with the same
 * history list, or throws a redirect exception when the ParserContext says not to follow. After
 * parsing, it settles the input encoding from the Content-Type header or meta tags, and re-reads
 * the page when that encoding differs from the one the parsed document reports.
 */
package de.dalvidex.parser.html;

import de.dalvidex.parser.ParserContext;
import de.dalvidex.parser.ParserUtil;
import de.dalvidex.parser.html.impl.HTMLParserContentDisallowedException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class AbstractHTMLParser implements HTMLParser {
	private static final Logger logger = LoggerFactory.getLogger(
			AbstractHTMLParser.class.getName());
	
	/**
	 * Cap on the shared redirect history: the check below fails once the list holds more than 50
	 * URLs, that is, when the 51st hop is added.
	 */
	private static final int MAX_REDIRECTS = 50;
	
	/**
	 * Sent as the User-Agent request header on every connection opened in parse, including each
	 * redirect hop; setUserAgent replaces it.
	 */
	private String userAgent = "Mozilla/5.0 (X11; Linux x86_64; rv:2.0.1) Gecko/20110430 Firefox/4.0.1 Iceweasel/4.0.1";
	/**
	 * Only stored and returned in this class; setJSEnabled and isJSEnabled are its sole readers
	 * and writers here.
	 */
	private boolean jsEnabled = true;
	
	/**
	 * When empty, parse skips the content type check and also never reads a charset from the
	 * Content-Type header. Entries are compared exactly and case-sensitively against the media
	 * type with its parameters removed.
	 */
	private final Collection<String> allowedContentTypes = new LinkedList<String>();
	
	@Override
    public HTMLDocument parse(String url, final ParserContext context) 
    		throws HTMLParserException, HTMLParserRedirectException, HTMLParserHTTPException, 
    			HTMLParserContentDisallowedException, HTMLParserInfiniteRedirectsException {
		try {
            // A new empty history per top-level call, so loop detection only spans the redirects
            // of this one request.
            return parse(new URL(url), new ArrayList<String>(), context);
        } catch (MalformedURLException e) {
            throw new HTMLParserException("Unable to parse " + url, e);
        }
	}
	
	@Override
    public HTMLDocument parse(URL url, final ParserContext context) 
    		throws HTMLParserException, HTMLParserRedirectException, HTMLParserHTTPException, 
    			HTMLParserContentDisallowedException, HTMLParserInfiniteRedirectsException {
        return parse(url, new ArrayList<String>(), context);
    }
	
    /**
     * Recursive worker: redirects is the history shared by every hop of one top-level call, and
     * each hop adds its own URL before checking the next target.
     */
    private HTMLDocument parse(URL url, List<String> redirects, final ParserContext context) 
    		throws HTMLParserException, HTMLParserRedirectException, HTMLParserHTTPException, 
    			HTMLParserContentDisallowedException, HTMLParserInfiniteRedirectsException {
        URLConnection urlConnection = null;
        HttpURLConnection httpConnection = null;
        InputStream in = null;

        try {
            urlConnection = url.openConnection();
            urlConnection.addRequestProperty("User-Agent", userAgent);
            
            HTMLParserRedirectException redirectException = null;
            HTMLParserHTTPException httpException = null;
            HTMLParserInfiniteRedirectsException infiniteRedirectsException = null;
            
            // The connection is used as HTTP from here on; status handling and disconnect in the
            // finally block both go through httpConnection.
            httpConnection = (HttpURLConnection) urlConnection;
            try {
                // don't follow redirects automatically
                httpConnection.setInstanceFollowRedirects(false);
                // Connect and read each time out after 10 seconds; a timeout surfaces as
                // SocketTimeoutException and is turned into HTMLParserException below.
                httpConnection.setConnectTimeout(10000);
                httpConnection.setReadTimeout(10000);

                // This call sends the request and reads the status line; redirects are not
                // followed, so a 3xx status reaches the switch.
                int responseCode = httpConnection.getResponseCode();
                // 200 falls through to parsing. Both the listed error codes and the default branch
                // build the same HTMLParserHTTPException, so any other status, including a 2xx
                // code other than 200, ends in that exception.
                switch(responseCode) {
                    case HttpURLConnection.HTTP_OK:
                        break;
                    case HttpURLConnection.HTTP_MOVED_PERM:
                    case HttpURLConnection.HTTP_MOVED_TEMP:
                    case HttpURLConnection.HTTP_SEE_OTHER:
                    case 307: // Temporary Redirect
                        // 301 is governed by the permanent-redirect flag; 302, 303 and 307 by the
                        // temporary one.
                        if(responseCode == HttpURLConnection.HTTP_MOVED_PERM) {
                            if(!context.isFollowPermanentRedirect()) {
                                RedirectInfo redirectInfo = new RedirectInfo();
                                redirectInfo.setHttpStatusCode(responseCode);
                                redirectInfo.setOriginalUrl(url.toString());
                                redirectInfo.setRedirectMethod(RedirectInfo.RedirectMethod.PERMANENT);
                                // The Location header is passed with the current URL to
                                // ParserUtil.getLinkHref to get the target that RedirectInfo
                                // carries.
                                String newUrl = ParserUtil.getLinkHref(httpConnection.getHeaderField("Location"), url.toExternalForm());
                                redirectInfo.setRedirectUrl(newUrl);
                                
                                redirectException = new HTMLParserRedirectException(
                    			redirectInfo, "URL redirect (permanent via HTTP " + responseCode + ")");
                                // This break only leaves the switch; the exception is thrown after
                                // the inner try, so it is not caught and wrapped by the catch
                                // blocks there.
                                break;
                            }
                        } else {
                            if(!context.isFollowTemporaryRedirect()) {
                                RedirectInfo redirectInfo = new RedirectInfo();
                                redirectInfo.setHttpStatusCode(responseCode);
                                redirectInfo.setOriginalUrl(url.toString());
                                redirectInfo.setRedirectMethod(RedirectInfo.RedirectMethod.TEMPORARY_HTTP);
                                String newUrl = ParserUtil.getLinkHref(httpConnection.getHeaderField("Location"), url.toExternalForm());
                                redirectInfo.setRedirectUrl(newUrl);
                                
                                redirectException = new HTMLParserRedirectException(
                    			redirectInfo, "URL redirect (temporary via HTTP " + responseCode + ")");
                                break;
                            }
                        }
                        
                        // Reached when the context allows following this kind of redirect.
                        String newUrl = ParserUtil.getLinkHref(httpConnection.getHeaderField("Location"), url.toExternalForm());
                        // Example: A redirects to B, so history becomes [A]; B redirects to A, so
                        // history becomes [A, B] and contains A, which raises the
                        // infinite-redirect exception.
                        redirects.add(url.toString());
                        if(redirects.contains(newUrl)) {
                            infiniteRedirectsException = new HTMLParserInfiniteRedirectsException(
                            "Infinite redirects at " + url);
                            break;
                        }
                        if(redirects.size() > MAX_REDIRECTS) {
                            infiniteRedirectsException = new HTMLParserInfiniteRedirectsException(
                            "More than " + MAX_REDIRECTS + " redirects at " + url);
                            break;
                        }
                        // Follows the hop with the same history; its exceptions pass the catches
                        // below unwrapped, and the finally block still closes this connection.
                        return parse(new URL(newUrl), redirects, context);
                    // Client and server error codes that are listed explicitly; they get the same
                    // handling as the default branch.
                    case HttpURLConnection.HTTP_BAD_REQUEST: // 400
                    case HttpURLConnection.HTTP_UNAUTHORIZED: // 401
                    case HttpURLConnection.HTTP_FORBIDDEN:  // 403
                    case HttpURLConnection.HTTP_NOT_FOUND:   // 404
                    case HttpURLConnection.HTTP_BAD_METHOD:
                    case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
                    case HttpURLConnection.HTTP_PROXY_AUTH:
                    case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                    case HttpURLConnection.HTTP_CONFLICT:
                    case HttpURLConnection.HTTP_GONE:
                    case HttpURLConnection.HTTP_LENGTH_REQUIRED:
                    case HttpURLConnection.HTTP_PRECON_FAILED:
                    case HttpURLConnection.HTTP_REQ_TOO_LONG:
                    case HttpURLConnection.HTTP_UNSUPPORTED_TYPE:
                    case 416: // Range Not Satisfiable
                    case 417: // Expectation Failed
                    case 418: // I'm a teapot
                    case 421: // Misdirected Request
                    case 422: // Unprocessable Entity
                    case 423: // Locked
                    case 424: // Failed Dependency
                    case 425:
                    case 426: // Upgrade Required
                    case HttpURLConnection.HTTP_NOT_IMPLEMENTED:
                    case 505: // HTTP Version Not Supported
                    case 506: // Variant Also Negotiates
                    case 507: // Insufficient Storage
                    case 510: // Not Extended
                    	HTTPInfo httpInfo = new HTTPInfo();
            			httpInfo.setOriginalUrl(url.toExternalForm());
            			httpInfo.setHttpStatusCode(responseCode);
            			httpException = new HTMLParserHTTPException(httpInfo, 
            				"Error with HTTP protocol, got status code " + responseCode);
                    	break;
                    default:
                    	httpInfo = new HTTPInfo();
            			httpInfo.setOriginalUrl(url.toExternalForm());
            			httpInfo.setHttpStatusCode(responseCode);
            			httpException = new HTMLParserHTTPException(httpInfo, 
            				"Error with HTTP protocol, got status code " + responseCode);
            			break;
                }
            } catch(SocketTimeoutException e) {
                throw new HTMLParserException("Timeout while reading " + url, e);
            } catch(HTMLParserException | HTMLParserRedirectException | HTMLParserHTTPException
            		| HTMLParserContentDisallowedException | HTMLParserInfiniteRedirectsException e) {
            	// Rethrown unchanged so exceptions coming from the recursive redirect call are not
            	// wrapped by the generic catch that follows.
            	throw e;
            } catch(Exception e) {
                // Covers any other failure inside the request, including IOExceptions from
                // getResponseCode that are not timeouts.
                throw new HTMLParserException("Unexpected exception parsing " + url, e);
            }
            // At most one of these three is set on a given pass; throwing here, outside the inner
            // try, keeps them out of the generic wrapping.
            if(redirectException != null)
            	throw redirectException;
            if(httpException != null)
            	throw httpException;
            if(infiniteRedirectsException != null)
            	throw infiniteRedirectsException;
        
        	// Filled from the Content-Type header when a content type filter is set, otherwise
        	// possibly from meta tags later; it stays null if neither source supplies it.
        	String inputEncoding = null;
        	
        	if(allowedContentTypes.size() > 0) {
        		String contentType = urlConnection.getContentType();
        		if(contentType == null) {
        			logger.warn("Content type is null of " + url);
        		} else {
        			// Example: "text/html; charset=\"UTF-8\"" gives inputEncoding "UTF-8" and
        			// contentType "text/html".
        			if(contentType.contains(";")) {
        				// cut off charset=
        				inputEncoding = contentType.substring(contentType.indexOf(';') + 1);
            			inputEncoding = inputEncoding.replaceAll("(charset|CHARSET|=|\")", "").trim();
            			
            			
        				contentType = contentType.substring(0, contentType.indexOf(';'));
        			}
        			// A null Content-Type only logs a warning and is let through; a present one
        			// must match an allowed entry exactly.
        			if(!allowedContentTypes.contains(contentType)) {
        				throw new HTMLParserContentDisallowedException(contentType, 
        					"Disallowed content type: " + contentType + "; url: " + url);
        			}
        		}
        	}
        	
            // the content looks like HTML, lets use one of the HTML parsers now
            in = urlConnection.getInputStream();
            // The subclass builds the document; a null inputEncoding leaves the encoding choice to
            // innerParse.
            HTMLDocument document = innerParse(in, inputEncoding);
            
            // A null document skips meta handling and is returned as is. Otherwise every meta
            // element is scanned, both for a refresh target and for a charset.
            if(document != null) {
            	// TODO: could be more refined: used http-equiv=refresh and content containing URL=http://... 
            	NodeList metaRedirectNodeList = document.evaluateXPath(
            		"//*[(name()='meta' or name()='META')]");
            	if(metaRedirectNodeList != null && metaRedirectNodeList.getLength() > 0) {
            		for(int i = 0; i < metaRedirectNodeList.getLength(); i++) {
            			Node meta = metaRedirectNodeList.item(i);
            			// Only interested if it's a redirect
            			String refreshRedirect = ParserUtil.getAttribute(
        						(Element) meta, "content");
            			if(refreshRedirect != null) {
            				// The content attribute is split on "url=" in any letter case.
            				// Example: "0; URL='/next'" gives parts[1] "'/next'", which becomes
            				// /next after the quotes are stripped.
            				String[] parts = refreshRedirect.split("[Uu][Rr][Ll]=");
            				if(parts.length > 1) {
        						String redirectUrl = parts[1];
        						// some URLs are encapsulated with single quotes
        						redirectUrl = redirectUrl.replace("'", "");
        						// some URLs are encapsulated with double quotes
        						redirectUrl = redirectUrl.replace("\"", "");
        						
        						 // The target is resolved against the current URL through
        						 // ParserUtil.getLinkHref, the same way as an HTTP Location
        						 // header.
        						 redirectUrl = ParserUtil.getLinkHref(redirectUrl, url.toExternalForm());
        						// Meta refresh is followed or reported according to the
        						// permanent-redirect setting of the context.
        						if (context.isFollowPermanentRedirect()) {
	        						redirects.add(url.toString());
	        			        	
	        			            if(redirects.contains(redirectUrl)) {
	        			            	infiniteRedirectsException = new HTMLParserInfiniteRedirectsException(
	        			                "Infinite redirects at " + url);
	        			                // This break leaves the meta loop; the pending exception
	        			                // is thrown right after the loop.
	        			                break;
	        			            }
	        			            if(redirects.size() > MAX_REDIRECTS) {
	        			            	 infiniteRedirectsException = new HTMLParserInfiniteRedirectsException(
	        			                "More than " + MAX_REDIRECTS + " redirects at " + url);
	        			                break;
	        			            }
	        			            
	        						// Follows the meta target with the same history; the current
	        						// connection and stream are closed by the finally block once
	        						// the recursive call returns.
	        						return parse(new URL(redirectUrl), redirects, context);
        						} else {
        							// The RedirectInfo built here has no HTTP status code, since
        							// the redirect came from page content rather than from the
        							// response status.
        							RedirectInfo redirectInfo = new RedirectInfo();
        							redirectInfo.setOriginalUrl(url.toExternalForm());
        							redirectInfo.setRedirectMethod(RedirectInfo.RedirectMethod.META_REFRESH);
        							redirectInfo.setRedirectUrl(redirectUrl);
        		                
        							throw new HTMLParserRedirectException(
        		                redirectInfo, "HTTP redirect via meta tag to " + redirectUrl);
        						}
        					}
            			}
            				// parse either encoding from meta tags, also from a charset attribute
            				// without content
            				if(inputEncoding == null) {
            					// Only the first meta tag that yields an encoding counts; later
            					// tags are skipped once inputEncoding is set.
            					String httpEquiv = ParserUtil.getAttribute(
                						(Element) meta, "http-equiv");
            					String charset = ParserUtil.getAttribute(
                						(Element) meta, "charset");
            					// Example: http-equiv="Content-Type" with content="text/html;
            					// charset=ISO-8859-1" gives "ISO-8859-1"; without that form, a
            					// charset attribute is used as is.
            					if("content-type".equalsIgnoreCase(httpEquiv) && refreshRedirect != null && refreshRedirect.contains(";")) {
            						// cut off charset=
                    				inputEncoding = refreshRedirect.substring(
                    						refreshRedirect.indexOf(';') + 1);
                        			inputEncoding = inputEncoding.replaceAll("(charset|CHARSET|=|\")", "").trim();
            					} else {
            						if(charset != null) {
            							inputEncoding = charset;
            						}
            					}
            				}
            		}
            		if(infiniteRedirectsException != null)
            			throw infiniteRedirectsException;
            	}
            	// the parser might already have detected a meta tag with the charset... but it does not always
            	// parse all documents correctly...
            	boolean charsetDiffers = false;
            	Charset charset = null;
            	// Names that Charset cannot resolve leave charset null, so the document is kept
            	// without a change to its encoding.
            	if(inputEncoding != null) {
	            	try {
	            		// this may throw exceptions, if charset names are illegal or the charset is not 
	            		// supported
	            		charset = Charset.forName(inputEncoding);
	            	} catch(IllegalCharsetNameException | UnsupportedCharsetException e) {
	            		// not able to give an index out of provided charset. charset is null
	            	}
	            	// The two are compared only when both names resolve; if the document reports
	            	// no encoding or an unknown one, charsetDiffers stays false.
	            	if(charset != null && document.getInputEncoding() != null) {
	            		try {
		            		// this may throw exceptions, if charset names are illegal or the charset is not 
		            		// supported
	            			Charset documentCharset = Charset.forName(document.getInputEncoding());
	            			charsetDiffers = !charset.equals(documentCharset);
	            		} catch(IllegalCharsetNameException | UnsupportedCharsetException e) {
	            			// document charset unknown, charsetDiffers stays false
	            		}
	            	}
            	}
            	
            	// Example: the header says UTF-8 but the parser reports ISO-8859-1, so the page is
            	// fetched again and parsed with "UTF-8".
            	if(charsetDiffers) {
            		// return a new HTMLDocument with the charset applied
            		try(InputStream in2 = url.openStream()) {
                    	// A second, independent request through url.openStream; the result is
                    	// returned as innerParse produced it.
                    	return innerParse(in2, inputEncoding);
                    }
            	} else {
            		// When the encodings agree, or the document reported none, the canonical
            		// charset name is stored on the document.
            		if(charset != null)
	            		document.setInputEncoding(charset.name());
            	}
            }

            return document;
        } catch (IOException e) {
            // Covers connection, header and body stream failures raised outside the inner try.
            throw new HTMLParserException("Unable to establish connection to " + url, e);
        } finally {
        	// The finally block runs on every exit, including returns from recursive redirect
        	// calls, so each hop releases its own stream and connection.
        	if(in != null) {
        		try {
                    in.close();
                } catch (IOException e) {
                    logger.warn("Unable to close input stream after parsing HTML document; " + url, e);
                }
                in = null;
        	}
            if(httpConnection != null) {
                httpConnection.disconnect();
                httpConnection = null;
            }
        }
    }
    
    @Override
    public HTMLDocument parse(InputStream in) throws HTMLParserException {
        // No HTTP, content type, redirect or encoding handling here; the stream is passed straight
        // to innerParse with no encoding.
        return innerParse(in, null);
    }
    
    /**
     * Subclasses turn the stream into an HTMLDocument; inputEncoding is a charset name or null.
     * parse closes the stream it passes in, but the one given to parse(InputStream) belongs to its
     * caller.
     */
    protected abstract HTMLDocument innerParse(InputStream in, String inputEncoding) throws HTMLParserException;
    
    @Override
    public void addAllowedContentType(String contentType) {
    	// Duplicates are stored again and values are not normalized, so the string must match the
    	// Content-Type media type exactly.
    	allowedContentTypes.add(contentType);
    }
    
    @Override
    public void setJSEnabled(boolean jsEnabled) {
    	this.jsEnabled = jsEnabled;
    }
    
    @Override
    public boolean isJSEnabled() {
    	return jsEnabled;
    }

    @Override
    public String getUserAgent() {
    	return userAgent;
    }

    @Override
    public void setUserAgent(String userAgent) {
    	this.userAgent = userAgent;
    }

}
