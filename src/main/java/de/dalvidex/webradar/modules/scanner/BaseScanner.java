/*
 * Base for web scanners. Subclasses supply fetch, login and selector settings through the abstract
 * getters, and getHtmlDocument uses them to load a page through one of three parsers. The
 * remaining methods pick elements out of a parsed jsoup Document. Selector strings can carry
 * inline tokens of the forms %...%, @...@, !...! and -...-. The get...Config methods read the
 * value out of one such token, and the processWithAddtionalConfig methods apply a %...% value
 * (first, last, an index or detail) to a selection. filterSimilyandEmoji is a standalone text
 * cleaner.
 */
package de.dalvidex.webradar.modules.scanner;

import de.dalvidex.parser.html.HTMLDocument;
import de.dalvidex.parser.html.impl.htmlunit.HtmlUnitParser;
import de.dalvidex.parser.html.impl.jsoup.JSoupHTMLParser;
import de.dalvidex.parser.html.impl.selenium.SeleniumParser;

import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public abstract class BaseScanner {

    /**
     * Matches any character that is not a letter, number, punctuation, separator, '<' or '>'.
     */
    private static final String SMILEY_EMOJI_HEX = "[^\\p{L}\\p{N}\\p{P}\\p{Z}\\<\\>]";

    /**
     * Delimiters of the inline tokens. The get...Config regexes below write the same characters
     * literally instead of using these constants, so changing a value here does not change how
     * selectors are parsed.
     */
    protected static final String ADDTIONAL_CONFIG_DELIMITER = "%";
    protected static final String SPLIT_DELIMITER = "@";
    protected static final String ATTRIBUTE_SELECTOR = "!";
    protected static final String LOCALE_SELECTOR = "-";
    /**
     * A regex for one whitespace character, not a literal string.
     */
    protected static final String BLOCK = "\\s";
    /**
     * Full token form of the 'detail' value that both processWithAddtionalConfig methods
     * recognise.
     */
    protected static final String DETAIL_SELECTOR = "%detail%";


    //	****************Document/Container configuration ************************

    public abstract String getScannerName();

    /**
     * getHtmlDocument does not read this flag or isRssFeed.
     */
    public abstract boolean isJsonScanner();

    public abstract boolean isRssFeed();

    /**
     * Passed to the HtmlUnit and jsoup parsers only; the Selenium path does not read this flag or
     * isIgnoreContentType.
     */
    public abstract boolean isFollowRedirect();

    public abstract boolean isIgnoreContentType();

    /**
     * Passed to every parser, including both Selenium variants.
     */
    public abstract boolean isAuthenticatedWithProxy();

    /**
     * Read only on the Selenium path, as is getDriverLocation.
     */
    public abstract String getCookiesElementSelector();

    public abstract String getDriverLocation();

    public abstract String getLoginLinkSelector();

    /**
     * A non-null value switches the Selenium path to the login variant; the other login getters
     * are then passed through without null checks.
     */
    public abstract String getEmailOrUsernameSelector();

    public abstract String getPasswordSelector();

    public abstract String getLoginSubmitSelector();

    public abstract String getEmailOrUsernameValue();

    public abstract String getPasswordValue();


    //    ************Information retrieving configuration ****************************
    public abstract String getFurtherLinkSelector();

    public abstract String getTabSelector();

    public abstract String getBlockSelector();


    /**
     * Method, body and headers are applied only for HtmlUnit and jsoup, and each setter is skipped
     * when its getter returns null.
     */
    public abstract String getRequestMethod();

    public abstract String getRequestBody();

    public abstract Map<String, String> getRequestHeaders();

    /**
     * Same as the full form with debug off and a null scannerId.
     */
    public HTMLDocument getHtmlDocument(String url, String waitingElementSelector) {
        return getHtmlDocument(url, waitingElementSelector, false, null);
    }


    /**
     * Picks the backend by comparing getScannerName case-insensitively: 'htmlunit', 'selenium',
     * and anything else, including null, falls through to jsoup. waitingElementSelector, isDebug
     * and scannerId reach only Selenium. Each request getter is called once for the null check and
     * again for the value, so it should return the same value both times.
     */
    public HTMLDocument getHtmlDocument(String url, String waitingElementSelector, boolean isDebug, String scannerId) {
        HTMLDocument htmlDocument = null;

        if ("htmlunit".equalsIgnoreCase(getScannerName())) {
            HtmlUnitParser htmlUnitParser = new HtmlUnitParser();

            if (getRequestHeaders() != null) {
                htmlUnitParser.setHeaders(getRequestHeaders());
            }


            if (getRequestBody() != null) {
                htmlUnitParser.setBody(getRequestBody());
            }

            if (getRequestMethod() != null) {
                htmlUnitParser.setMethod(getRequestMethod());
            }

            htmlDocument = htmlUnitParser.parseHtmlUnit(url, isFollowRedirect(), isIgnoreContentType(),
                    isAuthenticatedWithProxy());
        } else if ("selenium".equalsIgnoreCase(getScannerName())) {
            SeleniumParser seleniumParser = new SeleniumParser(isDebug, scannerId);
            if (getEmailOrUsernameSelector() != null) {
                htmlDocument = seleniumParser.parseSeleniumWithLogin(url, waitingElementSelector,
                        getCookiesElementSelector(), getDriverLocation(), getLoginLinkSelector(),
                        getEmailOrUsernameSelector(), getPasswordSelector(), getLoginSubmitSelector(),
                        getEmailOrUsernameValue(), getPasswordValue(), isAuthenticatedWithProxy());
            } else {
                htmlDocument = seleniumParser.parseSelenium(url, waitingElementSelector, getCookiesElementSelector(),
                        getDriverLocation(), isAuthenticatedWithProxy());
            }
        } else {
            JSoupHTMLParser jsoupParser = new JSoupHTMLParser();

            if (getRequestHeaders() != null) {
                jsoupParser.setHeaders(getRequestHeaders());
            }

            if (getRequestBody() != null) {
                jsoupParser.setBody(getRequestBody());
            }

            if (getRequestMethod() != null) {
                jsoupParser.setMethod(getRequestMethod());
            }

            htmlDocument = jsoupParser.parseJsoup(url, isFollowRedirect(), isIgnoreContentType(), isAuthenticatedWithProxy());
        }

        return htmlDocument;
    }

    public Elements getElementsByCssQuery(Document webDocument, String query) {
        return webDocument.select(query);
    }

    /**
     * Merges comma-separated selectors into rows. The set at the front of the list drives the
     * rows, and element i of every other set is appended as HTML to element i of the driver. A set
     * moves to the front only when it is larger than the current front, so the driver is the
     * largest set, with ties going to the earliest. For 'h3, p' with 3 h3 and 5 p matches, p
     * drives: p0 to p2 each get the matching h3 appended, and p3 and p4 come back unchanged.
     */
    public Elements getElementsByGrouping(Document websiteDocument, String queries) {
        Elements elms = new Elements();

        // Every comma splits, including a comma inside a single selector.
        String[] queryList = queries.split(",");


        ArrayList<Elements> elementsList = new ArrayList<Elements>();

        elementsList.add(getElementsByCssQuery(websiteDocument, queryList[0].trim()));

        for (int i = 1; i < queryList.length; i++) {
            int topSizeElement = elementsList.get(0).size();

            Elements tempElms = getElementsByCssQuery(websiteDocument, queryList[i].trim());
            if (tempElms.size() > topSizeElement) {
                elementsList.add(0, tempElms);
            } else {
                elementsList.add(tempElms);
            }

        }

        for (int i = 0; i < elementsList.get(0).size(); i++) {
            Element e = elementsList.get(0).get(i);
            // queryList.length equals elementsList.size(). Past the end of a shorter set, the size
            // check skips it.
            for (int j = 1; j < queryList.length; j++) {
                if (i < elementsList.get(j).size()) {
                    Element appendElement = elementsList.get(j).get(i);
                    // append parses the HTML and adds copies as children, so driver elements
                    // change inside websiteDocument itself, and the appended originals stay in
                    // place.
                    e.append(appendElement.outerHtml());
                }
            }

            elms.add(e);
        }

        return elms;

    }

    /**
     * Null when nothing matches; the same holds for getLastElement.
     */
    public Element getFirstElement(Document webDocument, String query) {
        return webDocument.select(query).first();
    }

    public Element getLastElement(Document webdocument, String query) {
        return webdocument.select(query).last();
    }

    /**
     * Throws IndexOutOfBoundsException when index is outside the matches.
     */
    public Element getElementAtIndex(Document webdocument, String query, int index) {
        return webdocument.select(query).get(index);
    }

    /**
     * Returns the value of the first %...% token that follows whitespace, or an empty string when
     * there is none. The value must be all letters or all digits: ' %last%' gives 'last', ' %3%'
     * gives '3', ' %%' gives '', and ' %a1%' is not found. A token at the very start has no
     * preceding whitespace and is not found. The selector string itself is not changed.
     */
    public String getAdditionalSelectorConfig(String orginalSelector) {
        String indexRegex = "\\s%([a-zA-Z]*|[0-9]*)%\\s|\\s%([a-zA-Z]*|[0-9]*)%";
        Pattern pattern = Pattern.compile(indexRegex, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
        Matcher matcher = pattern.matcher(orginalSelector);

        if (matcher.find()) {
            String machtedText = matcher.group(0).trim();
            // After trimming, the first and last characters are the delimiters, and they are cut
            // off here.
            return machtedText.substring(1, machtedText.length() - 1);
        }

        return "";
    }

    public String getSplitterConfig(String orginalSelector) {
        String indexRegex = "\\s@(\\w|\\W)+@\\s|\\s@(\\w|\\W)+@";
        Pattern pattern = Pattern.compile(indexRegex, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
        Matcher matcher = pattern.matcher(orginalSelector);

        if (matcher.find()) {
            String machtedText = matcher.group(0).trim();
            return machtedText.substring(1, machtedText.length() - 1);
        }

        return "";
    }

    /**
     * Same rule as getSplitterConfig, with ! delimiters.
     */
    public String getAttributeSelectorConfig(String orginalSelector) {
        String indexRegex = "\\s!(\\w|\\W)+!\\s|\\s!(\\w|\\W)+!";
        Pattern pattern = Pattern.compile(indexRegex, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
        Matcher matcher = pattern.matcher(orginalSelector);

        if (matcher.find()) {
            String machtedText = matcher.group(0).trim();
            return machtedText.substring(1, machtedText.length() - 1);
        }

        return "";
    }

    /**
     * Same rule with - delimiters. A hyphen opens a token only after whitespace, so 'div.news-item
     * -de-' gives 'de'.
     */
    public String getLocaleConfig(String orginalSelector) {
        String indexRegex = "\\s-(\\w|\\W)+-\\s|\\s-(\\w|\\W)+-";
        Pattern pattern = Pattern.compile(indexRegex, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
        Matcher matcher = pattern.matcher(orginalSelector);

        if (matcher.find()) {
            String machtedText = matcher.group(0).trim();
            return machtedText.substring(1, machtedText.length() - 1);
        }

        return "";
    }

    /**
     * Applies a %...% value to the matches of selectorConfig inside elmt. Returns null when
     * selectorConfig is empty, nothing matches, an index is out of range or the value is
     * unrecognised. An empty value and 'detail' behave alike: the HTML of all matches is joined
     * and re-parsed into a new body element holding copies, detached from elmt's document.
     * 'first', 'last' and a digit string return the matched element itself.
     */
    public Element processWithAddtionalConfigOnElmenent(Element elmt, String selectorConfig,
                                                        String optionalSelectorConfig) {
        Element element = null;

        if (!selectorConfig.isEmpty()) {
            if (optionalSelectorConfig.isEmpty()) {
                String html = elmt.select(selectorConfig).outerHtml();
                if (!html.isEmpty()) {
                    Document doc = Jsoup.parseBodyFragment(html);
                    element = doc.body();
                }
            } else if ("last".equalsIgnoreCase(optionalSelectorConfig)) {
                element = elmt.select(selectorConfig).last();
            } else if ("first".equalsIgnoreCase(optionalSelectorConfig)) {
                element = elmt.select(selectorConfig).first();
            } else if (optionalSelectorConfig.matches("\\d+")) {
                // A digit string too large for an int makes valueOf throw NumberFormatException. A
                // leading '-' never reaches here, because it fails \d+.
                Integer tempValue = Integer.valueOf(optionalSelectorConfig);

                Elements tempElmts = elmt.select(selectorConfig);

                // Counted from 0: ' %2%' with three matches returns the third, and with two
                // matches returns null.
                if (tempValue >= 0 && tempValue < tempElmts.size()) {
                    element = tempElmts.get(tempValue);
                }
            } else if ("detail".equalsIgnoreCase(optionalSelectorConfig)) {
                String html = elmt.select(selectorConfig).outerHtml();
                if (!html.isEmpty()) {
                    Document doc = Jsoup.parseBodyFragment(html);
                    element = doc.body();
                }
            }
        }

        if (element != null) {
            // Lets relative links in the re-parsed copies resolve against elmt's page. For first,
            // last and index, this also sets the base URI on an element of the original document.
            element.setBaseUri(elmt.baseUri());
        }

        return element;
    }

    /**
     * Empty and 'detail' return all matches of selectorConfig as they are. 'first', 'last' or an
     * index return the chosen match plus every element under it, because getAllElements includes
     * the element itself. Returns null in the same cases as the single-element form, and no base
     * URI is set.
     */
    public Elements processWithAddtionalConfigOnElmenents(Element elmt, String selectorConfig,
                                                          String optionalSelectorConfig) {
        Elements elements = null;

        if (!selectorConfig.isEmpty()) {
            if (optionalSelectorConfig.isEmpty()) {
                elements = elmt.select(selectorConfig);
            } else if ("last".equalsIgnoreCase(optionalSelectorConfig)) {
                Element last = elmt.select(selectorConfig).last();
                if (last != null) {
                    elements = last.getAllElements();
                }
            } else if ("first".equalsIgnoreCase(optionalSelectorConfig)) {
                Element first = elmt.select(selectorConfig).first();
                if (first != null) {
                    elements = first.getAllElements();
                }
            } else if (optionalSelectorConfig.matches("\\d+")) {
                Integer tempValue = Integer.valueOf(optionalSelectorConfig);

                Elements tempElmts = elmt.select(selectorConfig);

                if (tempValue >= 0 && tempValue < tempElmts.size()) {
                    elements = tempElmts.get(tempValue).getAllElements();
                }
            } else if ("detail".equalsIgnoreCase(optionalSelectorConfig)) {
                elements = elmt.select(selectorConfig);
            }
        }

        return elements;
    }

    /**
     * Replaces each code point outside letters, numbers, punctuation, separators, '<' and '>' with
     * one space, so a surrogate-pair emoji shrinks to one character. Symbols such as '$', '+' and
     * '=' and control characters such as newline and tab are replaced too, so 'a+b\n' becomes 'a b
     * '. The pattern is compiled again on each call.
     */
    public static String filterSimilyandEmoji(String content) {
        Pattern unicodeOutliers = Pattern.compile(SMILEY_EMOJI_HEX, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.CANON_EQ);
        Matcher unicodeOutlierMatcher = unicodeOutliers.matcher(content);
        content = unicodeOutlierMatcher.replaceAll(" ");
        return content;
    }
}
