/*
 * Loads a web page in a headless Chrome browser driven by Selenium and wraps the rendered page
 * source and final URL in an HTMLDocument. The two public entry points delegate to private
 * routines that follow the same sequence: locate the driver binary, build Chrome options and an
 * optional proxy from system properties, open the page, wait for a selector through a chain of
 * fallback conditions, optionally click a cookie element, and, in the login variant, fill and
 * submit a form. Each routine creates its own driver and quits it in a finally block, so no
 * browser is shared between calls. Failures are logged and become a null result rather than an
 * exception.
 */
package de.dalvidex.parser.html.impl.selenium;

import com.gargoylesoftware.htmlunit.FailingHttpStatusCodeException;
import com.gargoylesoftware.htmlunit.ScriptException;

import de.dalvidex.parser.ParserContext;
import de.dalvidex.parser.html.AbstractHTMLParser;
import de.dalvidex.parser.html.HTMLDocument;
import de.dalvidex.parser.html.HTMLParserException;
import de.dalvidex.parser.html.impl.HTMLParserContentDisallowedException;

import io.github.bonigarcia.wdm.WebDriverManager;

import java.io.InputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.time.Duration;

import org.openqa.selenium.By;
import org.openqa.selenium.Keys;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.Proxy;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SeleniumParser extends AbstractHTMLParser {

    /**
     * When true, each routine writes the rendered page source to disk before building the
     * document; it is set only by the constructor.
     */
    private boolean isDebug = false;
    /**
     * Used only as the file name of the debug dump, so pages from different scanners land in
     * separate files.
     */
    private String scannerId = null;
    private static final Logger logger = LoggerFactory.getLogger(SeleniumParser.class);

    /**
     * Stores the debug flag and scanner id; no browser is started here, because each parse call
     * starts and quits its own.
     */
    public SeleniumParser(boolean isDebug, String scannerId) {
        this.isDebug = isDebug;
        this.scannerId = scannerId;
    }

    /**
     * Stream input from the base class is not rendered through the browser; this override returns
     * null, so only the URL-based public methods produce documents.
     */
    @Override
    protected HTMLDocument innerParse(InputStream in, String inputEncoding) throws HTMLParserException {
        return null;
    }

    /**
     * Follows the same flow as parse, plus an optional login step after the cookie click, with a
     * page load timeout of 20 seconds instead of 60. The context argument is not read. Returns the
     * document built from the page shown after the login click, or null when a step throws before
     * that document is built.
     */
    private HTMLDocument parseWithLogin(String url, String waitingElementSelector, String cookiesElementSelector, String driverLocation,
                                        String loginLinkSelector, String emailOrUsernameSelector, String passwordSelector,
                                        String loginSubmitSelector, String emailOrUsernameValue, String passwordValue, boolean authenticateWithProxy, ParserContext context) {
        HTMLDocument htmlDoc = null;
        WebDriver driver = null;
        try {
            // A given driverLocation points Selenium at a local chromedriver binary through a
            // JVM-wide system property; otherwise WebDriverManager resolves and sets up a driver.
            if (driverLocation != null) {
                // Use local chrome driver
                System.setProperty("webdriver.chrome.driver", driverLocation);
            } else {
                WebDriverManager.chromedriver().setup();
            }

            // Chrome driver options
            ChromeOptions options = new ChromeOptions();
            // The --disable-dev-shm-usage and --no-sandbox flags let Chrome start where /dev/shm
            // is small or sandboxing is unavailable, as in many containers. The browser also runs
            // headless with a fixed 1920x1080 window and a mobile user-agent string.
            options.addArguments("--disable-dev-shm-usage");
            options.addArguments("--no-sandbox");
            options.addArguments("--window-size=1920,1080");
            options.addArguments(
                    "--user-agent=Mozilla/5.0 (Linux; Android 6.0; HTC One M9 Build/MRA58K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/52.0.2743.98 Mobile Safari/537.36");
            options.addArguments("--start-maximized");
            options.addArguments("--headless");

            // The proxy is configured when the caller asks for it or when http.proxyHost is set
            // and non-empty. Host, port and credentials all come from the http.proxy* system
            // properties, and the same host:port string is used for both HTTP and SSL traffic.
            String proxyHost = System.getProperty("http.proxyHost");
            if (authenticateWithProxy || (proxyHost != null && !proxyHost.isEmpty())) {
                String proxyPort = System.getProperty("http.proxyPort");
                String proxyUser = System.getProperty("http.proxyUser");
                String proxyPassword = System.getProperty("http.proxyPassword");

                Proxy proxy = new Proxy();
                proxy.setAutodetect(false);

                proxy.setHttpProxy(proxyHost + ":" + proxyPort);
                proxy.setSslProxy(proxyHost + ":" + proxyPort);
                proxy.setSocksUsername(proxyUser);
                proxy.setSocksPassword(proxyPassword);
                proxy.setNoProxy("no_proxy-var");

                options.setCapability("proxy", proxy);
            }

            // Creating the driver launches the browser. From here on, driver is non-null, so the
            // finally block quits it even if a later step fails.
            driver = new ChromeDriver(options);
            driver.manage().window().maximize();
            // The page load must finish within 20 seconds, or driver.get throws TimeoutException
            // outside the inner try; the outer catch then turns that into a null result.
            driver.manage().timeouts().pageLoadTimeout(Duration.ofSeconds(20));

            driver.get(url);

            // Wait for the page to load
            try {
                // Pressing Ctrl+End in the body scrolls to the end of the page before any waiting
                // starts.
                driver.findElement(By.cssSelector("body")).sendKeys(Keys.CONTROL, Keys.END);

                // Without a waiting selector, the scroll is the only step here. With one, a
                // matching element must become visible within 20 seconds.
                if (waitingElementSelector != null) {
                    WebDriverWait wait = new WebDriverWait(driver, Duration.ofSeconds(20));
                    wait.until(ExpectedConditions.visibilityOfElementLocated(By.cssSelector(waitingElementSelector)));
                }
            } catch (TimeoutException | NoSuchElementException e1) {
                // This fallback chain runs when visibility is not reached. It first accepts the
                // element merely being present in the DOM, then accepts it being invisible or
                // absent. Each stage waits up to 20 seconds, so the worst case adds 60 seconds
                // after page load.
                try {
                    WebDriverWait wait = new WebDriverWait(driver, Duration.ofSeconds(20));
                    wait.until(ExpectedConditions.presenceOfElementLocated(By.cssSelector(waitingElementSelector)));
                } catch (TimeoutException | NoSuchElementException e2) {
                    try {
                        WebDriverWait wait = new WebDriverWait(driver, Duration.ofSeconds(20));
                        wait.until(ExpectedConditions.invisibilityOfElementLocated(By.cssSelector(waitingElementSelector)));
                    } finally {
                        // This runs whether or not the invisibility wait succeeds, so the first
                        // failure is logged in both cases. If that last wait also times out, its
                        // exception still propagates to the outer catch and the method returns
                        // null.
                        logger.error("Unable to locate element using selenium! ", e1);
                    }
                }
            }

            // findElement throws NoSuchElementException when the cookie selector matches nothing,
            // which ends the routine with a null result.
            if (cookiesElementSelector != null) {
                // Accept cookies if needed
                WebElement cookies = driver.findElement(By.cssSelector(cookiesElementSelector));
                cookies.click();
            }

            // The login step runs only when the link, user field and password field selectors are
            // all given. A 100 ms pause after clicking the link gives the form time to appear.
            if (loginLinkSelector != null && emailOrUsernameSelector != null && passwordSelector != null) {
                // Login
                WebElement loginLink = driver.findElement(By.cssSelector(loginLinkSelector));
                loginLink.click();

                // Wait for the form to be displayed
                Thread.sleep(100);

                // All three form elements are located before any typing, so a missing one aborts
                // the routine before any credential is entered.
                WebElement emailOrUsernameElm = driver.findElement(By.cssSelector(emailOrUsernameSelector));
                WebElement passwordElm = driver.findElement(By.cssSelector(passwordSelector));
                WebElement loginElm = driver.findElement(By.cssSelector(loginSubmitSelector));

                emailOrUsernameElm.sendKeys(emailOrUsernameValue);
                passwordElm.sendKeys(passwordValue);
                loginElm.click();
            }

            // The debug dump goes to CATALINA_HOME/temp/scannerId.html, falling back to the user's
            // home directory when that variable is unset. The temp directory must already exist; a
            // write failure is only logged, so parsing continues.
            if (isDebug) {
                String tempDir = System.getenv("CATALINA_HOME");
                if (tempDir == null) {
                    tempDir = System.getProperty("user.home");
                }

                try (PrintWriter out = new PrintWriter(tempDir + "/temp/" + scannerId + ".html")) {
                    out.println(driver.getPageSource());
                } catch (Exception e) {
                    logger.warn("Unable to save file ", e);
                }
            }

            // The base URI comes from the browser's current URL after redirects and clicks, not
            // from the requested url. close shuts the window here, while quit in finally ends the
            // whole driver session.
            htmlDoc = new HTMLDocument(driver.getPageSource(), getBaseURI(driver.getCurrentUrl()));
            driver.close();
        } catch (FailingHttpStatusCodeException e) {
            logger.warn("Failing Http Status Code ", e);
            return htmlDoc;
        } catch (ScriptException e) {
            logger.warn("Selenium Exception ", e);
            return htmlDoc;
        } catch (Exception e) {
            logger.warn("Selenium Exception ", e);
            return htmlDoc;
        } finally {
            // This runs on every path, including the early returns above, so the browser process
            // is shut down after each call.
            if (driver != null) {
                driver.quit();
            }
        }
        return htmlDoc;
    }

    /**
     * Renders url without logging in and returns the document, or null on failure; the context
     * argument is not read. The page load may take up to 60 seconds, after which each stage of the
     * wait chain can add up to 20 seconds.
     */
    private HTMLDocument parse(String url, String waitingElementSelector, String cookiesElementSelector, String driverLocation, boolean authenticateWithProxy, ParserContext context) {
        HTMLDocument htmlDoc = null;
        WebDriver driver = null;
        try {
            if (driverLocation != null) {
                // Use local chrome driver
                System.setProperty("webdriver.chrome.driver", driverLocation);
            } else {
                WebDriverManager.chromedriver().setup();
            }

            // Chrome driver options
            ChromeOptions options = new ChromeOptions();
            options.addArguments("--disable-dev-shm-usage");
            options.addArguments("--no-sandbox");
            options.addArguments("--window-size=1920,1080");
            options.addArguments(
                    "--user-agent=Mozilla/5.0 (Linux; Android 6.0; HTC One M9 Build/MRA58K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/52.0.2743.98 Mobile Safari/537.36");
            options.addArguments("--start-maximized");
            options.addArguments("--headless");

            String proxyHost = System.getProperty("http.proxyHost");
            if (authenticateWithProxy || (proxyHost != null && !proxyHost.isEmpty())) {
                String proxyPort = System.getProperty("http.proxyPort");
                String proxyUser = System.getProperty("http.proxyUser");
                String proxyPassword = System.getProperty("http.proxyPassword");

                Proxy proxy = new Proxy();
                proxy.setAutodetect(false);

                proxy.setHttpProxy(proxyHost + ":" + proxyPort);
                proxy.setSslProxy(proxyHost + ":" + proxyPort);
                proxy.setSocksUsername(proxyUser);
                proxy.setSocksPassword(proxyPassword);
                proxy.setNoProxy("no_proxy-var");

                options.setCapability("proxy", proxy);
            }

            driver = new ChromeDriver(options);
            driver.manage().window().maximize();
            driver.manage().timeouts().pageLoadTimeout(Duration.ofSeconds(60));

            driver.get(url);

            // Wait for the page to load
            try {
                driver.findElement(By.cssSelector("body")).sendKeys(Keys.CONTROL, Keys.END);

                if (waitingElementSelector != null) {
                    WebDriverWait wait = new WebDriverWait(driver, Duration.ofSeconds(20));
                    wait.until(ExpectedConditions.visibilityOfElementLocated(By.cssSelector(waitingElementSelector)));
                }

            } catch (TimeoutException | NoSuchElementException e1) {
                // Unlike the login variant, each fallback logs its attempt, and the final failure
                // is swallowed below. The page is then captured as it stands even when no
                // condition was met.
                logger.info("Selenium visibilityOfElementLocated failed, trying elementToBeClickable");
                try {
                    WebDriverWait wait = new WebDriverWait(driver, Duration.ofSeconds(20));
                    // The second stage requires the element to be visible and enabled, rather than
                    // merely present as in the login variant.
                    wait.until(ExpectedConditions.elementToBeClickable(By.cssSelector(waitingElementSelector)));
                } catch (TimeoutException | NoSuchElementException e2) {
                    logger.info("Selenium elementToBeClickable failed, trying invisibilityOfElementLocated");
                    try {
                        WebDriverWait wait = new WebDriverWait(driver, Duration.ofSeconds(20));
                        wait.until(ExpectedConditions.invisibilityOfElementLocated(By.cssSelector(waitingElementSelector)));
                    } catch (TimeoutException | NoSuchElementException e3) {
                        logger.error("Unable to locate element using selenium! ", e3);
                    }
                }
            }

            if (cookiesElementSelector != null) {
                // Accept cookies if needed
                WebElement cookies = driver.findElement(By.cssSelector(cookiesElementSelector));
                cookies.click();
            }

            if (isDebug) {
                String tempDir = System.getenv("CATALINA_HOME");
                if (tempDir == null) {
                    tempDir = System.getProperty("user.home");
                }

                try (PrintWriter out = new PrintWriter(tempDir + "/temp/" + scannerId + ".html")) {
                    out.println(driver.getPageSource());
                } catch (Exception e) {
                    logger.warn("Unable to save file ", e);
                }
            }

            htmlDoc = new HTMLDocument(driver.getPageSource(), getBaseURI(driver.getCurrentUrl()));
            driver.close();
        } catch (FailingHttpStatusCodeException e) {
            logger.warn("Failing Http Status Code ", e);
            return htmlDoc;
        } catch (ScriptException e) {
            logger.warn("Selenium Exception ", e);
            return htmlDoc;
        } catch (Exception e) {
            logger.warn("Selenium Exception ", e);
            return htmlDoc;
        } finally {
            if (driver != null) {
                driver.quit();
            }
        }
        return htmlDoc;
    }

    /**
     * Returns the full external form of sourceUrl after java.net.URL parses it, or null when it
     * has no known protocol or is otherwise malformed. For example, a bare host name without a
     * scheme yields null.
     */
    private String getBaseURI(String sourceUrl) {
        String baseUrl = null;
        try {
            URL url = new URL(sourceUrl);
            baseUrl = url.toExternalForm();
        } catch (MalformedURLException e) {
            baseUrl = null;
        }
        return baseUrl;
    }

    /**
     * Public entry point for a plain render. Any exception escaping parse is logged here and the
     * caller gets null, so callers must check the result for null rather than catch exceptions.
     */
    public HTMLDocument parseSelenium(String url, String waitingElementSelector, String cookiesElementSelector, String driverLocation, boolean authenticateWithProxy) {
        try {
            return parse(url, waitingElementSelector, cookiesElementSelector, driverLocation, authenticateWithProxy, null);
        } catch (HTMLParserContentDisallowedException e) {
            logger.warn("HTML parser Content disallowed exception ", e);
        } catch (Exception e) {
            logger.warn("HTMLUNIT parser I/O exception ", e);
        }
        return null;
    }

    /**
     * Login variant of parseSelenium with the same null-on-failure contract; the credential values
     * are typed into the located fields as given.
     */
    public HTMLDocument parseSeleniumWithLogin(String url, String waitingElementSelector, String cookiesElementSelector, String driverLocation,
                                         String loginLinkSelector, String emailOrUsernameSelector, String passwordSelector,
                                         String loginSubmitSelector, String emailOrUsernameValue, String passwordValue, boolean authenticateWithProxy) {
        try {
            return parseWithLogin(url, waitingElementSelector, cookiesElementSelector, driverLocation, loginLinkSelector,
                    emailOrUsernameSelector, passwordSelector, loginSubmitSelector, emailOrUsernameValue, passwordValue, authenticateWithProxy, null);
        } catch (HTMLParserContentDisallowedException e) {
            logger.warn("HTML parser Content disallowed exception ", e);
        } catch (Exception e) {
            logger.warn("HTMLUNIT parser I/O exception ", e);
        }
        return null;
    }

}
