/*
 * Checked exception for general parser failures such as timeouts, connection errors, bad URLs and
 * XPath errors.
 */
package de.dalvidex.parser.html;

public class HTMLParserException extends Exception {

	private static final long serialVersionUID = -7151579468522881833L;

	public HTMLParserException() {
        super();
    }

    public HTMLParserException(String message) {
        super(message);
    }

    public HTMLParserException(Throwable t) {
        super(t);
    }

    public HTMLParserException(String message, Throwable t) {
        super(message, t);
    }
}
