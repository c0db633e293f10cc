/*
 * Wraps a parsed page either as a DOM Document or as a raw string, each with a base URI, and runs
 * XPath queries against the DOM. insertNodes walks an indexed XPath one step at a time and creates
 * any missing element under a step that already exists, using insertNode to place it at the wanted
 * position among same-named siblings. The parser class used and the input encoding are recorded by
 * the parsers that build the object.
 */
package de.dalvidex.parser.html;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HTMLDocument {
	private static final Logger logger = LoggerFactory.getLogger(
			HTMLDocument.class.getName());

	/**
	 * Only one of document and strDoc is set, depending on which constructor was used.
	 */
	private final Document document;
	private final String strDoc;
	private final String baseUri;
	/**
	 * Each instance creates its own XPath object, and every query on this document uses it.
	 */
	private final XPath xpath = XPathFactory.newInstance().newXPath();
	private Class<? extends HTMLParser> usedParser;
	private String inputEncoding;

	public HTMLDocument(Document document) {
		this.document = document;
		// Takes the base URI from the DOM itself; the two-argument constructor supplies it
		// explicitly instead.
		baseUri = document.getBaseURI();
		strDoc = null;
	}

	public HTMLDocument(Document document, String baseUri) {
		this.document = document;
		this.baseUri = baseUri;
		strDoc = null;
	}

	/**
	 * The string form has no DOM, so evaluateXPath and insertNodes work only on objects built from
	 * a Document.
	 */
	public HTMLDocument(String strDoc, String baseUri) {
		this.document = null;
		this.baseUri = baseUri;
		this.strDoc = strDoc;
	}

	public NodeList evaluateXPath(String xpathExpression) throws HTMLParserException {
		return evaluateXPath(document, xpathExpression);
	}

	/**
	 * Evaluates to a node set relative to the given node; an expression error is rethrown as
	 * HTMLParserException.
	 */
	public NodeList evaluateXPath(Node node, String xpathExpression) throws HTMLParserException {
		try {
			NodeList nodeList = (NodeList) xpath.evaluate(xpathExpression, node,
					XPathConstants.NODESET);
			return nodeList;
		} catch (XPathExpressionException e) {
			throw new HTMLParserException(
					"Unable to determine XPath elements, possibly malformed XPath expression", e);
		}
	}

	/**
	 * Resolves each prefix of the path in turn and takes the first match, creating an element when
	 * a step is missing but its parent step resolved. Returns the node for the last step, or null
	 * if a query fails or a step stays unresolved.
	 */
	public Node insertNodes(String xPath) {
		Node parentNode = null;

		String[] xPathParts = xPath.split("/");
		StringBuilder sb = new StringBuilder();
		for(String xPathPart : xPathParts) {
			sb.append("/" + xPathPart);
			String currentXPath = sb.toString();

			Node currentNode = null;
			try {
				NodeList nodeList = evaluateXPath(currentXPath);
				if (nodeList.getLength() > 0) {
					currentNode = nodeList.item(0);
				}
			} catch (HTMLParserException e) {
				logger.warn("Unable to extract node: " + currentXPath, e);
				return null;
			}

			// A missing step is created only under a resolved parent; an unresolved first step
			// leaves parentNode null and nothing is created.
			if (parentNode != null && currentNode == null) {
				int bracket = xPathPart.indexOf('[');
				// A step that must be created has to look like name[n]; a step without '[' makes
				// indexOf return -1 and substring throw.
				String elementName = xPathPart.substring(0, bracket);
				int elementPos = Integer.parseInt(
						xPathPart.substring(bracket + 1, xPathPart.length() - 1));

				currentNode = insertNode(parentNode, elementName, elementPos);
			}

			parentNode = currentNode;
		}

		return parentNode;
	}

	/**
	 * Example: with children p, div, p, inserting p at position 1 stops at the first p, whose next
	 * sibling is div, so the new p goes before div. If fewer than elementPos matches exist, the
	 * new element is appended at the end.
	 */
	private Node insertNode(Node parent, String elementName, int elementPos) {
		// expect existing child nodes
		Node child = parent.getFirstChild();
		// if this is a leaf node, simply append a new element
		if (child == null) {
			child = document.createElement(elementName);
			parent.appendChild(child);
			return child;
		}
		int currentIndex = 0;
		Node nextChild;
		for (;;) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element) child;
				if (element.getTagName().equals(elementName)) {
					currentIndex++;
				}
			}
			// advance to next child node
			nextChild = child.getNextSibling();
			// if element fulfills requirements or no siblings left...
			if (currentIndex == elementPos || nextChild == null) {
				break;
			} else {
				child = nextChild;
			}
		}
		// create new element, in search for next sibling, if any
		Element add = document.createElement(elementName);
		// no next sibling? append new element to the end
		if (nextChild == null) {
			parent.appendChild(add);
		} else {
			// next sibling found? insert new element before
			child = nextChild;
			parent.insertBefore(add, child);
		}
		return add;
	}

	public Document getDocument() {
		return document;
	}

	public String getDocumentStr() {
		return strDoc;
	}

	public String getBaseUri() {
		return baseUri;
	}

	public void setUsedParser(Class<? extends HTMLParser> usedParser) {
		this.usedParser = usedParser;
	}

	public Class<? extends HTMLParser> getUsedParser() {
		return usedParser;
	}

	@Override
	public String toString() {
		// Prints the DOM and the canonical name of the parser class, or null when none was
		// recorded.
		return "HTMLDocument[document=" + document + ", parser="
				+ (usedParser == null ? null : usedParser.getCanonicalName()) + "]";
	}

	public void setInputEncoding(String inputEncoding) {
		this.inputEncoding = inputEncoding;
	}

	public String getInputEncoding() {
		return inputEncoding;
	}
}
