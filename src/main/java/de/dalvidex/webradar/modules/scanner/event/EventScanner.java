/*
 * Turns one EventConfigurationData into answers for the Scanner base class and builds one
 * EventScannerData for each event it finds. For each event, fetchInformationFromHeadline replaces
 * scannerData and fills every field whose selector lacks "%detail%" from the list element. When
 * isFromDetail is true, fetchInformationFromDetail fills the marked fields from the detail
 * document into that same object. nextProcess then cleans the record and passes it to itemSaver.
 * Only the headline step creates a new record, so these calls must come in that order for each
 * event. Most other methods forward a configuration value unchanged, while getRequestHeaders
 * parses the header string into a map.
 */
package de.dalvidex.webradar.modules.scanner.event;

import de.dalvidex.webradar.modules.keywords.base.ItemSaver;
import de.dalvidex.webradar.modules.keywords.base.UrlRank;
import de.dalvidex.webradar.modules.scanner.Scanner;
import de.dalvidex.webradar.modules.scanner.ScannerProcessStatus;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Scanner for event listings that maps EventConfigurationData onto the hooks of Scanner. It fills
 * a fresh EventScannerData object for each event and hands it to the ItemSaver.
 */
public class EventScanner extends Scanner {
    /**
     * Read afresh by every override, so replacing or editing it changes the next answer; it starts
     * as an empty configuration whose selectors are all null.
     */
    private EventConfigurationData eventConfigurationData;
    /**
     * The record being built for the current event; fetchInformationFromHeadline swaps in a new
     * one, so an object taken from getScannerData stops changing once the next event begins.
     */
    private EventScannerData scannerData;
    /**
     * Has no default; nextProcess calls it directly, so setItemSaver must run before any event is
     * finished.
     */
    private ItemSaver itemSaver;
    /**
     * Grows with each writeToFile call and is never cleared in this class.
     */
    private String tempString = "";

    public EventScanner() {
        super();
        // Counter, URL rank, new-info flag and spsInfos are inherited state that each new scanner
        // initializes here.
        this.setCounter(0);
        this.setUrlRank(new UrlRank());
        this.setNewInfo(false);
        this.eventConfigurationData = new EventConfigurationData();
        // Provides a record before the first headline call, so getScannerData returns an object
        // even on a fresh scanner.
        this.scannerData = new EventScannerData();
        this.spsInfos = new HashMap<>();
    }

    public EventConfigurationData getEventConfigurationData() {
        return eventConfigurationData;
    }

    public void setEventConfigurationData(EventConfigurationData eventConfigurationData) {
        this.eventConfigurationData = eventConfigurationData;
    }

    public EventScannerData getScannerData() {
        return scannerData;
    }

    public void setScannerData(EventScannerData scannerData) {
        this.scannerData = scannerData;
    }

    public ItemSaver getItemSaver() {
        return itemSaver;
    }

    public void setItemSaver(ItemSaver itemSaver) {
        this.itemSaver = itemSaver;
    }

    public void traverseNodes() {
        // Starts node traversal from the configured websiteURL through the inherited one-argument
        // overload.
        traverseNodes(this.getEventConfigurationData().getWebsiteURL());
    }

    /**
     * this method uses the pagination configuration selector to find all pagination link of this page.
     */
    public Elements traversepagination() {

        // Both values come from the configuration, so they must be set before this is called.
        return traversepagination(this.getEventConfigurationData().getWebsiteURL(),
                this.getEventConfigurationData().getConfigurationPaginationSelector());

    }

    public Elements traversepagination(String websiteUrl) {

        // Used for a page other than the start page, while reusing the configured pagination
        // selector.
        return traversepagination(websiteUrl, this.getEventConfigurationData().getConfigurationPaginationSelector());

    }

