/*
 * Holds a static list of three HTMLParser implementation classes and creates parsers by reflection
 * from a class or a class name. Instantiation needs a public no-argument constructor; any failure
 * is logged and yields null instead of an exception.
 */
package de.dalvidex.parser.html;

import de.dalvidex.parser.html.impl.CyberNekoHTMLParser;
import de.dalvidex.parser.html.impl.htmlunit.HtmlUnitParser;
import de.dalvidex.parser.html.impl.jsoup.JSoupHTMLParser;

import java.util.Collection;
import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HTMLParserFactory {
	private final static Logger logger = LoggerFactory.getLogger(
			HTMLParserFactory.class.getName());

	/**
	 * Shared static list filled in the static block; getAvailableParsers hands out this same list,
	 * not a copy.
	 */
	private static Collection<Class<? extends HTMLParser>> availableParsers =
			new LinkedList<Class<? extends HTMLParser>>();

	static {
		// registered parser implementations
		availableParsers.add(HtmlUnitParser.class);
		availableParsers.add(JSoupHTMLParser.class);
		availableParsers.add(CyberNekoHTMLParser.class);
	}

	/**
	 * Creates a new instance on every call; callers must handle a null return.
	 */
	public static HTMLParser getParser(Class<? extends HTMLParser> parserClass) {
		try {
			HTMLParser parser = parserClass.newInstance();
			return parser;
		} catch (Exception e) {
			logger.error("Unable to instantiate " + parserClass.getCanonicalName(), e);
			return null;
		}
	}

	public static HTMLParser getParser(String parserClassName) {
		try {
			// Loading, instantiation and the cast to HTMLParser all happen in one try, so a class
			// that is not an HTMLParser also ends in a logged error and null.
			HTMLParser parser = (HTMLParser) Class.forName(parserClassName).newInstance();
			return parser;
		} catch (Exception e) {
			logger.error("Unable to instantiate " + parserClassName, e);
			return null;
		}
	}

	/**
	 * Direct construction with no reflection, so no null return path.
	 */
	public static HTMLParser createCyberNekoHTMLParser() {
		return new CyberNekoHTMLParser();
	}

	public static Collection<Class<? extends HTMLParser>> getAvailableParsers() {
		return availableParsers;
	}
}
