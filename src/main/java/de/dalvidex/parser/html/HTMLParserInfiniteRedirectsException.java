/*
 * Checked exception raised when a redirect chain returns to a URL already visited or grows beyond
 * the redirect limit.
 */
package de.dalvidex.parser.html;

public class HTMLParserInfiniteRedirectsException extends Exception {
	
	private static final long serialVersionUID = 6955725480054999737L;
	
	public HTMLParserInfiniteRedirectsException() {
		super();
	}
	
	public HTMLParserInfiniteRedirectsException(String message) {
		super(message);
	}
	
	public HTMLParserInfiniteRedirectsException(Throwable t) {
		super(t);
	}
	
	public HTMLParserInfiniteRedirectsException(String message, Throwable t) {
		super(message, t);
	}
}
