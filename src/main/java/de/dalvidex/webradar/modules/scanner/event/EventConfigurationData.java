/*
 * Serializable settings bean for one event site: the start URL, the selectors that locate
 * pagination, links, list blocks and each event field, the HTTP request options, the login
 * selectors with their values, and two logging flags. It only holds values. Every getter returns
 * its field as set, and no setter validates or normalizes anything. EventScanner reads it afresh
 * at each query, so a change made through a setter applies to its next call. The field selectors
 * also act as switches: one containing "%detail%" is read from a detail page, any other from the
 * list entry, and a null one is skipped.
 */
package de.dalvidex.webradar.modules.scanner.event;

import java.io.Serializable;

public class EventConfigurationData implements Serializable {
	/**
	 * Kept fixed so that instances serialized earlier can still be read after fields are added;
	 * changing it makes those stored forms fail to deserialize.
	 */
	private static final long serialVersionUID = 5468294829150559298L;
	/**
	 * Start page for a scan; the no-argument traverseNodes and traversepagination in EventScanner
	 * both begin here.
	 */
	private String websiteURL;
	/**
	 * Paired with websiteURL, or with a given page URL, by the traversepagination overloads to
	 * collect pagination links.
	 */
	private String configurationPaginationSelector;
	private String configurationExtendedUrl;
	
	
	/**
	 * Returned unchanged by EventScanner.getFurtherLinkSelector, just as the tab and detail-link
	 * selectors below are by their own getters.
	 */
	private String configurationFurtherLinkSelector;
	private String configurationTabSelector;
	private String configurationDetailLinkSelector;

	/**
	 * Selects the repeated list blocks and is exposed through getBlockSelector.
	 */
	private String configurationBlockSelector;
	/**
	 * From here to configurationRegLinkSelector, each selector is tested for the "%detail%"
	 * marker, which decides whether EventScanner reads the field from the list element or from the
	 * detail page body.
	 */
	private String configurationHeadLineSelector;
	private String configurationShortDetailSelector;
	/**
	 * Also passed to preprocessConfig by getDetailsSelector, which keeps only the fourth entry of
	 * the result.
	 */
	private String configurationDetailsSelector;
	/**
	 * Handed to getDescription together with the details selector and the HTML-only flag below; in
	 * EventScanner both are used only when the details selector is set.
	 */
	private String configurationDetailsSelectorIgnore;
	private boolean configurationDetailsSelectorHtmlOnly;
	/**
	 * Also passed to getLocaleConfig; a non-empty result becomes the event's date locale info.
	 */
	private String configurationDateSelector;
	private String configurationImageSelector;
	private String configurationRegLinkSelector;
	/**
	 * Reported as the scanner's name through EventScanner.getScannerName.
	 */
	private String scannerName;
	private boolean rssFeed;
	private boolean jsonScanner;
	private boolean authenticatedProxy;
	private boolean followRedirect;
	private boolean ignoreContentType;
	/**
	 * Kept as free text and passed on as given by EventScanner.getRequestMethod.
	 */
	private String requestMethod;
	/**
	 * Header entries are separated by ",,", each written as "name:value" with exactly one colon.
	 * For example, "Accept:text/html,,X-Mode:full" gives two headers. A string without ",," yields
	 * no headers at all.
	 */
	private String requestHeadersCSV;
	/**
	 * Raw request body, returned as given by getRequestBody.
	 */
	private String requestBody;
	private String cookiesElementSelector;
	/**
	 * Returned by getDriverLocation and not interpreted in this class.
	 */
	private String driverLocation;
	/**
	 * This selector, the two below it, the submit selector and the two values are each returned
	 * one to one by the matching EventScanner getter.
	 */
	private String loginLinkSelector;
	private String emailOrUsernameSelector;
	private String passwordSelector;
	private String loginSubmitSelector;
	private String emailOrUsernameValue;
	/**
	 * Stored and returned exactly as set, with no encoding.
	 */
	private String passwordValue;
	