    /**
     * this method reads the configured fields that are not marked %detail% from the element into the scanner data
     */
    @Override
    public void fetchInformationFromHeadline(Element element) {
        // Only selectors without the "%detail%" marker are read from the list element; marked ones
        // are left to fetchInformationFromDetail. Each event starts from a fresh scannerData, so a
        // null selector leaves the field empty.
        scannerData = new EventScannerData();
        if (eventConfigurationData.getConfigurationHeadLineSelector() != null &&
                !eventConfigurationData.getConfigurationHeadLineSelector().contains("%detail%")) {
            // getName serves the headline and the short detail; only the details field goes
            // through getDescription, which also takes the ignore selector and the HTML-only flag.
            scannerData.setHeadline(getName(element, eventConfigurationData.getConfigurationHeadLineSelector()));
        }
        if (eventConfigurationData.getConfigurationShortDetailSelector() != null &&
                !eventConfigurationData.getConfigurationShortDetailSelector().contains("%detail%")) {
            scannerData.setShortDetail(getName(element, eventConfigurationData.getConfigurationShortDetailSelector()));
        }
        if (eventConfigurationData.getConfigurationDetailsSelector() != null
                && !eventConfigurationData.getConfigurationDetailsSelector().contains("%detail%")) {

            scannerData.setDetail(
                    getDescription(element, eventConfigurationData.getConfigurationDetailsSelector(),
                            eventConfigurationData.getConfigurationDetailsSelectorIgnore(),
                            eventConfigurationData.isConfigurationDetailsSelectorHtmlOnly()));
        }
        if (eventConfigurationData.getConfigurationDateSelector() != null &&
                !eventConfigurationData.getConfigurationDateSelector().contains("%detail%")) {
            // The date text goes into postDate, and organize later strips that text out of the
            // headline and the detail.
            scannerData.setPostDate(getStartDate(element, eventConfigurationData.getConfigurationDateSelector()));
            // also fetch Localized Info if any
            String localeConfig = getLocaleConfig(eventConfigurationData.getConfigurationDateSelector());
            // getLocaleConfig must not return null here. An empty result leaves the locale info
            // empty.
            if (!localeConfig.isEmpty()) {
                scannerData.setDateLocaleInfo(localeConfig);
            }
        }
        if (eventConfigurationData.getConfigurationImageSelector() != null &&
                !eventConfigurationData.getConfigurationImageSelector().contains("%detail%")) {
            scannerData.setImage(getImage(element, eventConfigurationData.getConfigurationImageSelector()));
        }
        if (eventConfigurationData.getConfigurationRegLinkSelector() != null &&
                !eventConfigurationData.getConfigurationRegLinkSelector().contains("%detail%")) {
            scannerData.setRegLink(getRegLink(element, eventConfigurationData.getConfigurationRegLinkSelector()));
        }

    }

    /**
     * this method fetches details of the traversedPage when needed
     * @param websiteDocument
     */
    @Override
    public void fetchInformationFromDetail(Document websiteDocument) {
        // Writes into the record created by fetchInformationFromHeadline without replacing it, so
        // list-element fields stay and only "%detail%" fields are added. If called before the
        // headline step for an event, it would write into the previous event's record.
        if (eventConfigurationData.getConfigurationHeadLineSelector() != null &&
                eventConfigurationData.getConfigurationHeadLineSelector().contains("%detail%")) {
            // Every lookup here runs on websiteDocument.body(), not on the whole document.
            scannerData.setHeadline(getName(websiteDocument.body(), eventConfigurationData.getConfigurationHeadLineSelector()));
        }
        if (eventConfigurationData.getConfigurationShortDetailSelector() != null &&
                eventConfigurationData.getConfigurationShortDetailSelector().contains("%detail%")) {
            scannerData.setShortDetail(getName(websiteDocument.body(), eventConfigurationData.getConfigurationShortDetailSelector()));
        }
        if (eventConfigurationData.getConfigurationDetailsSelector() != null
                && eventConfigurationData.getConfigurationDetailsSelector().contains("%detail%")) {
            scannerData.setDetail(getDescription(websiteDocument.body(), eventConfigurationData.getConfigurationDetailsSelector(),
                    eventConfigurationData.getConfigurationDetailsSelectorIgnore(),
                    eventConfigurationData.isConfigurationDetailsSelectorHtmlOnly()));
        }
        if (eventConfigurationData.getConfigurationDateSelector() != null &&
                eventConfigurationData.getConfigurationDateSelector().contains("%detail%")) {
            scannerData.setPostDate(getStartDate(websiteDocument.body(), eventConfigurationData.getConfigurationDateSelector()));

            // also fetch Localized Info if any
            String localeConfig = getLocaleConfig(eventConfigurationData.getConfigurationDateSelector());
            // Same locale handling as on the list element; getLocaleConfig must return a non-null
            // string here too.
            if (!localeConfig.isEmpty()) {
                scannerData.setDateLocaleInfo(localeConfig);
            }
        }
        if (eventConfigurationData.getConfigurationImageSelector() != null &&
                eventConfigurationData.getConfigurationImageSelector().contains("%detail%")) {
            scannerData.setImage(getImage(websiteDocument.body(), eventConfigurationData.getConfigurationImageSelector()));
        }
        if (eventConfigurationData.getConfigurationRegLinkSelector() != null &&
                eventConfigurationData.getConfigurationRegLinkSelector().contains("%detail%")) {
            scannerData.setRegLink(getRegLink(websiteDocument.body(), eventConfigurationData.getConfigurationRegLinkSelector()));
        }

    }

