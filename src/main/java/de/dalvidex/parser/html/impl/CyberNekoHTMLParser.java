package de.dalvidex.parser.html.impl;

import de.dalvidex.parser.html.AbstractHTMLParser;
import de.dalvidex.parser.html.HTMLDocument;
import de.dalvidex.parser.html.HTMLParserException;

import java.io.IOException;
import java.io.InputStream;

import org.cyberneko.html.parsers.DOMParser;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Builds the DOM with CyberNeko, which tolerates malformed HTML instead of rejecting it.
 */
public class CyberNekoHTMLParser extends AbstractHTMLParser {

    @Override
    protected HTMLDocument innerParse(InputStream in, final String inputEncoding) throws HTMLParserException {
        final DOMParser parser = new DOMParser();
        try {
             // The stream is read with inputEncoding when one is given, and that value is
             // recorded on the result.
             final InputSource source = new InputSource(in);
             source.setEncoding(inputEncoding);
             parser.parse(source);
        } catch (SAXException e) {
            // Parse and read failures are both wrapped, so callers handle one checked type.
            throw new HTMLParserException("Error while parsing the document",e);
        } catch (IOException e) {
            throw new HTMLParserException("Unable to read the page",e);
        }
        final Document document = parser.getDocument();
        final HTMLDocument parsedDocument = new HTMLDocument(document);
        parsedDocument.setInputEncoding(inputEncoding);
        return parsedDocument;
    }

}
