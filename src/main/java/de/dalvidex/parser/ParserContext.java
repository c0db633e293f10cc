/*
 * Holds mutable parsing options that ParserUtil.parseUrl hands to each parser. The options are
 * whether to follow permanent or temporary redirects, and whether a disallowed content type raises
 * an exception.
 */
package de.dalvidex.parser;

public final class ParserContext {
	
	private boolean followPermanentRedirect;
	private boolean followTemporaryRedirect;
	private boolean throwExceptionOnWrongContentType;
	
	/**
	 * By default, temporary redirects are followed and permanent ones are not, and a wrong content
	 * type is only logged.
	 */
	public ParserContext() {
		followPermanentRedirect = false;
		followTemporaryRedirect = true;
		throwExceptionOnWrongContentType = false;
	}

	public boolean isFollowPermanentRedirect() {
		return followPermanentRedirect;
	}

	public void setFollowPermanentRedirect(boolean followPermanentRedirect) {
		this.followPermanentRedirect = followPermanentRedirect;
	}

	public boolean isFollowTemporaryRedirect() {
		return followTemporaryRedirect;
	}

	public void setFollowTemporaryRedirect(boolean followTemporaryRedirect) {
		this.followTemporaryRedirect = followTemporaryRedirect;
	}

	public boolean isThrowExceptionOnWrongContentType() {
		return throwExceptionOnWrongContentType;
	}

	/**
	 * When true, parseUrl rethrows the content-disallowed exception instead of logging a warning
	 * and skipping the remaining parsers.
	 */
	public void setThrowExceptionOnWrongContentType(boolean throwExceptionOnWrongContentType) {
		this.throwExceptionOnWrongContentType = throwExceptionOnWrongContentType;
	}

}