    @Override
    public String getDetailsSelector() {
        // preprocessConfig receives the raw details selector, marker included, and the fourth
        // entry of its result is returned.
        String[] configs = preprocessConfig(eventConfigurationData.getConfigurationDetailsSelector());
        return configs[3];
    }

    /**
     * this method checks if one of the configured fetch fields are extractable from detail,
     * then we can check for details then return a flag indicating a need for detail check.
     * @return
     */
    @Override
    public boolean isFromDetail() {
        // Every selector that fetchInformationFromDetail reads from the detail page is checked.
        return (eventConfigurationData.getConfigurationHeadLineSelector() != null &&
                eventConfigurationData.getConfigurationHeadLineSelector().contains("%detail%")) ||
                (eventConfigurationData.getConfigurationShortDetailSelector() != null &&
                        eventConfigurationData.getConfigurationShortDetailSelector().contains("%detail%")) ||
                (eventConfigurationData.getConfigurationRegLinkSelector() != null &&
                        eventConfigurationData.getConfigurationRegLinkSelector().contains("%detail%")) ||
                (eventConfigurationData.getConfigurationDetailsSelector() != null
                        && eventConfigurationData.getConfigurationDetailsSelector().contains("%detail%")) ||
                (eventConfigurationData.getConfigurationDateSelector() != null &&
                        eventConfigurationData.getConfigurationDateSelector().contains("%detail%")) ||
                (eventConfigurationData.getConfigurationImageSelector() != null &&
                        eventConfigurationData.getConfigurationImageSelector().contains("%detail%"));
    }

    /***
     * this method helps to collects fetched information and conclude traversal to single entries.
     *
     * @param bestUrl
     * @param currentStatus
     */
    @Override
    public void nextProcess(String bestUrl, ScannerProcessStatus currentStatus) {
        // organize runs first so the replace calls below work on the cleaned headline and detail,
        // not the raw ones.
        organize(bestUrl);

        // Cuts the headline and detail text out of bestUrl to form the URL that is saved. For
        // example, bestUrl "events/Jazz-Night" with headline "Jazz-Night" and a detail not found
        // in it gives "events/". String.replace rejects null, so both must be non-null here.
        String tempUrl = bestUrl.replace(scannerData.getHeadline(), "").replace(scannerData.getDetail(), "").trim();

        // If the event has no registration link of its own, bestUrl becomes its registration link.
        if (scannerData.getRegLink() == null || scannerData.getRegLink().isEmpty()) {
            scannerData.setRegLink(bestUrl);
        }
        // The flags are copied onto each record because the saver receives only the record, the
        // URL, a date and the status, not the configuration.
        this.scannerData.setLogToConsole(eventConfigurationData.isLogToConsole());
        this.scannerData.setLogToserver(eventConfigurationData.isLogToserver());
        // A new Date taken at the moment of saving is passed along with the current status.
        itemSaver.startItemProcess(scannerData, tempUrl, new Date(),currentStatus);
        // Marks that this scan produced new information and counts one more traversed element,
        // once per saved event.
        this.setNewInfo(true);
        currentStatus.setTravesedElement(currentStatus.getTravesedElement() + 1);
    }

    /***
     * this method performs  some organization on the fetched information,
     * such as removing detail and header and post data from the detail field,
     * removing post date for from headline (String form)
     *
     * @param bestUrl
     */
    protected void organize(String bestUrl) {
        // bestUrl becomes the detail link, and the pdf and zip checks on it set the matching
        // flags.
        scannerData.setDetailInfoLink(bestUrl);

        scannerData.setPdf(isPdf(bestUrl));
        scannerData.setZip(isZip(bestUrl));
        // Worked example: headline "Jazz Night Fri 8pm", post date "Fri 8pm" and detail "Jazz
        // Night Fri 8pm Doors open" give detail "Doors open" and headline "Jazz Night". The detail
        // is cleaned with the unmodified headline first, and headline, detail and post date must
        // all be non-null for these replace calls.
        String tempdetail = this.getScannerData().getDetail();
        tempdetail = tempdetail.replace(this.getScannerData().getHeadline(), "");
        tempdetail = tempdetail.replace(this.getScannerData().getPostDate(), "");
        scannerData.setDetail(tempdetail.trim());
        String tempheader = this.getScannerData().getHeadline();
        tempheader = tempheader.replace(this.getScannerData().getPostDate(), "");
        scannerData.setHeadline(tempheader.trim());

        // Wraps a non-empty locale info, so "fr_FR" becomes "%%fr_FR%%"; calling organize twice on
        // one record would wrap it twice, which nextProcess avoids because each event has a fresh
        // record.
        if (!scannerData.getDateLocaleInfo().isEmpty()) // wrap the locale info in %% markers
        {
            scannerData.setDateLocaleInfo("%%" + scannerData.getDateLocaleInfo() + "%%");
        }
    }

