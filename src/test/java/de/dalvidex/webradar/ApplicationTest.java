/*
 * Runs the whole program through Application.main and EventScannerProcess against the fixed-port
 * TestSite, the configured database and a GreenMail SMTP server. Each test first empties both
 * event tables and the mailboxes, so stored rows and mails come only from that test. rows joins
 * each event with its file record, in insertion order, and flattens it into one comparable string.
 */
package de.dalvidex.webradar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import de.dalvidex.FreshClasses;
import de.dalvidex.TestSite;
import de.dalvidex.webradar.modules.hwk.EmailSender;
import de.dalvidex.webradar.modules.hwk.EventScannerProcess;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The program as its user starts it: the shipped newsConfig.json against the sample site on
 * localhost:18080, the database of config.properties and GreenMail on the port of mail.properties.
 */
class ApplicationTest {

    private static TestSite site;
    private static GreenMail greenMail;

    @BeforeAll
    static void start() throws Exception {
        // Fixed port, because the shipped configuration names localhost:18080.
        site = new TestSite(18080);
        greenMail = new GreenMail(ServerSetupTest.SMTP);
        greenMail.start();
    }

    @AfterAll
    static void stop() {
        greenMail.stop();
        site.close();
    }

    @BeforeEach
    void clear() throws Exception {
        // Both tables are cleared before each test; rows() joins them, so a leftover row in either
        // one would skew the result.
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            statement.executeUpdate("DELETE FROM tblObject_3");
            statement.executeUpdate("DELETE FROM tblObjectFiles");
        }
        greenMail.purgeEmailFromAllMailboxes();
    }

    @Test
    void productionRunStoresEachEventOnceAndSkipsTheDisabledEntry() throws Exception {
        Application.main(new String[0]);

        List<String> rows = rows();
        // Each row is title|parent|online|hybrid|postcode|city|start|end|registration|source.
        // Parent 101 marks the seminar and 102 the online events, an online event without a
        // postcode is stored with 0 and "Online", and a date-only range starts at midnight.
        assertEquals(List.of(
                "Meisterkurs Holztechnik|101|0|0|12345|Musterstadt|" + seconds("12.03.2027 09:00") + "|" + seconds("12.03.2027 16:00")
                        + "|http://localhost:18080/anmeldung.html?kurs=holztechnik|http://localhost:18080/kurs-holztechnik.html",
                "Web-Seminar Buchhaltung|102|1|0|0|Online|" + seconds("14.04.2027 18:00") + "|" + seconds("14.04.2027 19:30")
                        + "|http://localhost:18080/anmeldung.html?kurs=buchhaltung|http://localhost:18080/seminar-buchhaltung.html",
                "Workshop Energieberatung|102|1|1|54321|Beispielstadt|" + seconds("05.05.2027 00:00") + "|" + seconds("06.05.2027 00:00")
                        + "|http://localhost:18080/anmeldung.html?kurs=energie|http://localhost:18080/workshop-energie.html"),
                rows);

        // A second run on the same site must add nothing, so each event is stored once.
        Application.main(new String[0]);
        assertEquals(rows, rows());
    }

    @Test
    void statusMailCarriesFoundAndNewCountsOfEachPage() throws Exception {
        Application.main(new String[0]);

        MimeMessage[] messages = greenMail.getReceivedMessages();
        // One status mail per run covers every scanned page.
        assertEquals(1, messages.length);
        assertEquals("Webradar Scanner Status", messages[0].getSubject());
        String mail = GreenMailUtil.getWholeMessage(messages[0]);
        // The wording follows the count: 2 gives "Veranstaltungen" and 1 gives "Veranstaltung".
        assertTrue(mail.contains("<b>HwK:</b> http://localhost:18080/index.html<br><b>Scanner Status:</b> finished"
                + "<br><b>gefunden Veranstaltungen:</b> 2<br><b>neue Veranstaltungen:</b> 2"), mail);
        assertTrue(mail.contains("<b>HwK:</b> http://localhost:18080/seite2.html<br><b>Scanner Status:</b> finished"
                + "<br><b>gefunden Veranstaltung:</b> 1<br><b>neue Veranstaltung:</b> 1"), mail);
        // The disabled archive entry is neither scanned nor reported.
        assertFalse(mail.contains("archiv"), mail);

        // settings without the auth and starttls keys leave those off
        greenMail.purgeEmailFromAllMailboxes();
        // Removes every line whose key starts with email.auth from the shipped settings.
        String settings = new String(ApplicationTest.class.getResourceAsStream("/scanner/config/mail.properties").readAllBytes(),
                StandardCharsets.UTF_8).replaceAll("email\\.auth.*\n", "");
        // Fresh static state makes EmailSender read the altered properties, not those already
        // loaded by main.
        try (FreshClasses withSettings = new FreshClasses(Map.of("scanner/config/mail.properties", settings))) {
            withSettings.call(EmailSender.class.getName(), "send", "<p>ohne Schalter</p>");
        }
        assertEquals(1, greenMail.getReceivedMessages().length);
    }

    @Test
    void debugModeLogsOnlyEnableTestEntriesWithoutTheFiveFlagsAndStoresNothing() throws Exception {
        // The second argument turns on debug mode; debugConfig.json is read instead of the
        // production config.
        String log = TestSite.log(() -> new EventScannerProcess().startScanning("/scanner/debugConfig.json", true));

        assertTrue(log.contains("Header:\nMeisterkurs Holztechnik"), log);
        assertTrue(log.contains("Header:\nWorkshop Energieberatung"), log);
        assertTrue(log.contains("Event Reg Link:\nhttp://localhost:18080/anmeldung.html?kurs=energie"), log);
        assertTrue(log.contains("Der Workshop findet hybrid statt"), log);
        assertFalse(log.contains("Archivkurs"), log);
        // Debug runs only log, so the database stays empty.
        assertEquals(List.of(), rows());
    }

    private static long seconds(String date) throws Exception {
        // Epoch seconds in the default time zone, matching the stored date columns.
        return new SimpleDateFormat("dd.MM.yyyy HH:mm").parse(date).getTime() / 1000L;
    }

    private static List<String> rows() throws Exception {
        List<String> rows = new ArrayList<>();
        // Ordering by OF_ID gives the order in which the events were saved.
        try (Connection connection = connect(); Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery("SELECT o.text_Titel, f.ParentID, o.checkbox_Online_Veranstaltung,"
                     + " o.checkbox_Hybride_Veranstaltung, o.int_PLZ_Veranstaltungsort, o.input_Stadt_Veranstaltungsort,"
                     + " o.date_Veranstaltungsbeginn, o.date_Veranstaltungsende, o.text_anmeldenUrl, o.text_sourceUrl"
                     + " FROM tblObject_3 o JOIN tblObjectFiles f ON f.ID = o.OF_ID ORDER BY o.OF_ID")) {
            while (resultSet.next()) {
                StringBuilder row = new StringBuilder(resultSet.getString(1));
                // Columns 2 to 10 are appended after the title with '|' between them.
                for (int i = 2; i <= 10; i++) {
                    row.append('|').append(resultSet.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    private static Connection connect() throws Exception {
        Properties properties = new Properties();
        // The same config.properties the program reads, so the test checks the database the
        // program used.
        try (InputStream in = ApplicationTest.class.getResourceAsStream("/scanner/config/config.properties")) {
            properties.load(in);
        }
        return DriverManager.getConnection(properties.getProperty("db.url"), properties.getProperty("db.user"),
                properties.getProperty("db.password"));
    }
}
