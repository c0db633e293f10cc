package de.dalvidex.parser.html;

/**
 * Meta information about an HTML document
 *
 */
public class HTTPInfo {
	/**
	 * The URL requested on this hop, not the start of the chain.
	 */
	private String originalUrl;
	// HTTP status code
	private Integer httpStatusCode;
	
	public String getOriginalUrl() {
		return originalUrl;
	}
	
	public void setOriginalUrl(String originalUrl) {
		this.originalUrl = originalUrl;
	}
	
	/**
	 * @return
	 * 	HTTP status code
	 */
	public Integer getHttpStatusCode() {
		return httpStatusCode;
	}
	
	/**
	 * Integer so it can stay null, as for meta-refresh redirects.
	 */
	public void setHttpStatusCode(Integer httpStatusCode) {
		this.httpStatusCode = httpStatusCode;
	}
}
