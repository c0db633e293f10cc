/*
 * Stores crawled event pages as database entries. startItemProcess receives an EventScannerData
 * and derives an online flag, a hybrid flag, the venue, postcode, city and start/end dates from
 * its detail HTML and headline. Unless an entry with the same link or title and the same dates
 * already exists, it inserts a row into tblObjectFiles and a linked row into tblObject_3 under the
 * next free ID. The text helpers share configuration from the setters: datumRegex and platzRegex
 * each hold a CSS selector and a regex separated by "%%%". When the scanner data asks for logging,
 * the derived values are only written to the log.
 */
package de.dalvidex.webradar.modules.hwk.help;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import de.dalvidex.webradar.modules.hwk.utils.DateUtils;
import de.dalvidex.webradar.modules.keywords.base.ItemSaver;
import de.dalvidex.webradar.modules.scanner.ScannerData;
import de.dalvidex.webradar.modules.scanner.ScannerProcessStatus;
import de.dalvidex.webradar.modules.scanner.date.DateScanner;
import de.dalvidex.webradar.modules.scanner.event.EventScannerData;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessItemSaver implements ItemSaver {

    private static final Logger logger = LoggerFactory.getLogger(ProcessItemSaver.class);

    /**
     * Patterns are compiled with COMMENTS, so any literal whitespace in them would be ignored. The
     * alternatives are unanchored, so "online", "zoom" or "teams" also match inside longer words,
     * and any match counts as online.
     */
    private final String onlineRegex = "(web\\W*seminar)|(wo:\\W*online)|(webinar)|(online\\W*veranstaltung)|(online)|(zoom)|(teams)";
    /**
     * A match of this phrase in the detail text makes the event count as not online, whatever the
     * headline says. Its spaces are escaped because COMMENTS mode would otherwise drop them.
     */
    private final String notOnlineRegex = "(Web-Seminare\\ zu\\ verschiedenen)";
    /**
     * Parses the date strings that extractDates does not split itself; it can be replaced through
     * setDateScanner.
     */
    DateScanner dateScanner = new DateScanner();

    /**
     * Parent folder IDs for on-site and online events. Both are unboxed when the ParentID column
     * is written, and webinarParentId is dereferenced in isOnline, so both must be set before any
     * item is processed. If the two values are equal, events with no online keyword also count as
     * online.
     */
    private Integer seminarParentId = null;
    private Integer webinarParentId = null;

    /**
     * Fixed column values copied into each tblObjectFiles row; creatororModifierId fills both
     * CreatorID and ModifierID.
     */
    private String contentType = "objectFile";
    private Integer triggerID = 433;
    private Integer creatororModifierId = 34;
    private Integer restrictOwners = 0;
    private String owners = "";
    private String ownersReadOnly = "";
    private String workspaces = "357";
    private Integer tableID = 3;
    private String category = "";
    private Integer isSearchable = 1;
    private String language="de_DE";
    private Integer webUserID = 0;
    private String className = "we_objectFile";
    private String charset = "UTF-8";
    private String path = "";
    /**
     * Written unchanged to select_Zuordnung_Handwerkskammer of each tblObject_3 row.
     */
    private String welcheHWK = "";
    private String ofDocumentTable = "tblObjectFiles";
    /**
     * Both fields hold "selector %%% regex" (see preprocessConfigText); an empty or malformed
     * value gives an empty selector and an empty regex. If datumRegex contains "Uhr", extractDates
     * switches to its own date-and-time splitting.
     */
    private String datumRegex = "";
    private String platzRegex = "";

    /**
     * Connection settings; a new pool is built from them for every item that reaches the save
     * step.
     */
    private String jdbcUrl = null;
    private String userName = null;
    private String psw = null;

    public void setDatumRegex(String datumRegex){
        this.datumRegex = datumRegex;
    }

    public void setPlatzRegex(String platzRegex){
        this.platzRegex = platzRegex;
    }


    public void setSeminarParentId(Integer seminarParentId) {
        this.seminarParentId = seminarParentId;
    }

    public void setWebinarParentId(Integer webinarParentId) {
        this.webinarParentId = webinarParentId;
    }

    public void setDateScanner(DateScanner dateScanner) {
        this.dateScanner = dateScanner;
    }

    public void setTriggerID(Integer triggerID) {
        this.triggerID = triggerID;
    }

    public void setCreatororModifierId(Integer creatororModifierId) {
        this.creatororModifierId = creatororModifierId;
    }

    public void setRestrictOwners(Integer restrictOwners) {
        this.restrictOwners = restrictOwners;
    }

    public void setWorkspaces(String workspaces) {
        this.workspaces = workspaces;
    }

    public void setTableID(Integer tableID) {
        this.tableID = tableID;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setIsSearchable(Integer isSearchable) {
        this.isSearchable = isSearchable;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * Prefix for the Path column of on-site events. The date-title slug is appended directly, so
     * the prefix needs its own trailing separator.
     */
    public void setPath(String path){
        this.path = path;
    }

    public void setWelcheHWK(String welcheHWK) {
        this.welcheHWK = welcheHWK;
    }

    public void setJdbcUrl(String jdbcUrl) {
        this.jdbcUrl = jdbcUrl;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPsw(String psw) {
        this.psw = psw;
    }

    @Override
    public void startItemProcess(String[] fetchedText, String url, Date date, ScannerProcessStatus spStatus) {

    }

    /**
     * Expects an EventScannerData, so any other ScannerData fails the cast. Items with an empty
     * headline or detail are only logged. Otherwise the item is either logged or saved, and the
     * new-element count in spStatus grows by one for each logged or inserted item, but not for
     * duplicates or failures.
     */
    @Override
    public void startItemProcess(ScannerData scannerData, String url, Date scanDate, ScannerProcessStatus spStatus) {

        EventScannerData ed = (EventScannerData) scannerData;
        if(isValidScannerData(ed)){

            // Logging mode skips the database entirely but still counts the item as new.
            if(ed.isLogToConsole() || ed.isLogToserver()){

                logToConsole(ed,url);
                spStatus.setNewElement(spStatus.getNewElement()+1);
            }
            else {

                // Each derived value feeds the next: the venue text gives the postcode, both give
                // the city, and the city plus the online flag decide hybrid.
                boolean isOnline = isOnline(ed.getDetail(), ed.getHeadline());
                String platz = getPlatz(ed.getDetail());
                Integer plz = getPlZ(platz);
                String stadt = getStadt(platz, plz, isOnline);
                boolean isHybrid = isHybrid(ed.getDetail(), ed.getHeadline(), isOnline, stadt);
                Date[] dates = extractDates(ed);
                Date sDate = dates[0];
                Date eDate = dates[1];

                // If either parsed date is missing, both fall back to the post date, so a
                // half-parsed range becomes a one-day entry.
                if (sDate == null || eDate == null) {
                    String date = ed.getPostDate();
                    sDate = DateUtils.convertStringToDate(date);
                    eDate = sDate;
                }
                // The dates are still null here only when the post date could not be converted
                // either; such items are logged in the else branch and skipped.
                if (sDate != null && eDate != null) {
                    HikariConfig config = new HikariConfig();
                    config.setJdbcUrl(jdbcUrl);
                    config.setUsername(userName);
                    config.setPassword(psw);
                    // Closing the pool at the end of this block ends the connections it handed
                    // out.
                    try (HikariDataSource dataSource = new HikariDataSource(config)) {
                        Connection connection = dataSource.getConnection();
                        // look for an existing entry by registration link, source link or title
                        String selectQuery = "SELECT OF_ID FROM tblObject_3 WHERE text_anmeldenUrl = ? AND date_Veranstaltungsbeginn = ? AND date_Veranstaltungsende = ?";
                        PreparedStatement preparedStatement = connection.prepareStatement(selectQuery);
                        preparedStatement.setString(1, ed.getRegLink());
                        // Dates are compared as Unix seconds, the same unit the insert below
                        // writes, so a duplicate must match both start and end to the second.
                        preparedStatement.setLong(2, sDate.getTime() / 1000L);
                        preparedStatement.setLong(3, eDate.getTime() / 1000L);
                        ResultSet resultSet = preparedStatement.executeQuery();
                        if (resultSet.next()) {
                            logger.info("#1 Already in DB with ID <- " + resultSet.getInt(1));
                            logger.info("#1 Event source link:\n" + url);
                            logger.info("#1 Event Reg Link:\n" + ed.getRegLink());
                            logger.info("#1 Start Date:\n" + sDate);
                            logger.info("#1 End Date:\n" + eDate);
                        } else {
                            // Second check: the page URL against the registration-link column.
                            selectQuery = "SELECT OF_ID FROM tblObject_3 WHERE text_anmeldenUrl = ? AND date_Veranstaltungsbeginn = ? AND date_Veranstaltungsende = ?";
                            preparedStatement = connection.prepareStatement(selectQuery);
                            preparedStatement.setString(1, url);
                            preparedStatement.setLong(2, sDate.getTime() / 1000L);
                            preparedStatement.setLong(3, eDate.getTime() / 1000L);
                            resultSet = preparedStatement.executeQuery();
                            if (resultSet.next()) {
                                logger.info("#2 Already in DB with ID <- " + resultSet.getInt(1));
                                logger.info("#2 Event source link:\n" + url);
                                logger.info("#2 Event Reg Link:\n" + ed.getRegLink());
                                logger.info("#2 Start Date:\n" + sDate);
                                logger.info("#2 End Date:\n" + eDate);
                            } else {
                                // The third and fourth checks search the source-URL column, first
                                // with the registration link and then with the page URL.
                                selectQuery = "SELECT OF_ID FROM tblObject_3 WHERE text_sourceUrl = ? AND date_Veranstaltungsbeginn = ? AND date_Veranstaltungsende = ?";
                                preparedStatement = connection.prepareStatement(selectQuery);
                                preparedStatement.setString(1, ed.getRegLink());
                                preparedStatement.setLong(2, sDate.getTime() / 1000L);
                                preparedStatement.setLong(3, eDate.getTime() / 1000L);
                                resultSet = preparedStatement.executeQuery();
                                if (resultSet.next()) {
                                    logger.info("#3 Already in DB with ID <- " + resultSet.getInt(1));
                                    logger.info("#3 Event source link:\n" + url);
                                    logger.info("#3 Event Reg Link:\n" + ed.getRegLink());
                                    logger.info("#3 Start Date:\n" + sDate);
                                    logger.info("#3 End Date:\n" + eDate);
                                } else {
                                    selectQuery = "SELECT OF_ID FROM tblObject_3 WHERE text_sourceUrl = ? AND date_Veranstaltungsbeginn = ? AND date_Veranstaltungsende = ?";
                                    preparedStatement = connection.prepareStatement(selectQuery);
                                    preparedStatement.setString(1, url);
                                    preparedStatement.setLong(2, sDate.getTime() / 1000L);
                                    preparedStatement.setLong(3, eDate.getTime() / 1000L);
                                    resultSet = preparedStatement.executeQuery();
                                    if (resultSet.next()) {
                                        logger.info("#4 Already in DB with ID <- " + resultSet.getInt(1));
                                        logger.info("#4 Event source link:\n" + url);
                                        logger.info("#4 Event Reg Link:\n" + ed.getRegLink());
                                        logger.info("#4 Start Date:\n" + sDate);
                                        logger.info("#4 End Date:\n" + eDate);
                                    } else {
                                        // The last check uses the headline as the title. A hit in
                                        // any of the five checks stops the insert.
                                        selectQuery = "SELECT OF_ID FROM tblObject_3 WHERE text_Titel = ? AND date_Veranstaltungsbeginn = ? AND date_Veranstaltungsende = ?";
                                        preparedStatement = connection.prepareStatement(selectQuery);
                                        preparedStatement.setString(1, ed.getHeadline());
                                        preparedStatement.setLong(2, sDate.getTime() / 1000L);
                                        preparedStatement.setLong(3, eDate.getTime() / 1000L);
                                        resultSet = preparedStatement.executeQuery();
                                        if (resultSet.next()) {
                                            logger.info("#5 Already in DB with ID <- " + resultSet.getInt(1));
                                            logger.info("#5 Event source link:\n" + url);
                                            logger.info("#5 Event Reg Link:\n" + ed.getRegLink());
                                            logger.info("#5 Start Date:\n" + sDate);
                                            logger.info("#5 End Date:\n" + eDate);
                                        } else {

                                            {
                                                // The next ID is MAX(ID)+1 from tblObjectFiles. On
                                                // an empty table MAX is SQL NULL, getInt returns 0,
                                                // and the ID becomes 1. The same ID becomes OF_ID of
                                                // the tblObject_3 row, which links the two inserts.
                                                int last_id = 1;
                                                // first get OF_ID
                                                String maxIdQuery = "SELECT MAX(ID) from tblObjectFiles";
                                                resultSet = connection.createStatement().executeQuery(maxIdQuery);

                                                if (resultSet.next()) {
                                                    last_id = resultSet.getInt(1) + 1;
                                                }

                                                {
                                                    String insertQueryObjectFiles = "INSERT INTO tblObjectFiles (ID,ParentID,Filename,ContentType,Creation_Date,Mod_Date,Publish_Date," +
                                                            "Path,Url,TriggerID,CreatorID,ModifierID,RestrictOwners,Owners,OwnersReadOnly,Workspaces," +
                                                            "TableID,Category,IsSearchable,Language,WebUserID,ClassName,Charset" +
                                                            ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

                                                    preparedStatement = connection.prepareStatement(insertQueryObjectFiles);
                                                    preparedStatement.setInt(1, last_id);
                                                    // Online events go under webinarParentId, others
                                                    // under seminarParentId. A null ID throws on
                                                    // unboxing, and the item then ends in the catch
                                                    // below.
                                                    preparedStatement.setInt(2, isOnline ? webinarParentId:seminarParentId);
                                                    // Filename gets the date-first slug and Url the
                                                    // date-last slug. For example, the headline "Größe &
                                                    // Maß" gives "yyyy-MM-dd-groesse-_-mass" and
                                                    // "groesse-_-mass-yyyy-MM-dd", with the start date
                                                    // filled in.
                                                    preparedStatement.setString(3, getDateWithTitle(sDate, ed.getHeadline(), false));
                                                    preparedStatement.setString(4, contentType);
                                                    // The creation, modification and publish stamps are
                                                    // now, now plus 5 s and now plus 10 s.
                                                    preparedStatement.setDate(5, getCreationDate());
                                                    preparedStatement.setDate(6, getModDate());
                                                    preparedStatement.setDate(7, getPublishDate());
                                                    preparedStatement.setString(8, getPathInfo(isOnline, sDate, ed.getHeadline()));
                                                    preparedStatement.setString(9, getTitleWithDate(sDate, ed.getHeadline()));
                                                    preparedStatement.setInt(10, triggerID);
                                                    preparedStatement.setInt(11, creatororModifierId);
                                                    preparedStatement.setInt(12, creatororModifierId);
                                                    preparedStatement.setInt(13, restrictOwners);
                                                    preparedStatement.setString(14, owners);
                                                    preparedStatement.setString(15, ownersReadOnly);
                                                    preparedStatement.setString(16, workspaces);
                                                    preparedStatement.setInt(17, tableID);
                                                    preparedStatement.setString(18, category);
                                                    preparedStatement.setInt(19, isSearchable);
                                                    preparedStatement.setString(20, language);
                                                    preparedStatement.setInt(21, webUserID);
                                                    preparedStatement.setString(22, className);
                                                    preparedStatement.setString(23, charset);
                                                    int result = preparedStatement.executeUpdate();
                                                    Thread.sleep(3000);
                                                    // The linked row is written only when the first
                                                    // insert reported a changed row, so the count grows
                                                    // only after both inserts have run.
                                                    if (result > 0) {

                                                        String insertQueryObj = "INSERT INTO  tblObject_3 (OF_ID,OF_DocumentTable,text_Titel," +
                                                                "date_Veranstaltungsbeginn,date_Veranstaltungsende,int_PLZ_Veranstaltungsort," +
                                                                "input_Stadt_Veranstaltungsort," +
                                                                "input_Strasse_Gebaeude_Raum_Veranstaltungsort,text_Kurzbeschreibung,text_Beschreibung," +
                                                                "text_Anmeldung_Kontakt,date_Anmeldung_moeglich_bis,input_Anmeldung_mit_Mailformular," +
                                                                "checkbox_Online_Veranstaltung,select_Zuordnung_Handwerkskammer," +
                                                                "text_anmeldenUrl, text_sourceUrl,checkbox_Hybride_Veranstaltung" +
                                                                ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

                                                        preparedStatement = connection.prepareStatement(insertQueryObj);
                                                        preparedStatement.setInt(1, last_id);
                                                        preparedStatement.setString(2, ofDocumentTable);
                                                        preparedStatement.setString(3, ed.getHeadline());

                                                        // Start and end are written as whole Unix seconds;
                                                        // for example, a Date holding 5,500 ms is written as
                                                        // 5.
                                                        preparedStatement.setLong(4, sDate.getTime() / 1000L);
                                                        preparedStatement.setLong(5, eDate.getTime() / 1000L);
                                                        // The postcode is 0 when getPlZ found no five-digit
                                                        // number.
                                                        preparedStatement.setInt(6, plz);
                                                        // Same value as stadt above, computed again from the
                                                        // same inputs.
                                                        preparedStatement.setString(7, getStadt(platz, plz, isOnline));
                                                        preparedStatement.setString(8, platz);
                                                        preparedStatement.setString(9, ed.getShortDetail());
                                                        preparedStatement.setString(10, ed.getDetail());
                                                        // Contact, mail form and registration deadline come
                                                        // from helpers that return empty text or 0 for every
                                                        // input.
                                                        preparedStatement.setString(11, getAnmeldungKontakt());

                                                        preparedStatement.setLong(12, getDateAnmeldung(ed.getDetail()));
                                                        preparedStatement.setString(13, getAnmeldungMailFormular());
                                                        preparedStatement.setBoolean(14, isOnline);
                                                        preparedStatement.setNString(15, welcheHWK);

                                                        preparedStatement.setString(16, ed.getRegLink());
                                                        preparedStatement.setString(17, url);
                                                        preparedStatement.setBoolean(18, isHybrid);

                                                        preparedStatement.executeUpdate();
                                                        spStatus.setNewElement(spStatus.getNewElement()+1);
                                                        logger.info("successfully added url <- " + url);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (SQLException | InterruptedException e) {
                        logger.error("for Url <- " + url + "\n", e);
                        e.printStackTrace();
                    } catch (Exception e) {
                        logger.error("for Url <- " + url + "\n", e);
                        e.printStackTrace();
                    }
                } else {
                    logger.error("For Event source link:\n" + url);
                    logger.error("For Event Reg Link:\n" + ed.getRegLink());
                    logger.error("either start <- " + sDate + " or end date <- " + eDate + " is null");
                }
            }
        }else {
            logger.error("scanned data is not valid at url <- " + url);
        }
    }

    /**
     * Ten seconds after the current time, which places it after both the creation and the
     * modification stamps.
     */
    private java.sql.Date getPublishDate() {
        return new java.sql.Date(System.currentTimeMillis()+10000L);

    }

    private java.sql.Date getModDate() {
        return new java.sql.Date(System.currentTimeMillis()+5000L);

    }

    private java.sql.Date getCreationDate() {
        return new java.sql.Date(System.currentTimeMillis());
    }

    /**
     * Returns {start, end}, and either may be null. Text without a comma arrives split on " - ",
     * and each of two parts goes to the DateScanner. A single part goes either through the
     * built-in splitter below or to the DateScanner twice, with different time hints.
     */
    private Date[] extractDates(EventScannerData ed) {
        Date[] dates = {null,null};
        String[] datesStr = getstartAndEndDate(ed.getDetail());
//        datesStr might contain startDate and endDate or startDateEndDate
        if(datesStr==null){
            logger.error("not Valid Date");
        }else if(datesStr.length==2){
            dates[0] = dateScanner.getDateFormString(datesStr[0], ed.getDateLocaleInfo(), "um.*?uhr");
            // The end part uses the "bis … uhr" hint when it contains "bis", otherwise the same
            // "um … uhr" hint as the start.
            dates[1] = dateScanner.getDateFormString(datesStr[1], ed.getDateLocaleInfo(), datesStr[1].contains("bis") ? "bis.*?uhr" : "um.*?uhr");
        }else if(datesStr.length==1){
            String startDateStr = "";
            String endDateStr = "";
            // The built-in splitter runs when the configured date rule mentions "Uhr" or the text
            // contains "info:". When the text had a comma it was not lowercased, so this check
            // sees the original case.
            if((datumRegex!=null && datumRegex.contains("Uhr")) || (datesStr[0].contains("info:"))){
                // Normalizes the text to "dates,times": "uhr" is removed, "info:" becomes a comma
                // and "bis" becomes a dash. For example, "D1 bis D2, T1 bis T2 Uhr" splits into
                // "d1 - d2" and " t1 - t2 ". More than one comma gives more than two parts, and
                // then no date is set.
                String[] dateUndTimes =  datesStr[0].toLowerCase().replace("uhr","").replace("info:",",").replace("bis", "-").split(",");
                if(dateUndTimes.length==2){
                    String[] dts = dateUndTimes[0].split("–|-");
                    String[] times = dateUndTimes[1].split("–|-");
                    // D1/D2 with T1/T2 gives "D1 T1" and "D2 T2". One date with T1/T2 gives the
                    // same day twice, and one date with one time gives equal start and end. Any
                    // other combination leaves both strings empty and both dates null.
                    if(dts.length==2 && times.length==2){
                        startDateStr = dts[0].trim() + " " +times[0].trim();
                        endDateStr = dts[1].trim() + " " +times[1].trim();
                    }
                    else if(dts.length==1 && times.length==2){
                        startDateStr = dts[0].trim() + " " +times[0].trim();
                        endDateStr = dts[0].trim() + " " +times[1].trim();
                    }
                    else if(dts.length==1 && times.length==1){
                        startDateStr = dts[0].trim() + " " +times[0].trim();
                        endDateStr = dts[0].trim() + " " +times[0].trim();
                    }
                }else if(dateUndTimes.length==1){
                    String[] dts = dateUndTimes[0].split("–|-");
                    String[] times = {"00:00","00:00"};
                    if(dts.length==2){
                        startDateStr = dts[0].trim() + " " +times[0].trim();
                        endDateStr = dts[1].trim() + " " +times[1].trim();
                    }
                    else if(dts.length==1){
                        startDateStr = dts[0].trim() + " " +times[0].trim();
                        endDateStr = dts[0].trim() + " " +times[1].trim();
                    }
                }
                if(!startDateStr.isEmpty() && !endDateStr.isEmpty()) {
                    // The formats are tried in order and the first one that parses wins.
                    // SimpleDateFormat.parse reads only a leading prefix, so longer text can still
                    // match. The "H" forms accept an hour without minutes, and the German forms
                    // accept month names.
                    SimpleDateFormat[] formatters = {
                            new SimpleDateFormat("dd.MM.yyyy HH:mm"),
                            new SimpleDateFormat("dd.MM.yyyy H"),
                            new SimpleDateFormat("dd. MMMM yyyy HH:mm", Locale.GERMAN),
                            new SimpleDateFormat("dd. MMMM yyyy HH.mm", Locale.GERMAN),
                            new SimpleDateFormat("dd. MMMM yyyy H", Locale.GERMAN)
                    };

                    boolean isFound = false;
                    for (SimpleDateFormat format : formatters) {
                        if (isFound)
                            break;
                        try {
                            // A parse error is swallowed so the next format is tried; if every
                            // format fails, the start stays null while the end is still tried.
                            dates[0] = format.parse(startDateStr);
                            isFound = true;
                        } catch (Exception ignored) {

                        }
                    }
                    isFound = false;
                    for (SimpleDateFormat format : formatters) {
                        if (isFound)
                            break;
                        try {
                            dates[1] = format.parse(endDateStr);
                            isFound = true;
                            // Returns as soon as an end date parses. Falling through to the final
                            // return means no format matched the end.
                            return dates;
                        } catch (Exception ignored) {

                        }
                    }
                }
            }else {
                // The whole single string goes to the DateScanner twice: with a "von … uhr" hint
                // for the start when "von" is present, and a "bis … uhr" hint for the end when
                // "bis" is present.
                dates[0] = dateScanner.getDateFormString(datesStr[0], ed.getDateLocaleInfo(), datesStr[0].contains("von") ? "von.*?uhr" : "um.*?uhr");
                dates[1] = dateScanner.getDateFormString(datesStr[0], ed.getDateLocaleInfo(), datesStr[0].contains("bis") ? "bis.*?uhr" : "um.*?uhr");
            }
        }else {
            logger.error("not Valid Date");
        }

        return  dates;
    }

    /**
     * Derives the same values as a save and logs them instead. Unlike startItemProcess, it falls
     * back to the post date only when the start is missing, so an unparsed end is logged as null.
     */
    private void logToConsole(EventScannerData eventData, String url) {
        boolean isOnline = isOnline(eventData.getDetail(),eventData.getHeadline());
        String platz = getPlatz(eventData.getDetail());
        Integer plz = getPlZ(platz);
        String stadt = getStadt(platz,plz,isOnline);
        boolean isHybrid = isHybrid(eventData.getDetail(),eventData.getHeadline(), isOnline,stadt);
        logger.info("Event url:\n"+url);
        logger.info("Event Reg Link:\n"+eventData.getRegLink());
        logger.info("Online Event:\n"+isOnline);
        logger.info("Hybrid Event:\n"+isHybrid);
        logger.info("Header:\n"+eventData.getHeadline());
        logger.info("Event Short Description:\n"+eventData.getShortDetail());
        logger.info("Html Text:\n"+eventData.getDetail());
        logger.info("Event platz:\n"+platz);
        logger.info("Event plz:\n"+plz);
        logger.info("Event Stadt:\n"+stadt);

        Date[] dates = extractDates(eventData);
        Date sDate = dates[0];
        Date eDate = dates[1];

        if(sDate==null){
            String date = eventData.getPostDate();
            sDate = DateUtils.convertStringToDate(date);
            eDate = sDate;
        }

        logger.info("Start Date:\n" + sDate);
        logger.info("End Date:\n" + eDate);
        logger.info("\n");

    }
    private long getDateAnmeldung(String detail) {
            return 0L;

    }

    private String getAnmeldungMailFormular() {
        return "";
    }

    private String getAnmeldungKontakt() {
        return "";
    }
    /**
     * Valid means a non-empty headline and detail; null values are not checked and throw here.
     */
    private boolean isValidScannerData(EventScannerData eventScannerData) {
        return !eventScannerData.getHeadline().isEmpty() && !eventScannerData.getDetail().isEmpty();
    }

    /**
     * The detail HTML is first reduced to plain text. The exclusion phrase in that text makes the
     * result false at once. Otherwise an online keyword in the detail text, and then in the
     * headline, makes it true. With no keyword anywhere, the result is true only when both parent
     * IDs are equal.
     */
    public boolean isOnline(String detailHtmlTxt, String headlineTxt) {
        String tempText = getParsedText(null, detailHtmlTxt);
        Pattern pattern = Pattern.compile(notOnlineRegex, Pattern.CASE_INSENSITIVE + Pattern.COMMENTS + Pattern.MULTILINE + Pattern.UNICODE_CASE);
        Matcher matcher = pattern.matcher(tempText);
        if (matcher.find()) {
            tempText = "";
        } else {
            pattern = Pattern.compile(onlineRegex, Pattern.CASE_INSENSITIVE + Pattern.COMMENTS + Pattern.MULTILINE + Pattern.UNICODE_CASE);
            matcher = pattern.matcher(tempText);
            if (matcher.find()) {
                tempText = matcher.group(0);
            } else {
                matcher = pattern.matcher(headlineTxt);
                if (matcher.find()) {
                    tempText = matcher.group(0);
                } else {
                    if(webinarParentId.equals(seminarParentId)){
                        tempText = "yes";
                    }
                    else {
                        tempText = "";
                    }
                }
            }

        }
        return !tempText.isEmpty();
    }

    /**
     * True when "hybrid" appears in the detail text or the headline, or when the event is online
     * but a real city was found. getStadt returns "Online" only for online events that have no
     * parsed city.
     */
    private boolean isHybrid(String detailHtmlTxt, String headlineTxt, boolean isOnline, String stadt) {
        String tempText = getParsedText(null, detailHtmlTxt);
        if(tempText!=null && tempText.toLowerCase().contains("hybrid"))
            return true;
        if(headlineTxt.toLowerCase().contains("hybrid"))
            return true;
        if(isOnline && !stadt.contains("Online")){
            return true;
        }
        return false;
    }

    /**
     * With a selector, the texts of all matching elements are joined. A null or empty selector
     * takes the text of the whole document.
     */
    private String getParsedText(String cssQuery, String htmlText) {
        String tempParsedText = "";
        Document doc = Jsoup.parse(htmlText);
        if (cssQuery!=null && !cssQuery.isEmpty()) {
            Elements elms = doc.select(cssQuery);
            tempParsedText = elms.text();
        } else {
            tempParsedText = doc.text();
        }

        return tempParsedText;
    }
    private String getTitleWithDate(Date date, String title) {
        return getDateWithTitle(date,title,true);
    }

    /**
     * Online events always go under the fixed Web-Seminare folder, and all others under the
     * configured path.
     */
    private String getPathInfo(boolean isOnline, Date date, String title) {
        String temp = "";
        if(isOnline){
            temp = "/Veranstaltungen/HWK-CRAWLER/Web-Seminare/"+getDateWithTitle(date,title,false);
        }
        else {
            temp = this.path +getDateWithTitle(date,title,false);
        }
        return temp;
    }

    /**
     * Builds a URL-friendly slug: the title is lowercased, spaces become dashes, umlauts and ß are
     * spelled out, and every remaining character other than letters, digits, dot and dash becomes
     * "_". A null or empty title gives "" and no date.
     */
    private String getDateWithTitle(Date date, String title, boolean isDateEnd) {
        String temp = "";
        if(title!=null){
            temp = title.toLowerCase().replaceAll(" ","-")
                    .replaceAll("ä", "ae")
                    .replaceAll("ö", "oe")
                    .replaceAll("ü", "ue")
                    .replaceAll("ß", "ss");
            temp = temp.replaceAll("[^a-zA-Z0-9.-]", "_");
        }
        // The date is added only to a non-empty slug: after it when isDateEnd is true, before it
        // otherwise.
        if(date!=null & !temp.isEmpty()) {
            String pattern = "yyyy-MM-dd";
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
            if (isDateEnd) {
                temp = temp +"-" + simpleDateFormat.format(date);
            } else {
                temp = simpleDateFormat.format(date)+"-"+temp;
            }
        }

        return temp;
    }

    /**
     * Takes the text from the first five-digit run to the end of that line and removes the
     * zero-padded postcode. For example, "Hauptstr. 1, 01234 Musterstadt" with plz 1234 gives
     * "Musterstadt". getPlZ returns 0 rather than null when it finds no digits, and then this
     * match fails too. An empty result becomes "Online" for online events.
     */
    private String getStadt(String text, Integer plz, boolean isOnline) {
        String tempText = "";
        if(plz!=null) {
            Pattern pattern = Pattern.compile("\\d{5}.*", Pattern.CASE_INSENSITIVE + Pattern.COMMENTS + Pattern.MULTILINE + Pattern.UNICODE_CASE);
            Matcher matcher = pattern.matcher(text);
            if (matcher.find()) {
                tempText = matcher.group(0).replace(String.format("%05d", plz), "").trim();
            }
        }
        if(tempText.isEmpty() && isOnline)
            tempText = "Online";
        return  tempText;
    }

    /**
     * Returns the first five-digit run as an Integer, or 0 if there is none. A leading zero is
     * lost, so "01234" gives 1234.
     */
    private Integer getPlZ(String text) {
        Integer value = 0;
        String tempText = "";
        Pattern pattern = Pattern.compile("\\d{5}", Pattern.CASE_INSENSITIVE + Pattern.COMMENTS + Pattern.MULTILINE + Pattern.UNICODE_CASE);
        Matcher matcher  = pattern.matcher(text);
        if(matcher.find()){
            tempText = matcher.group(0).trim();
            try{
                value = Integer.valueOf(tempText);
            }
            catch (Exception ignored){}
        }
        return value;
    }

    /**
     * The platzRegex selector picks the text, and capture group 1 of the first regex match,
     * trimmed, becomes the venue. The configured regex therefore needs a capture group. An empty
     * config or no match gives "".
     */
    private String getPlatz(String detailHtmlText) {
        String[] values = preprocessConfigText(platzRegex);
        String tempText = getParsedText(values[0], detailHtmlText);
        Pattern pattern  = Pattern.compile(values[1], Pattern.CASE_INSENSITIVE + Pattern.COMMENTS + Pattern.MULTILINE + Pattern.UNICODE_CASE);
        Matcher matcher = pattern.matcher(tempText);
        if(matcher.find() && !values[1].isEmpty()){
            String mtch = matcher.group(1);
            tempText =  mtch.trim();
        }
        else {
            tempText = "";
        }
        return tempText;
    }

    /**
     * Applies datumRegex, keeps the first match, and cuts everything from "info: weiterer termin:"
     * onward. With no match or an empty regex, the whole selected text is used. Text without a
     * comma is lowercased and split on " - ". Text with a comma is returned unchanged as a single
     * element.
     */
    private String[] getstartAndEndDate(String detailHtmlText) {
        String[] values = preprocessConfigText(datumRegex);
        String tempText = getParsedText(values[0], detailHtmlText);
        logger.info("date String <- "+tempText);
        Pattern pattern = Pattern.compile(values[1], Pattern.CASE_INSENSITIVE + Pattern.COMMENTS + Pattern.MULTILINE + Pattern.UNICODE_CASE);
        Matcher matcher = pattern.matcher(tempText);
        List<String> allMatches = new ArrayList<>();
        while (matcher.find()) {
            allMatches.add(matcher.group());
        }
        if(allMatches.size()>0 && !values[1].isEmpty()){ // zum ersten Datum gehen
            tempText = allMatches.get(0);
            if(tempText.contains("info: weiterer termin:")){
                tempText = tempText.replaceAll("info: weiterer termin:.*","");
            }
        }
        if(tempText!=null) {
            if (!tempText.contains(","))
                return tempText.toLowerCase().split(" - ");
            else {
                String[] temp = new String[1];
                temp[0] = tempText;
                return temp;
            }
        }
        else
            return null;
    }

    /**
     * Splits "selector %%% regex" into two trimmed halves, so "div.termin %%% (\d{5}.*)" gives
     * "div.termin" and "(\d{5}.*)". Text that does not split into exactly two parts, such as
     * "a%%%", gives two empty strings.
     */
    private String[] preprocessConfigText(String configText) {
        String[] tempValues = {"",""};
        String[] splitTexts = configText.split("%%%");
        if(splitTexts.length==2){
            tempValues[0] = splitTexts[0].trim();
            tempValues[1] = splitTexts[1].trim();
        }
        return tempValues;
    }
}