	/**
	 * Both flags default to false and are copied onto each EventScannerData in nextProcess just
	 * before the item is saved.
	 */
	private boolean logToserver=false;
	private boolean logToConsole=false;
	

	public String getWebsiteURL() {
		return websiteURL;
	}
	public void setWebsiteURL(String websiteURL) {
		this.websiteURL = websiteURL;
	}
	public String getConfigurationPaginationSelector() {
		return configurationPaginationSelector;
	}
	public void setConfigurationPaginationSelector(String configurationPaginationSelector) {
		this.configurationPaginationSelector = configurationPaginationSelector;
	}
	
	public String getConfigurationExtendedUrl() {
		return configurationExtendedUrl;
	}
	public void setConfigurationExtendedUrl(String configurationExtendedUrl) {
		this.configurationExtendedUrl = configurationExtendedUrl;
	}
	public String getConfigurationFurtherLinkSelector() {
		return configurationFurtherLinkSelector;
	}
	public void setConfigurationFurtherLinkSelector(String configurationFurtherLinkSelector) {
		this.configurationFurtherLinkSelector = configurationFurtherLinkSelector;
	}
	public String getConfigurationTabSelector() {
		return configurationTabSelector;
	}
	public void setConfigurationTabSelector(String configurationTabSelector) {
		this.configurationTabSelector = configurationTabSelector;
	}
	public String getConfigurationDetailLinkSelector() {
		return configurationDetailLinkSelector;
	}
	public void setConfigurationDetailLinkSelector(String configurationDetailLinkSelector) {
		this.configurationDetailLinkSelector = configurationDetailLinkSelector;
	}
	public String getConfigurationBlockSelector() {
		return configurationBlockSelector;
	}
	public void setConfigurationBlockSelector(String configurationBlockSelector) {
		this.configurationBlockSelector = configurationBlockSelector;
	}
	public String getConfigurationHeadLineSelector() {
		return configurationHeadLineSelector;
	}
	public void setConfigurationHeadLineSelector(String configurationHeadLineSelector) {
		this.configurationHeadLineSelector = configurationHeadLineSelector;
	}
	public String getConfigurationShortDetailSelector() {
		return configurationShortDetailSelector;
	}
	public void setConfigurationShortDetailSelector(String configurationShortDetailSelector) {
		this.configurationShortDetailSelector = configurationShortDetailSelector;
	}
	public String getConfigurationDetailsSelector() {
		return configurationDetailsSelector;
	}
	public void setConfigurationDetailsSelector(String configurationDetailsSelector) {
		this.configurationDetailsSelector = configurationDetailsSelector;
	}
	public String getConfigurationDetailsSelectorIgnore() {
		return configurationDetailsSelectorIgnore;
	}
	public void setConfigurationDetailsSelectorIgnore(String configurationDetailsSelectorIgnore) {
		this.configurationDetailsSelectorIgnore = configurationDetailsSelectorIgnore;
	}
	/**
	 * Supplied as the last argument of getDescription for the details field.
	 */
	public boolean isConfigurationDetailsSelectorHtmlOnly() {
		return configurationDetailsSelectorHtmlOnly;
	}
	public void setConfigurationDetailsSelectorHtmlOnly(boolean configurationDetailsSelectorHtmlOnly) {
		this.configurationDetailsSelectorHtmlOnly = configurationDetailsSelectorHtmlOnly;
	}
	public String getConfigurationDateSelector() {
		return configurationDateSelector;
	}
	public void setConfigurationDateSelector(String configurationDateSelector) {
		this.configurationDateSelector = configurationDateSelector;
	}
	public String getConfigurationImageSelector() {
		return configurationImageSelector;
	}
	public void setConfigurationImageSelector(String configurationImageSelector) {
		this.configurationImageSelector = configurationImageSelector;
	}
	public String getConfigurationRegLinkSelector() {
		return configurationRegLinkSelector;
	}
	public void setConfigurationRegLinkSelector(String configurationRegLinkSelector) {
		this.configurationRegLinkSelector = configurationRegLinkSelector;
	}
	public String getScannerName() {
		return scannerName;
	}
	public void setScannerName(String scannerName) {
		this.scannerName = scannerName;
	}
	public boolean isRssFeed() {
		return rssFeed;
	}
	public void setRssFeed(boolean rssFeed) {
		this.rssFeed = rssFeed;
	}
	/**
	 * Exposed under a different name, as EventScanner.isAuthenticatedWithProxy.
	 */
	public boolean isAuthenticatedProxy() {
		return authenticatedProxy;
	}
	
