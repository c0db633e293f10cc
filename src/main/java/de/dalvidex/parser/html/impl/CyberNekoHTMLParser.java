package de.dalvidex.parser.html.impl;

import de.dalvidex.parser.html.AbstractHTMLParser;
import de.dalvidex.parser.html.HTMLDocument;
import de.dalvidex.parser.html.HTMLParserException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;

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
             // The stream is read with inputEncoding when Java knows that charset; an illegal
             // or unsupported name is left to CyberNeko's own detection. The value is
             // recorded on the result either way.
             final InputSource source = new InputSource(in);
             try {
                 if (inputEncoding != null && Charset.isSupported(inputEncoding)) {
                     source.setEncoding(inputEncoding);
                 }
             } catch (IllegalCharsetNameException e) {
                 // read as if no encoding were given
             }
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