    public void writeToFile(String Url) {
        // Appends one line "url,,headline,,detail" plus a newline to tempString, so "e/1", "Gig"
        // and "Late" give "e/1,,Gig,,Late\n". Nothing is written to disk here, and the text is
        // available only through getTempString.
        tempString += Url + ",,";
        tempString += this.getScannerData().getHeadline() + ",,";
        tempString += this.getScannerData().getDetail();
        tempString += "\n";

    }

    public String getTempString() {
        return tempString;
    }

    /**
     * This override and each one below it return the configuration value as stored, so the Scanner
     * hooks see the per-site settings without copying them.
     */
    @Override
    public String getScannerName() {
        return this.eventConfigurationData.getScannerName();
    }

    @Override
    public boolean isRssFeed() {
        return this.eventConfigurationData.isRssFeed();
    }

    @Override
    public boolean isAuthenticatedWithProxy() {
        // Backed by the configuration's authenticatedProxy flag, which has a different name.
        return this.eventConfigurationData.isAuthenticatedProxy();
    }

    @Override
    public boolean isFollowRedirect() {
        return this.eventConfigurationData.isFollowRedirect();
    }

    @Override
    public boolean isIgnoreContentType() {
        return this.eventConfigurationData.isIgnoreContentType();
    }

    @Override
    public String getRequestMethod() {
        return this.eventConfigurationData.getRequestMethod();
    }

    @Override
    public String getRequestBody() {
        return this.eventConfigurationData.getRequestBody();
    }

    @Override
    public String getCookiesElementSelector() {
        return this.eventConfigurationData.getCookiesElementSelector();
    }

    @Override
    public String getDriverLocation() {
        return this.eventConfigurationData.getDriverLocation();
    }

    @Override
    public boolean isJsonScanner() {
        return this.eventConfigurationData.isJsonScanner();
    }

    @Override
    public String getFurtherLinkSelector() {
        return this.eventConfigurationData.getConfigurationFurtherLinkSelector();
    }

    @Override
    public String getTabSelector() {
        return this.eventConfigurationData.getConfigurationTabSelector();
    }

    @Override
    public String getBlockSelector() {
        return this.eventConfigurationData.getConfigurationBlockSelector();
    }

    @Override
    public String getdetailLinkSelector() {
        // Unlike the field selectors, the detail-link selector is returned without any "%detail%"
        // check.
        return this.eventConfigurationData.getConfigurationDetailLinkSelector();
    }

    @Override
    public String getLoginLinkSelector() {
        return this.eventConfigurationData.getLoginLinkSelector();
    }

    @Override
    public String getEmailOrUsernameSelector() {
        return this.eventConfigurationData.getEmailOrUsernameSelector();
    }

    @Override
    public String getPasswordSelector() {
        return this.eventConfigurationData.getPasswordSelector();
    }

    @Override
    public String getLoginSubmitSelector() {
        return this.eventConfigurationData.getLoginSubmitSelector();
    }

    @Override
    public String getEmailOrUsernameValue() {
        // Both login values are handed over exactly as stored in the configuration, with no
        // encoding.
        return this.eventConfigurationData.getEmailOrUsernameValue();
    }

    @Override
    public String getPasswordValue() {
        return this.eventConfigurationData.getPasswordValue();
    }

    @Override
    public Map<String, String> getRequestHeaders() {
        // Parses "name:value" entries separated by ",,", the format described at requestHeadersCSV.
        String dataCSV=this.eventConfigurationData.getRequestHeadersCSV();
        // Stays empty, which leads to a null result, when dataCSV is null or has no ",,"
        // separator.
        Map<String, String> headersMap = new HashMap<>();
        if (dataCSV != null && dataCSV.contains(",,")) {
            String[] headers = dataCSV.split(",,");
            for (String header : headers) {
                if (header.contains(":")) {
                    // Splits on every colon, so "Referer:a:b" gives three parts and is dropped, as
                    // is "Accept:" with nothing after it. Nothing is trimmed, so "Accept:
                    // text/html" keeps its leading space in the value. A repeated name keeps its
                    // last value.
                    String[] kvPair = header.split(":");
                    if (2 == kvPair.length && !kvPair[0].isEmpty() && !kvPair[1].isEmpty())
                        headersMap.put(kvPair[0], kvPair[1]);
                }
            }
        }
        // Returns null instead of an empty map, so callers must check for null before using the
        // headers.
        return headersMap.isEmpty() ? null : headersMap;
    }
}
