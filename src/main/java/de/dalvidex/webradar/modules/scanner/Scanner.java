/*
 * Walks a website in up to three levels, fetching each page through getHtmlDocument and parsing it
 * with Jsoup: an optional further-link page, then optional tab pages, then the block elements that
 * each describe one result. For every visible block, the subclass hook
 * fetchInformationFromHeadline reads the data, findLink collects candidate URLs into the shared
 * urlRank, and doNext either loads the best-ranked detail page or builds a fallback string for
 * nextProcess. After each block resetTextAndInfo clears only the rank, so tempHeadline and
 * tempDetail keep their values until getName or getDescription overwrite them. Success flags for
 * each start URL end up in spsInfos. The value getters read a config string that preprocessConfig
 * splits into selector, splitter, attribute and locale parts.
 */
package de.dalvidex.webradar.modules.scanner;

import de.dalvidex.parser.html.HTMLDocument;
import de.dalvidex.webradar.modules.keywords.base.UrlRank;
import de.dalvidex.webradar.modules.keywords.base.UrlScore;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;
import org.jsoup.select.NodeVisitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Scanner extends BaseScanner {
	private static final Logger logger = LoggerFactory.getLogger(Scanner.class);

	/**
	 * Incremented once at the end of every traverseBlockNodes call, whether or not that page
	 * yielded blocks.
	 */
	private int counter;

	/*
	 * filter for the question new information
	 */
	private boolean newInfo;

	/*
	 * possible locations of additional information
	 */
	private UrlRank urlRank;

	/*
	 * Map to catch the results
	 */
	protected Map<String, ScannerProcessStatus> spsInfos;

	/*
	 * generell infos for the next and last process
	 */
	private String tempHeadline = "";
	private String tempDetail = "";

	/**
	 * save the entire informations for next and last process
	 */
	private  String tempResult = "";

	public int getCounter() {
		return counter;
	}

	public void setCounter(int counter) {
		this.counter = counter;
	}

	public boolean isNewInfo() {
		return newInfo;
	}

	public void setNewInfo(boolean newInfo) {
		this.newInfo = newInfo;
	}

	public UrlRank getUrlRank() {
		return urlRank;
	}

	public void setUrlRank(UrlRank urlRank) {
		this.urlRank = urlRank;
	}

	public Map<String, ScannerProcessStatus> getSpsInfos() {
		return spsInfos;
	}

	/**
	 * select the pagination elements of a website
	 * 
	 * @param websiteUrl
	 * @param paginationSelector
	 * @return
	 */
	public Elements traversepagination(String websiteUrl, String paginationSelector) {
		Elements elements = new Elements();

		// Returns an empty Elements, not null, when the page could not be fetched.
		HTMLDocument htmlDocument = getHtmlDocument(websiteUrl, paginationSelector);
		if (htmlDocument != null) {
			Document websiteDocument = Jsoup.parse(htmlDocument.getDocumentStr());
			websiteDocument.setBaseUri(htmlDocument.getBaseUri());

			elements = getElementsByCssQuery(websiteDocument, paginationSelector);
		}
		return elements;
	}

	/**
	 * traverse elements of a website, following tab, block.
	 * 
	 * @param websiteUrl
	 */
	public void traverseNodes(String websiteUrl) {
		traverseNodes(websiteUrl, getFurtherLinkSelector(), getTabSelector(), getBlockSelector());
	}

	/**
	 * traverse elements of a website, following tab, block.
	 * 
	 * @param websiteUrl
	 * @param furtherLinkSelector
	 * @param tabSelector
	 * @param blockSeclector
	 */
	public void traverseNodes(String websiteUrl, String furtherLinkSelector, String tabSelector,
			String blockSeclector) {

		traverseNodes(websiteUrl, furtherLinkSelector, tabSelector, blockSeclector, false, null);

	}

	/**
	 * 
	 * traverse elements of a website, following tab, block.
	 * 
	 * @param websiteUrl
	 * @param furtherLinkSelector
	 * @param tabSelector
	 * @param blockSeclector
	 */
	public void traverseNodes(String websiteUrl, String furtherLinkSelector, String tabSelector, String blockSeclector,
			boolean isDebug, String scannerId) {

		// A fresh status for each call; branches below only ever switch its flags to false, and it
		// is stored under the start URL once all levels are done.
		ScannerProcessStatus scannerStatus = new ScannerProcessStatus();
		scannerStatus.setJobStatus(ScannerProcessStatus.SCANNING);

		// The start URL is kept apart because websiteUrl is replaced by tab and block links
		// further down, while log messages and the spsInfos key must refer to the page the scan
		// began with.
		String tempOrginalUrl = websiteUrl;
		if (furtherLinkSelector != null) {
			HTMLDocument htmlDocument = getHtmlDocument(websiteUrl, furtherLinkSelector, isDebug, scannerId);

			if (htmlDocument != null) {
				Document websiteDocument = Jsoup.parse(htmlDocument.getDocumentStr());
				websiteDocument.setBaseUri(htmlDocument.getBaseUri());

				Elements elements = getElementsByCssQuery(websiteDocument, furtherLinkSelector);

				// Each visible element supplies the first anchor of its subtree as the page to
				// scan for tabs; an element without an anchor passes "" on as the URL.
				for (Element element : elements) {
					if (!hiddenElement(element)) {
						String newWebstiteUrl = getTabLink(element);

						traverseTabNodes(tempOrginalUrl, newWebstiteUrl, tabSelector, blockSeclector, isDebug, scannerId,
								scannerStatus);
					}
				}
			}else {
				
				scannerStatus.setFurtherLinkTraversed(false);
				logger.error("no element found for furtherLink selector -> " + tempOrginalUrl + ", please ckeck it");
			}
		} else {
			traverseTabNodes(tempOrginalUrl, websiteUrl, tabSelector, blockSeclector, isDebug, scannerId,
					scannerStatus);
		}
		
		scannerStatus.setJobStatus(ScannerProcessStatus.FINISHED);
		// spsInfos must be assigned before this runs; scanning the same start URL again replaces
		// the earlier status.
		spsInfos.put(tempOrginalUrl, scannerStatus);
	}

	private void traverseTabNodes(String tempOrginalUrl, String websiteUrl, String tabSelector, String blockSeclector,
			boolean isDebug, String scannerId, ScannerProcessStatus scannerStatus) {

		if (tabSelector != null) {
			HTMLDocument htmlDocument = getHtmlDocument(websiteUrl, tabSelector, isDebug, scannerId);

			if (htmlDocument != null) {
				Document websiteDocument = Jsoup.parse(htmlDocument.getDocumentStr());
				websiteDocument.setBaseUri(htmlDocument.getBaseUri());
				Elements elements = new Elements();
				// special selector construct, to previous select additional elements
				if (tabSelector.contains("%includethis%")) {
					traverseBlockNodes(tempOrginalUrl, websiteUrl, blockSeclector, isDebug, scannerId, scannerStatus);
					elements = getElementsByCssQuery(websiteDocument,
							tabSelector.replace("%includethis%", "").trim());
				} else {
					elements = getElementsByCssQuery(websiteDocument, tabSelector);
				}

				for (Element element : elements) {
					if (!hiddenElement(element)) {
						String newWebstiteUrl = getTabLink(element);

						traverseBlockNodes(tempOrginalUrl, newWebstiteUrl, blockSeclector, isDebug, scannerId,
								scannerStatus);
					}
				}
			}else {

				scannerStatus.setTabTraversed(false);
				logger.error("no element found for tab selector->" + tempOrginalUrl + ", please ckeck it");
			}

		} else {

			traverseBlockNodes(tempOrginalUrl, websiteUrl, blockSeclector, isDebug, scannerId, scannerStatus);
		}
	}

	private void traverseBlockNodes(String tempOrginalUrl, String websiteUrl, String blockSeclector, boolean isDebug,
			String scannerId, ScannerProcessStatus scannerStatus) {

		// The page is fetched even when blockSeclector is null; in that case no block is read, but
		// the counter below still rises.
		HTMLDocument htmlDocument = getHtmlDocument(websiteUrl, blockSeclector, isDebug, scannerId);

		if (htmlDocument != null) {

			Document websiteDocument = Jsoup.parse(htmlDocument.getDocumentStr());
			websiteDocument.setBaseUri(htmlDocument.getBaseUri());

			if (blockSeclector != null) {
				Elements elements = new Elements();
				// special selector construct, to group select all relevant elements
				if (blockSeclector.contains("%group%")) {

					elements = getElementsByGrouping(websiteDocument, blockSeclector.replace("%group%", "").trim());
				} else {
					elements = getElementsByCssQuery(websiteDocument, blockSeclector);
				}
				// An empty match only marks the flags and logs; the loop below then does nothing.
				if (elements.isEmpty()) {

					scannerStatus.setBlockTraversed(false);
					scannerStatus.setHeaderTraversed(false);
					logger.error("no element found for block selector->" + tempOrginalUrl + ", please ckeck it");
				}

				for (Element element : elements) {
					if (!hiddenElement(element)) {

						traverseElement(tempOrginalUrl, element, scannerStatus);
					}
				}
			}
		}else {

			scannerStatus.setBlockTraversed(false);
			scannerStatus.setHeaderTraversed(false);
			logger.error("no element found for block selector->" + tempOrginalUrl + ", please ckeck it");
		}
		setCounter(getCounter() + 1);
	}

	/**
	 * Order matters: the headline hook fills the element data, findLink then scores URLs in
	 * urlRank, doNext consumes the best one, and the reset clears the rank for the next block.
	 */
	private void traverseElement(String tempOrginalUrl, Element element, ScannerProcessStatus scannerStatus) {

		fetchInformationFromHeadline(element);
		findLink(element);
		doNext(tempOrginalUrl, scannerStatus);
		resetTextAndInfo();
	}

	/**
	 * select links from tab
	 * 
	 * @param element
	 * @return
	 */
	protected String getTabLink(Element element) {
		// getElementsByTag includes the element itself, so an anchor passed in directly yields its
		// own href; absUrl gives "" when the href is missing or cannot be resolved.
		Elements tagElements = element.getElementsByTag("a");
		if (!tagElements.isEmpty()) {
			return tagElements.first().absUrl("href");
		}
		return "";
	}

	/**
	 * try to get rid of hidden Elements
	 * @param element
	 * @return
	 */
	protected boolean hiddenElement(Element element) {

		// Only the literal substrings of the inline style attribute are checked, so the spacing
		// must match exactly as written; stylesheet rules are not considered.
		return (element.attr("style").contains("display:none")
				|| element.attr("style").contains("visibility: hidden"));
	}

	private void doNext(String tempOrginalUrl, ScannerProcessStatus scannerStatus) {
		String bestRankedUrl = urlRank.getBestUrl();
		// The detail branch runs when a ranked URL exists or a detail-link selector is configured;
		// otherwise nextProcess gets the start URL, headline and detail joined by single spaces,
		// e.g. "U Talk Room1".
		if((bestRankedUrl != null && !bestRankedUrl.isEmpty())||getdetailLinkSelector()!=null) {
			// The detail page is loaded first so that fetchInformationFromDetail can add its data
			// before nextProcess is called; PDF and ZIP targets are passed on without being
			// parsed.
			if (isFromDetail() && !isPdf(bestRankedUrl) && !isZip(bestRankedUrl)) {
				fromDetil(tempOrginalUrl, scannerStatus);
			} 
			nextProcess(urlRank.getBestUrl(), scannerStatus);

		}else {
			nextProcess(tempOrginalUrl + " " + tempHeadline + " " + tempDetail, scannerStatus);		

		}

	}

	private void fromDetil(String tempOrginalUrl, ScannerProcessStatus scannerStatus) {
		// The best URL is URL-decoded first, so "%2F" becomes "/" and "+" becomes a space; debug
		// is off and no scanner id is passed for detail pages.
		HTMLDocument htmlDocument = getHtmlDocument(getDecodedUrl(urlRank.getBestUrl()), getDetailsSelector(), false, null);

		if (htmlDocument != null) {
			Document websiteDocument = Jsoup.parse(htmlDocument.getDocumentStr());

			// The base URI is set only when one is known, leaving Jsoup's default otherwise, so
			// relative links in the detail page resolve only when a base exists.
			if (htmlDocument.getBaseUri() != null) {
				websiteDocument.setBaseUri(htmlDocument.getBaseUri());
			}

			fetchInformationFromDetail(websiteDocument);
		}else {
			scannerStatus.setDetailTraversed(false);
			logger.error("no element found for detail ->"+tempOrginalUrl+", please ckeck it");
		}
	}

	protected boolean isPdf(String bestUrl) {
		// Case-insensitive; ".pdf" anywhere in the URL counts, and so does a URL ending in "pdf",
		// e.g. a query like "?type=pdf".
		return (bestUrl.toLowerCase().contains(".pdf") || bestUrl.toLowerCase().endsWith("pdf"));
	}

	protected boolean isZip(String bestUrl) {
		// Case-insensitive match of ".zip" anywhere in the URL, including the query string.
		return (bestUrl.toLowerCase().contains(".zip") || bestUrl.toLowerCase().endsWith(".zip"));
	}

	/**
	 * Returns five slots: 0 additional selector, 1 splitter, 2 attribute, 3 base selector, 4
	 * locale; a null config yields five empty strings, which leads find to collect plain text
	 * without splitting.
	 */
	protected String[] preprocessConfig(String config) {
		String[] configs = { "", "", "", "", "" };
		if (config != null) {
			configs[0] = getAdditionalSelectorConfig(config);
			configs[1] = getSplitterConfig(config);
			configs[2] = getAttributeSelectorConfig(config);
			configs[4] = getLocaleConfig(config);
			// The base selector is what remains after each extracted value is removed together
			// with its marker pair and one leading space, so slot 4 is filled before this line; a
			// marker written without that space stays inside the selector.
			configs[3] = config.replace(" %" + configs[0] + "%", "").replace(" @" + configs[1] + "@", "")
					.replace(" !" + configs[2] + "!", "").replace(" -" + configs[4] + "-", "").trim();
		}
		return configs;
	}

	private void resetTextAndInfo() {
		urlRank.reset();

	}

	/**
	 *  normal link is in href or an other attribute, that contains link
	 * @param element
	 */
	private void findLink(Element element) {

		// Three sources of URLs, checked in this order: the configured detail-link selector, RSS
		// guid elements, and finally anchors, onclick scripts or data-href on the block itself.
		if (getdetailLinkSelector() != null) {
			Elements linkElements = element.select(getdetailLinkSelector());

			if (!linkElements.isEmpty()) {
				String tempUrl = linkElements.first().absUrl("href");
				// Only the first match is used; hrefs containing "@" (mail addresses) or "tel:"
				// are skipped, and nothing is scored unless isFromDetail is true.
				if (tempUrl != "" && !tempUrl.contains("@") && !tempUrl.contains("tel:") && isFromDetail()) {
					urlRank.addScore(new UrlScore(tempUrl.trim()));
				}
			}

		} else {
			if (isRssFeed()) {
				Elements rssFeedElements = element.getElementsByTag("guid");
				if (rssFeedElements.size() > 0) {
					// For RSS items the text of the first guid element is taken as the URL,
					// without resolving it against a base.
					urlRank.addScore(new UrlScore(rssFeedElements.first().text()));

				}
			} else {
				Elements tagElements = element.getElementsByTag("a");

				if (tagElements.isEmpty()) {
					// no link tag: check the onclick script for a link
					String[] temps = element.attr("onclick").split("',");

					// Example: onclick "open('../../ev/7', 'x')" splits on "'," to
					// "open('../../ev/7", then on "'../../" to "ev/7", which is appended directly
					// to the base URI without path resolution.
					if (temps.length > 0 && !temps[0].isEmpty()) {
						String[] innertemps = temps[0].split("'../../");
						if (innertemps.length > 1) {
							urlRank.addScore(new UrlScore(element.baseUri() + innertemps[1].trim()));
						}
					} else {
						// data-href is read only when the onclick attribute is empty; an onclick
						// without "'../../" adds nothing.
						if (!element.attr("data-href").isEmpty()) {
							urlRank.addScore(new UrlScore(element.absUrl("data-href")));
						}
					}
				} else {
					// Every visible anchor is scored, not just the first, and the visitor also
					// reaches anchors nested inside it; choosing the best of them is left to
					// urlRank.
					for (Element e : tagElements) {

						if (!hiddenElement(e)) {
							e.traverse(new NodeVisitor() {

								/**
								 * on opening tag contact
								 */
								@Override
								public void head(Node node, int depth) {

									if (node.nodeName().equals("a")) {

										String tempUrl = node.absUrl("href");
										if (tempUrl != "" && !tempUrl.contains("@") && isFromDetail()) {
											urlRank.addScore(new UrlScore(tempUrl.trim()));
										}
									}
								}

								/**
								 * after closing tag contact
								 */
								@Override
								public void tail(Node node, int depth) {
								}
							});
						}
					}
				}

			}
		}

	}

	/**
	 * get selector string for links on detail <a>
	 * 
	 * @return
	 */
	public abstract String getdetailLinkSelector();
	/**
	 * get selector string for detail block <div>
	 * 
	 * @return
	 */
	public abstract String getDetailsSelector();
	
	/**
	 * contact and hold data from headline element
	 * 
	 * @param headerElements
	 */
	public abstract void fetchInformationFromHeadline(Element headerElements);
	
	/**
	 * Receives the parsed detail page when doNext follows the best-ranked URL.
	 */
	public abstract void fetchInformationFromDetail(Document document);
	
	/**
	 * get information about existing a/ link for deeper search
	 * 
	 * @return
	 */
	public abstract boolean isFromDetail();
	
	/**
	 * processes the result found for a block element
	 * 
	 * @param result
	 * @param spstatus
	 */
	public abstract void nextProcess(String result, ScannerProcessStatus spstatus);
	
	/**
	 * searching for information in given element, if not found in element (childelement for example ) then an empty value is returned
	 * @param element
	 * @param valueConfig
	 * @return
	 */
	public String getValue(Element element, String valueConfig) {
		// Narrows the element with the base and additional selectors, then reads text or an
		// attribute from the result; a null element gives "".
		String[] configs = preprocessConfig(valueConfig);
		Element tempElement = processWithAddtionalConfigOnElmenent(element, configs[3], configs[0]);

		return find(tempElement, configs[1], configs[2]);
	}
	
	/**
	 * searching for informations in given element, one value per found element
	 * @param element
	 * @param valuesConfig
	 * @return
	 */
	public List<String> getValues(Element element, String valuesConfig) {
		// One value per matched element, in match order; a null result from the narrowing step
		// gives an empty list.
		List<String> values = new ArrayList<>();
		String[] configs = preprocessConfig(valuesConfig);
		Elements elements = processWithAddtionalConfigOnElmenents(element, configs[3], configs[0]);
		if (elements != null) {
			for (Element e : elements) {
				values.add(find(e, configs[1], configs[2]));
			}
		}

		return values;
	}

	/**
	 * takes information about name of an event
	 * 
	 * @param element
	 * @param nameconfig
	 */
	public String getName(Element element, String nameconfig) {

		// Also stored in tempHeadline, which doNext uses in its fallback string when no URL is
		// found.
		String[] configs = preprocessConfig(nameconfig);
		Element tempElement = processWithAddtionalConfigOnElmenent(element, configs[3], configs[0]);
		tempHeadline = find(tempElement, configs[1], configs[2]);
		return tempHeadline;
	}

	/**
	 * collection generell information about detail info
	 * html string
	 * @param element
	 * @param descriptionConfig
	 * @param ignoreConfig
	 * @param isHtmlOnly
	 * @return
	 */
	public String getDescription(Element element, String descriptionConfig, String ignoreConfig, boolean isHtmlOnly) {
		// Changes the parsed document in place: ignored elements are removed, inline styles are
		// cleared and relative links are made absolute, so later getters on the same document see
		// the changed tree.
		String[] configs = preprocessConfig(descriptionConfig);
		Elements tempElements = processWithAddtionalConfigOnElmenents(element, configs[3], configs[0]);

		StringBuilder tempDetailBuilder = new StringBuilder();

		if (!tempElements.isEmpty() && ignoreConfig != null) {
			// remove tag with css class or selector
			tempElements.select(ignoreConfig).remove();
		}
		Elements styleElms = tempElements.select("[style]");
		for (Element styleElm : styleElms) {

			styleElm.attr("style", "");
		}

		Elements alinks = tempElements.select("a");

		for (Element alink : alinks) {
			String href = alink.attr("href");
			// Any non-empty href that does not start with "http" (ignoring case) is replaced by
			// its absolute form resolved against the base URI.
			if (!href.toLowerCase().startsWith("http") && !href.isEmpty()) {
				String abshref = alink.absUrl("href");
				alink.attr("href", abshref);
			}
		}

		// HTML mode returns the outer HTML of all matched elements; text mode joins the text of
		// each element with no separator. Either result is also kept in tempDetail for doNext.
		if (isHtmlOnly) {
			tempDetail = tempElements.outerHtml();
		} else {
			for (Element e : tempElements) {
				tempDetailBuilder.append(find(e, configs[1], configs[2]));
			}
			tempDetail = tempDetailBuilder.toString();
		}
		return tempDetail;
	}

	/**
	 * taking information about place
	 * 
	 * @param element
	 * @param placeConfig
	 */
	public String getPlace(Element element, String placeConfig) {
		String[] configs = preprocessConfig(placeConfig);
		Element tempElement = processWithAddtionalConfigOnElmenent(element, configs[3], configs[0]);

		return find(tempElement, configs[1], configs[2]);
	}

	/**
	 * taking informations about dates and time
	 * 
	 * @param element
	 * @param startDateConfig
	 */
	public String getStartDate(Element element, String startDateConfig) {

		String[] configs = preprocessConfig(startDateConfig);
		Element tempElement = processWithAddtionalConfigOnElmenent(element, configs[3], configs[0]);

		return find(tempElement, configs[1], configs[2]);
	}

	public String getEndDate(Element element, String endDateConfig) {
		String[] configs = preprocessConfig(endDateConfig);
		Element tempElement = processWithAddtionalConfigOnElmenent(element, configs[3], configs[0]);

		return find(tempElement, configs[1], configs[2]);
	}

	/**
	 * return image tag with given url
	 * @param element
	 * @param imagesConfig
	 */
	public String getImage(Element element, String imagesConfig) {
		// Only the base, additional and attribute parts are used; a splitter in the config has no
		// effect on images.
		String[] configs = preprocessConfig(imagesConfig);
		Element tempElement = processWithAddtionalConfigOnElmenent(element, configs[3], configs[0]);

		return findImage(tempElement, configs[2]);
	}

	/**
	 * checks if there is a special terminwebinar lin, if not then is returned empty
	 * 
	 * @param element
	 * @param linkConfig
	 * @return
	 */
	public String getRegLink(Element element, String linkConfig) {
		String[] configs = preprocessConfig(linkConfig);
		// Only the base selector is applied; any additional selector in the config is ignored
		// here.
		Element tempElement = findRegLink(element, configs[3]);
		return tempElement == null ? "" : tempElement.absUrl("href");
	}

	/**
	 * check special analysis parameter. The return value is true as default (positiv list)
	 * @param element
	 * @param parent
	 * @return
	 */
	public boolean isAllowed(Element element, Node parent) {
		
		// find calls this for every text node, passing the node's parent; returning false drops
		// that text from the result.
		return true;
	}

	private Element findRegLink(Element element, String selector){
		

		// Links are checked in document order and the first qualifying one wins; for each link the
		// href words are tested before the link text.
		Elements links = element.select(selector);
		Element tempElement = null;
		for (Element link : links) {
			String link_href = link.absUrl("href");
			// directlink like team, event webinar,...
			if (link_href.contains("teams") || link_href.contains("gotowebinar") || link_href.contains("gotomeeting")
				|| link_href.contains("zoom")) {
			tempElement = link;
			break;
		} else {
			String link_text = link.text();
			// no clear in text but in link href, but events are near in text
			if (!link_text.toLowerCase().contains("termin speichern") && (link_text.toLowerCase().contains("anmeldung")
				|| link_text.toLowerCase().contains("teilnehmen") || link_text.toLowerCase().contains("termin")
				|| link_text.toLowerCase().contains("anmeld") || link_text.toLowerCase().contains("teams")
				|| link_text.toLowerCase().contains("zoom") || link_text.toLowerCase().contains("gotomeeting")
				|| link_text.toLowerCase().contains("information"))) {
			tempElement = link;
			break;
			}
		}
		}
		
		return tempElement;

	}


	private String findImage(Element element, String attrConfig) {
		// Tried in order: the element as img, its first child as img, the configured attribute of
		// the first child, the first child's background style or data-src, and the element's own
		// background style, which is reached only when it has no children.
		tempResult = "";
		String altText = "";
		String titleText = "";

		if (element != null) {
			if ("img".equals(element.nodeName())) {
				// get image url from img node
				tempResult = getCompleteUrl(element);
				altText = element.attr("alt");
				titleText = element.attr("title");

			} else if (tempResult.isEmpty() && !element.children().isEmpty() && "img".equals(element.children().first()
					.nodeName())) {
				// get image url from img node, if the first element is not img
				tempResult = getCompleteUrl(
						element.children().first());
				altText = element.children().first().attr("alt");
				titleText = element.children().first().attr("title");

			} else if (tempResult.isEmpty() && !attrConfig.isEmpty() && !element
					.children().isEmpty()) {
				// get image attribute or get image attribute from first children
				tempResult = element.children().first().attr(attrConfig);
				altText = element.children().first().attr("alt");
				titleText = element.children().first().attr("title");
			} else if (tempResult.isEmpty() && element.children().size() > 0) {

				tempResult = getImageTagFromBgImage(element.children().first().attr("style"),
						element.baseUri());

				if (tempResult.isEmpty()) {
					String image = element.children().first().attr("data-src");
					if (image.startsWith("//")) {
						image = "https:" + image;
					} else if (image.startsWith("/")) {
						image = element.baseUri().split("\\b/\\b")[0] + image;
					}
					tempResult = image;
				}
			} else if (tempResult.isEmpty()) {

				tempResult = getImageTagFromBgImage(element.attr("style"), element.baseUri());
			}
			if (!tempResult.isEmpty()) {
				// The URL is wrapped in an img tag with title and alt copied from the same node
				// and escaped; an empty result stays "".
				tempResult = "<img title=\"" + escapeAttribute(titleText) + "\" alt=\"" + escapeAttribute(altText)
						+ "\" src=\"" + escapeAttribute(tempResult) + "\">";
			}
		}
		return tempResult;
	}

	/**
	 * Escapes the five characters that could end or break a double-quoted HTML attribute, e.g. a"b
	 * becomes a&quot;b.
	 */
	private static String escapeAttribute(String value) {
		StringBuilder builder = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
			case '&':
				builder.append("&amp;");
				break;
			case '<':
				builder.append("&lt;");
				break;
			case '>':
				builder.append("&gt;");
				break;
			case '"':
				builder.append("&quot;");
				break;
			case '\'':
				builder.append("&#39;");
				break;
			default:
				builder.append(c);
			}
		}
		return builder.toString();
	}

	private String getCompleteUrl(Element element) {
		String validImgRegex = "(http:.*)|(https:.*)";
		Pattern pattern = Pattern.compile(validImgRegex, Pattern.UNICODE_CASE | Pattern.DOTALL | Pattern.MULTILINE
				| Pattern.COMMENTS | Pattern.CASE_INSENSITIVE);

		String imgUrl = element.attr("data-lazy-src");
		// Tried in order data-lazy-src, data-src, src; a value that does not start with "http" is
		// resolved with absUrl, which gives "" when the attribute is missing, so the next source
		// is tried.
		imgUrl = imgUrl.toLowerCase().startsWith("http") ? imgUrl : element.absUrl("data-lazy-src");

		if (imgUrl.isEmpty()) {
			imgUrl = element.attr("data-src");
			Matcher matcher = pattern.matcher(imgUrl);

			if (matcher.find()) {
				imgUrl = matcher.group(0);
			}
			imgUrl = imgUrl.isEmpty() || !imgUrl.toLowerCase().startsWith("http") ? element.absUrl("data-src")
					: imgUrl;
		}
		if (imgUrl.isEmpty()) {
			imgUrl = element.attr("src");
			Matcher matcher = pattern.matcher(imgUrl);
			if (matcher.find()) {
				imgUrl = matcher.group(0);
			}
			imgUrl = imgUrl.toLowerCase().startsWith("http") ? imgUrl : element.absUrl("src");
		}

		return imgUrl;
	}

	/**
	 * Returns the URL found in a CSS url(...) value, not an HTML tag; "" when no declaration
	 * contains url(.
	 */
	private String getImageTagFromBgImage(String bgImageStyle, String baseUri) {

		Pattern pattern = Pattern.compile("url\\((.)*\\)", Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);

		// Entities are decoded before splitting on ";" so that "&amp;" and "&quot;" are not cut at
		// their own semicolons.
		String[] bgImageStyles = bgImageStyle.replaceAll("&amp;", "&").replaceAll("&quot;", "\"").split(";");

		String image = "";

		for (int i = 0; i < bgImageStyles.length; i++) {

			Matcher matcher = pattern.matcher(bgImageStyles[i]);
			if (matcher.find()) {
				// group(0) is the whole "url(...)" text up to the last ")" in that declaration;
				// substring(4, length-1) strips "url(" and ")", e.g. "url('/a.png')" becomes
				// "/a.png" once the quotes are removed.
				image = matcher.group(0);

				// "\2f" is the CSS escape for "/"; in this branch double quotes are left in place.
				if (image.contains(":\\2f")) {
					image = image.substring(4, image.length() - 1).replace("\\2f", "/").replace(" ", "").replace("'",
							"").trim();
				} else {
					image = image.substring(4, image.length() - 1).replace(" ", "").replace("'", "").replace("\"", "")
							.trim();
				}
				break;
			}

		}

		if (image.startsWith("//")) {
			image = "https:" + image;
		} else if (image.startsWith("/")) {
			image = baseUri.split("\\b/\\b")[0] + image;
		}

		return image;
	}

	/**
	 * collect the text of all allowed nodes in the element, or the given attribute
	 * 
	 * @param element
	 * @param splitterConfig
	 * @param attrConfig
	 * @return
	 */
	private String find(Element element, String splitterConfig, String attrConfig) {
		// The result lives in a field because the anonymous visitor below cannot assign to a local
		// variable of this method.
		tempResult = "";
		if (element != null) {
			if (attrConfig.isEmpty()) {
				element.traverse(new NodeVisitor() {

					/**
					 * on opening tag contact
					 */
					@Override
					public void head(Node node, int depth) {
					}

					/**
					 * after closing tag contact
					 */
					@Override
					public void tail(Node node, int depth) {
						// tail fires after a node's children, so text nodes are appended in
						// document order; the separator depends on the parent, e.g.
						// <div>A<span>B</span></div> gives "A  B".
						if (node instanceof TextNode && isAllowed(element, node.parent())) { // fetch text nodes.
							String tempText = ((TextNode) node).text().trim();
							// Text under a block parent other than p is prefixed with " <p>", text
							// under an inline parent with two spaces, and any other text with one
							// space; the first piece gets no prefix.
							if (isParentBlockElement(node) && !"p".equalsIgnoreCase(node.parent().nodeName())) {
								tempResult = tempResult.isEmpty() ? tempText: tempResult + " <p>"+ tempText;
							}else if (isParentInlineElement(node)) {
								tempResult = tempResult.isEmpty() ? tempText: tempResult + "  "+ tempText;
							} else {
								tempResult = tempResult.isEmpty() ? tempText: tempResult + " "+ tempText;
							}
						}

					}
				});
				if (!splitterConfig.isEmpty()) {

					tempResult = getTextFromSplitter(splitterConfig, tempResult);

				}
			} else {
				// get only if attribute
				tempResult = element.attr(attrConfig);
				// for the case that invalid attr and attribute for img
				if (!element.children().isEmpty() && tempResult.isEmpty()) {
					tempResult = element.children().first().attr(attrConfig);
				}
			}

		}
		return tempResult;
	}

	private String getTextFromSplitter(String splitterConfig, String text) {
		// The config is split on single spaces: one part means index 0, two parts give splitter
		// and index, more parts use the first and the last. The splitter is used as a regular
		// expression.
		String[] splitter = splitterConfig.split(" ");
		String splitterText = "";
		String splitterIndex = "";
		if (splitter.length == 1) {
			splitterText = splitter[0].trim();
			splitterIndex = "0";
		} else if (splitter.length == 2) {
			splitterText = splitter[0].trim();
			splitterIndex = splitter[1].trim();
		} else if (splitter.length > 2) {
			// more than two parts: first is the splitter, last is the index
			splitterText = splitter[0].trim();
			splitterIndex = splitter[splitter.length - 1].trim();
		}
		String result = text;
		if (!splitterText.isEmpty() || !splitterIndex.isEmpty()) {
			try {
				int index = Integer.parseInt(splitterIndex);
				// Example: splitter "-" with index "1" on "10:00 - 12:00" gives "12:00".
				result = text.split(splitterText)[index].trim();
			} catch (NumberFormatException e) {
				// A non-numeric index may be "last" or "first"; any other word is logged and the
				// unsplit text is returned.
				if ("last".equalsIgnoreCase(splitterIndex)) {
					String[] temp = text.split(splitterText);
					result = temp[temp.length - 1].trim();
				} else if ("first".equalsIgnoreCase(splitterIndex)) {
					result = text.split(splitterText)[0].trim();
				} else {
					logger.error("error in config <- " + e);
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				logger.warn("unable to split text <-#" + text + "# with splitter <-#" + splitterText + "#" + e);
				// An index beyond the parts yields "" instead of the unsplit text.
				result = "";
			}
		}
		return result;
	}

	private boolean isParentBlockElement(Node node) {
		// The parent tag name is wrapped in word boundaries and searched in the fixed list,
		// ignoring case, so "b" does not match inside "blockquote".
		String key = "\\b" + node.parent().nodeName() + "\\b";
		Pattern pattern = Pattern.compile(key, Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(
				"address,article,aside,blockquote,canvas,dd,div,dl,dt,fieldset,figcaption,figure,footer,form,h1,h2,h3,h4,h5,h6,header,hr,li,main,nav,noscript,ol,output,p,pre,section,table,tfoot,ul,video");

		return matcher.find();
	}

	private boolean isParentInlineElement(Node node) {
		String key = "\\b" + node.parent().nodeName() + "\\b";
		Pattern pattern = Pattern.compile(key, Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(
				"a,abbr,acronym,b,bdo,big,br,button,cite,code,dfn,em,i,img,input,kbd,label,map,object,q,samp,script,select,small,span,strong,sub,sup,textarea,time,tt,var");

		return matcher.find();

	}

	private String getDecodedUrl(String url) {
		String tempUrl = "";
		try {
			// "UTF8" is accepted by Java as an alias for UTF-8; if decoding fails the method
			// returns "", which is then used as the URL to fetch.
			tempUrl = URLDecoder.decode(url, "UTF8");
		} catch (UnsupportedEncodingException e) {
			logger.warn("can't decode" + url, e);
		}
		return tempUrl;
	}
}
