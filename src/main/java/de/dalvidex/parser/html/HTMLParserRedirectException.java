package de.dalvidex.parser.html;

/**
 * Contains properties when an HTML document should be parsed from a different URL then the one that has 
 * been supplied to the parser.
 *
 */
public class HTMLParserRedirectException extends Exception {

	private static final long serialVersionUID = -6046484389096393076L;
	/**
	 * Holds the original URL, the target and the method; the status code is set for HTTP redirects
	 * but stays null for meta refresh.
	 */
	private final RedirectInfo redirectInfo;

	public HTMLParserRedirectException(RedirectInfo info) {
		this.redirectInfo = info;
	}
	
	public HTMLParserRedirectException(RedirectInfo info, String message) {
		super(message);
		this.redirectInfo = info;
	}
	
	public HTMLParserRedirectException(RedirectInfo info, Throwable e) {
		super(e);
		this.redirectInfo = info;
	}

	public HTMLParserRedirectException(RedirectInfo info, String message, Throwable e) {
		super(message, e);
		this.redirectInfo = info;
	}
	
	public RedirectInfo getRedirectInfo() {
		return redirectInfo;
	}

}
