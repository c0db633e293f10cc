package de.dalvidex.parser.html.impl.jsoup;

import org.jsoup.helper.W3CDom;

/**
 * Converts a jsoup document to a W3C DOM through jsoup's own W3CDom.
 */
public class DOMBuilder {

  /**
   * Elements are built without the XHTML namespace, so XPath such as "//h3" finds them.
   */
  public static org.w3c.dom.Document jsoup2DOM(org.jsoup.nodes.Document document) {
    return new W3CDom().namespaceAware(false).fromJsoup(document);
  }
}