	public boolean isJsonScanner() {
		return jsonScanner;
	}
	public void setJsonScanner(boolean jsonScanner) {
		this.jsonScanner = jsonScanner;
	}
	public void setAuthenticatedProxy(boolean authenticatedProxy) {
		this.authenticatedProxy = authenticatedProxy;
	}
	public boolean isFollowRedirect() {
		return followRedirect;
	}
	public void setFollowRedirect(boolean followRedirect) {
		this.followRedirect = followRedirect;
	}
	public boolean isIgnoreContentType() {
		return ignoreContentType;
	}
	public void setIgnoreContentType(boolean ignoreContentType) {
		this.ignoreContentType = ignoreContentType;
	}
	public String getRequestMethod() {
		return requestMethod;
	}
	public void setRequestMethod(String requestMethod) {
		this.requestMethod = requestMethod;
	}
	/**
	 * Raw string; EventScanner.getRequestHeaders does the parsing described at the field.
	 */
	public String getRequestHeadersCSV() {
		return requestHeadersCSV;
	}
	public void setRequestHeadersCSV(String requestHeadersCSV) {
		this.requestHeadersCSV = requestHeadersCSV;
	}
	public String getRequestBody() {
		return requestBody;
	}
	public void setRequestBody(String requestBody) {
		this.requestBody = requestBody;
	}
	public String getCookiesElementSelector() {
		return cookiesElementSelector;
	}
	public void setCookiesElementSelector(String cookiesElementSelector) {
		this.cookiesElementSelector = cookiesElementSelector;
	}
	public String getDriverLocation() {
		return driverLocation;
	}
	public void setDriverLocation(String driverLocation) {
		this.driverLocation = driverLocation;
	}
	public String getLoginLinkSelector() {
		return loginLinkSelector;
	}
	public void setLoginLinkSelector(String loginLinkSelector) {
		this.loginLinkSelector = loginLinkSelector;
	}
	public String getEmailOrUsernameSelector() {
		return emailOrUsernameSelector;
	}
	public void setEmailOrUsernameSelector(String emailOrUsernameSelector) {
		this.emailOrUsernameSelector = emailOrUsernameSelector;
	}
	public String getPasswordSelector() {
		return passwordSelector;
	}
	public void setPasswordSelector(String passwordSelector) {
		this.passwordSelector = passwordSelector;
	}
	public String getLoginSubmitSelector() {
		return loginSubmitSelector;
	}
	public void setLoginSubmitSelector(String loginSubmitSelector) {
		this.loginSubmitSelector = loginSubmitSelector;
	}
	public String getEmailOrUsernameValue() {
		return emailOrUsernameValue;
	}
	public void setEmailOrUsernameValue(String emailOrUsernameValue) {
		this.emailOrUsernameValue = emailOrUsernameValue;
	}
	public String getPasswordValue() {
		return passwordValue;
	}
	public void setPasswordValue(String passwordValue) {
		this.passwordValue = passwordValue;
	}
	public boolean isLogToserver() {
		return logToserver;
	}
	public void setLogToserver(boolean logToserver) {
		this.logToserver = logToserver;
	}
	public boolean isLogToConsole() {
		return logToConsole;
	}
	public void setLogToConsole(boolean logToConsole) {
		this.logToConsole = logToConsole;
	}
}
