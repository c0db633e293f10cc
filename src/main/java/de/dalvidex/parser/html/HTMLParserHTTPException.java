/*
 * Reports an HTTP status that parse does not accept, carrying an HTTPInfo with the requested URL
 * and the status code.
 */
package de.dalvidex.parser.html;

public class HTMLParserHTTPException extends Exception {
	
	private static final long serialVersionUID = 9002380155372104427L;
	/**
	 * Set by every constructor and never changed; parse always fills in both the URL and the
	 * status code.
	 */
	private final HTTPInfo httpInfo;

	/**
	 * This form has no message and no cause.
	 */
	public HTMLParserHTTPException(HTTPInfo info) {
		this.httpInfo = info;
	}
	
	public HTMLParserHTTPException(HTTPInfo info, String message) {
		super(message);
		this.httpInfo = info;
	}
	
	public HTMLParserHTTPException(HTTPInfo info, Throwable e) {
		super(e);
		this.httpInfo = info;
	}

	public HTMLParserHTTPException(HTTPInfo info, String message, Throwable e) {
		super(message, e);
		this.httpInfo = info;
	}
	
	public HTTPInfo getHttpInfo() {
		return httpInfo;
	}
	
}
