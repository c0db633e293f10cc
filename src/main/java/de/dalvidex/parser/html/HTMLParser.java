package de.dalvidex.parser.html;

import de.dalvidex.parser.ParserContext;
import de.dalvidex.parser.html.impl.HTMLParserContentDisallowedException;

import java.io.InputStream;
import java.net.URL;

/**
 * The URL forms fetch the page and handle redirects as the context says; the InputStream form only
 * parses.
 */
public interface HTMLParser {

    public HTMLDocument parse(String url, final ParserContext context) 
    		throws HTMLParserException, HTMLParserRedirectException, 
    				HTMLParserHTTPException, HTMLParserContentDisallowedException, HTMLParserInfiniteRedirectsException;
    
    public HTMLDocument parse(URL url, final ParserContext context) 
    		throws HTMLParserException, HTMLParserRedirectException, 
    				HTMLParserHTTPException, HTMLParserContentDisallowedException, HTMLParserInfiniteRedirectsException;
    
    /**
     * The stream is parsed as is, with no content-type check or redirect handling.
     */
    public HTMLDocument parse(InputStream in) throws HTMLParserException;
    
    /**
     * Each call adds one accepted type; while none is added, every type passes.
     */
    public void addAllowedContentType(String contentType);
    
    /**
     * Set the user agent for the HTMLParser. Only possible if supported by the parser backend 
     * implementation.
     */
    public void setUserAgent(String userAgent);
    
    /**
     * Get the user agent of the HTMLParser if any is set
     */
    public String getUserAgent();
    
    /**
     * @param jsEnabled
     * 	Defines if JavaScript should be enabled in the backend parser
     */
    public void setJSEnabled(boolean jsEnabled);
    
    /**
     * @return
     * 	Defines if JavaScript should be enabled in the backend parser
     */
    public boolean isJSEnabled();
}
