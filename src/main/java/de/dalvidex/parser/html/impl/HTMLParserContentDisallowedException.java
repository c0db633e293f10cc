/*
 * Unchecked exception that carries, next to a message, a cause or both, the content type that was
 * refused, so a handler can read it back through getContentType.
 */
package de.dalvidex.parser.html.impl;

public class HTMLParserContentDisallowedException extends RuntimeException {

    private static final long serialVersionUID = -1237216457866344008L;

    /**
     * Set once by each constructor and never checked, so it may be null.
     */
    private final String contentType;

    public HTMLParserContentDisallowedException(final String contentType, final String message) {
        super(message);
        this.contentType = contentType;
    }

    public HTMLParserContentDisallowedException(final String contentType, final Throwable t) {
        super(t);
        this.contentType = contentType;
    }

    public HTMLParserContentDisallowedException(final String contentType, final String message, final Throwable t) {
        super(message, t);
        this.contentType = contentType;
    }

    public String getContentType() {
        return this.contentType;
    }
}
