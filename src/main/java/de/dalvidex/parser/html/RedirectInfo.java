package de.dalvidex.parser.html;

/**
 * Meta information about an HTML document that is shown at a different URL then the one provided.
 *
 */
public class RedirectInfo extends HTTPInfo {

	/**
	 * PERMANENT means status 301 only; 302, 303 and 307 map to TEMPORARY_HTTP, and META_REFRESH
	 * comes from a meta url= value.
	 */
	public enum RedirectMethod {
		PERMANENT, META_REFRESH, TEMPORARY_HTTP
	}

	private String redirectUrl;
	private RedirectMethod redirectMethod;

	public String getRedirectUrl() {
		return redirectUrl;
	}

	public void setRedirectUrl(String redirectUrl) {
		this.redirectUrl = redirectUrl;
	}

	public RedirectMethod getRedirectMethod() {
		return redirectMethod;
	}

	public void setRedirectMethod(RedirectMethod redirectMethod) {
		this.redirectMethod = redirectMethod;
	}
}
