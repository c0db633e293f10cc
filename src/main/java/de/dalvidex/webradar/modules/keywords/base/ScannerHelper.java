/*
 * Holds only string constants for scraping: regular expressions for absolute and relative dates in
 * several languages, times and URL parts, plus HTML tag and attribute names and scraper
 * identifiers. Nothing here compiles or applies the patterns, so callers choose the regex flags
 * and how to combine the pieces.
 */
package de.dalvidex.webradar.modules.keywords.base;

public class ScannerHelper {
    // relative date format regrex
    public static final String DATE_AGO_FORMAT =
            "(\\bvor\\b \\d* \\b(Minute|Minuten|Stunden|Tag)\\b)|(\\d* \\b(minutes|minute|mins|hour|hours|day|days)\\b \\bago\\b)";
    // date format regex
    public static final String MONTH_IN_NUMBER = "\\b[1-9]\\b|\\b0[1-9]\\b|\\b1[0-2]\\b";
    /**
     * Each alternative is wrapped in word boundaries, so a month name inside a longer word, like
     * Mai in Maier, does not match; matching is case-sensitive unless the caller adds a flag.
     */
    public static final String MONTH_IN_NAME_FR =
            "\\bJanvier\\b|\\bFévrier\\b|\\bMars\\b|\\bAvril\\b|\\bMai\\b|\\bJuin\\b|\\bJuillet\\b|\\bAoût\\b|\\bSeptembre\\b|\\bOctobre\\b|\\bNovembre\\b|\\bDécembre\\b";
    public static final String MONTH_IN_NAME_DK =
            "\\bJanuar\\b|\\bFebruar\\b|\\bMarts\\b|\\bApril\\b|\\bMaj\\b|\\bJuni\\b|\\bJuli\\b|\\bAugust\\b|\\bSeptember\\b|\\bOktober\\b|\\bNovember\\b|\\bDecember\\b";
    public static final String MONTH_IN_NAME_NL =
            "\\bJanuari\\b|\\bFebruari\\b|\\bMaart\\b|\\bApril\\b|\\bMei\\b|\\bJuni\\b|\\bJuli\\b|\\bAugustus\\b|\\bSeptember\\b|\\bOktober\\b|\\bNovember\\b|\\bDecember\\b";
    public static final String MONTH_IN_NAME_IT =
            "\\bGennaio\\b|\\bFebbraio\\b|\\bMarzo\\b|\\bAprile\\b|\\bMaggio\\b|\\bGiugno\\b|\\bLuglio\\b|\\bAgosto\\b|\\bSettembre\\b|\\bOttobre\\b|\\bNovembre\\b|\\bDicembre\\b";
    public static final String MONTH_IN_NAME_DE =
            "\\bJanuar\\b|\\bFebruar\\b|\\bMärz\\b|\\bApril\\b|\\bMai\\b|\\bJuni\\b|\\bJuli\\b|\\bAugust\\b|\\bSeptember\\b|\\bOktober\\b|\\bNovember\\b|\\bDezember\\b";
    public static final String MONTH_IN_NAME_EN =
            "\\bJanuary\\b|\\bFebruary\\b|\\bMarch\\b|\\bApril\\b|\\bMay\\b|\\bJune\\b|\\bJuly\\b|\\bAugust\\b|\\bSeptember\\b|\\bOctober\\b|\\bNovember\\b|\\bDecember\\b";
    public static final String MONTH_IN_NAME_FR_SHORT =
            "\\bJanv\\b|\\bFevr\\b|\\bMars\\b|\\bAvril\\b|\\bMai\\b|\\bJuin\\b|\\bJuil\\b|\\bAout\\b|\\bSept\\b|\\bOct\\b|\\bNov\\b|\\bDec\\b";
    /**
     * Mar and Mars both appear, giving thirteen alternatives, so either spelling of March matches.
     */
    public static final String MONTH_IN_NAME_DK_SHORT =
            "\\bJan\\b|\\bFeb\\b|\\bMar\\b|\\bMars\\b|\\bApr\\b|\\bMaj\\b|\\bJun\\b|\\bJul\\b|\\bAug\\b|\\bSep\\b|\\bOkt\\b|\\bNov\\b|\\bDec\\b";
    public static final String MONTH_IN_NAME_NL_SHORT =
            "\\bJan\\b|\\bFebr\\b|\\bMrt\\b|\\bApr\\b|\\bMei\\b|\\bJuni\\b|\\bJuli\\b|\\bAug\\b|\\bSep\\b|\\bOkt\\b|\\bNov\\b|\\bDec\\b";
    public static final String MONTH_IN_NAME_IT_SHORT =
            "\\bGenn\\b|\\bFebbr\\b|\\bMar\\b|\\bApr\\b|\\bMagg\\b|\\bGiugno\\b|\\bLuglio\\b|\\bAg\\b|\\bSett\\b|\\bOtt\\b|\\bNov\\b|\\bDic\\b";
    /**
     * Two months have two spellings here (Mrz or Mär, Sept or Sep), so the alternation has
     * fourteen entries for twelve months.
     */
    public static final String MONTH_IN_NAME_DE_SHORT =
            "\\bJan\\b|\\bFeb\\b|\\bMrz\\b|\\bMär\\b|\\bApr\\b|\\bMai\\b|\\bJun\\b|\\bJul\\b|\\bAug\\b|\\bSept\\b|\\bSep\\b|\\bOkt\\b|\\bNov\\b|\\bDez\\b";
    public static final String MONTH_IN_NAME_EN_SHORT =
            "\\bJan\\b|\\bFeb\\b|\\bMar\\b|\\bApr\\b|\\bMay\\b|\\bJun\\b|\\bJul\\b|\\bAug\\b|\\bSept\\b|\\bSep\\b|\\bOct\\b|\\bNov\\b|\\bDec\\b";
    /**
     * Four-digit years from 1000 to 3999: 2023 matches, but 0999 and 4023 do not, and 20231 fails
     * the trailing boundary.
     */
    public static final String YEAR_IN_NUMBER = "\\b[1-3][0-9][0-9][0-9]\\b";
    /**
     * Accepts days 1 to 31 with or without a leading zero: 7, 07, 19 and 31 match, while 0, 00 and
     * 32 do not.
     */
    public static final String DAY_IN_NUMBER = "\\b[1-9]\\b|\\b0[1-9]\\b|\\b1[0-9]\\b|\\b2[0-9]\\b|\\b3[0-1]\\b";
    /**
     * Exactly two digits per part, any single non-word separator and no boundaries, so 05.11.23
     * matches, and so does the 05.11.23 inside 2005.11.231.
     */
    public static final String DD_MM_YY_FORMAT = "\\d\\d\\W\\d\\d\\W\\d\\d";
    /**
     * Day and month take one or two digits but the year exactly two, captured as groups 1 to 3:
     * 5.3.24 gives 5, 3 and 24, while 5.3.2024 fails at the final boundary.
     */
    public static final String DD_MM_YY_REGEX = "\\b(\\d|\\d\\d)\\W(\\d|\\d\\d)\\W(\\d\\d)\\b";
    public static final String MM_YY_REGEX = "\\b(\\d|\\d\\d)\\b";
    /**
     * Two digits, one non-space separator with an optional space on either side, then four digits:
     * 12-2023, 12. 2023 and 12 / 2023 match, but 12 2023 does not.
     */
    public static final String DD_YYYY_FORMAT = "\\b\\d\\d(\\S|\\S\\s|\\s\\S\\s|\\s\\S)\\d\\d\\d\\d\\b";
    /**
     * One standalone digit, one non-word character, then four digits, as in 5.2023 or 5/2023.
     */
    public static final String D_YYYY_FORMAT = "\\b\\d\\b\\W\\d\\d\\d\\d\\b";
    public static final String M_REGEX = "\\b\\d\\b";
    // algemein date relative format
    public static final String DAYS_AGO = "days ago";
    public static final String DAY_AGO = "day ago";
    public static final String HOURS_AGO = "hours ago|std.";
    public static final String HOUR_AGO = "hour ago";
    public static final String MINUTE_AGO = "mins ago|min.|sek.";
    /**
     * Read as a regular expression, this is two percent signs around any two characters, as in
     * %%de%%, using the same %% as LOCALE_FORMAT_DELIMETER.
     */
    public static final String LOCAL_REGEX = "%%..%%";
    public static final String HEADLINE_REGEX = "%headline%";
    public static final String LOCALE_FORMAT_DELIMETER = "%%";
    // time regex
    public static final String HH_MM_FORMAT = "\\d{1,2}:\\d{1,2}:\\d{1,2}|\\d{1,2}:\\d{1,2}";
    // char or string regex
    public static final String SINGLE_BACK_SLASH = "/";
    public static final String DOUBLE_BACK_SLASH = "//";
    public static final String CSS_HTML_CHILD_SELECTOR = ">";
    public static final String PROTOCOL_DOMAIN_NAME_SEP = "://";
    public static final String URL_PATH_REGEX = "(\\/)";
    public static final String URL_REGEX = "(:\\/\\/)";
    /**
     * Heading tag names h1 to h6 as whole words, so h7 and th1 do not match.
     */
    public static final String HTML_HEADER_REGEX = "\\bh[1-6]\\b";
    /**
     * The greedy (.)* runs to the last closing parenthesis on the line: url(a.png) no-repeat
     * yields url(a.png), while url(a) 0 url(b) yields the whole run.
     */
    public static final String BG_IMAGE_REGEX = "url\\((.)*\\)";
    // html node attribute
    public static final String A_NODE = "a";
    public static final String BODY_NODE = "body";
    public static final String ABSTRACTTEXT_NODE = "abstracttext";
    public static final String DATA_ORIGINAL_ATTR = "data-original";
    public static final String DATA_IMAGE_SRC_ATTR =
            "data-original | data-src-image | data-src | data-lazy-src";
    public static final String DISPLAY_NONE_VALUE = "display:none";
    public static final String DIV_NODE = "div";
    public static final String H_NODE = "h";
    public static final String HREF_ATTR = "href";
    public static final String HTTPS = "https:";
    public static final String HTTP = "http://";
    public static final String P_NODE = "p";
    public static final String SCRIPT_NODE = "script";
    public static final String SPAN_NODE = "span";
    public static final String SRC_ATTR = "src";
    public static final String STYLE_ATTR = "style";
    public static final String TABLE_NODE = "table";
    public static final String HREF_NODE_TITLE = "title";
    public static final String VISIBILITY_HIDDEN_VALUE = "visibility: hidden";
    // HTML nodes
    public static final String ASIDE_NODE = "aside";
    public static final String STRONG_NODE = "strong";
    public static final String B_NODE = "b";
    public static final String LISTITEM_NODE = "li";
    public static final String IMG_NODE = "img";
    public static final String DT_NODE = "dt";
    public static final String NOSCRIPT_NODE = "noscript";
    // scraper
    public static final String HTMLUNIT = "htmlunit";
    public static final String SELENIUM = "selenium";
    // element attributes
    public static final String CLASS_ATTR = "class";
    public static final String ID_ATTR = "id";
    public static final String SRCSET_ATTR = "srcset";

    public static final String DATA_SRC_ATTR = "data-src";
    public static final String DATA_LAZY_SRC = "data-lazy-src";
    // INLINE HTML TAGS
    public static final String INLINE_ELEMENTS =
            "a,abbr,acronym,b,bdo,big,br,button,cite,code,dfn,em,i,img,input,kbd,label,map,object,q,samp,script,select,small,span,strong,sub,sup,textarea,time,tt,var";
    /**
     * Comma-separated tag names with no spaces, a form CSS accepts as one selector group matching
     * any listed tag.
     */
    public static final String BLOCK_ELEMENTS =
            "address,article,aside,blockquote,canvas,dd,div,dl,dt,fieldset,figcaption,figure,footer,form,h1,h2,h3,h4,h5,h6,header,hr,li,main,nav,noscript,ol,output,p,pre,section,table,tfoot,ul,video";

    /**
     * Private and empty so the class cannot be instantiated; it serves only as a holder of static
     * constants.
     */
    private ScannerHelper() {

    }
}
