package de.dalvidex.webradar.modules.keywords.base;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts the first number found in free text; a missing or unparseable number yields null.
 */
public class ScannerUtils {

    private static final Logger logger = LoggerFactory.getLogger(ScannerUtils.class);
    /**
     * Method to convert the first number in a text - parsed with the English locale - to an Integer e.g. "1,000 views" into 1000
     *
     * @param numberText number text
     * @return the number or null. null, if parsing wasn't successful
     */
    public Integer getIntergerValue(String numberText) {
        return getIntergerValue(numberText, Locale.ENGLISH);
    }

    /**
     * Method to convert the first number in a text to an Integer e.g. de_DE "1.000" into 1000
     *
     * @return the number or null. null, if parsing wasn't successful
     */
    public Integer getIntergerValue(String numberText, Locale locale) {
        Integer value = null;

        numberText = this.getNText(numberText);
        // getNText returns the interned literal "" when no number is found, so this reference
        // check catches that case.
        if (numberText != "") {

            NumberFormat format;
            // A new instance per call, since NumberFormat is not safe to share between threads.
            format = NumberFormat.getInstance(locale);

            // Now that your format was created, now you can parse your String to your Number
            Number number;
            try {
                number = format.parse(numberText);
                // parse stops at the first character it cannot use and intValue truncates: English
                // "1,000.9" gives 1000, and values beyond the int range wrap.
                value = number.intValue();
            } catch (ParseException e) {
                logger.error("Unable to parse text to Integer", e);
            }
        }

        return value;
    }

    /**
     * Method to convert the first number in a text - parsed with the English locale - to a Double e.g. "1,000.5" into 1000.5
     *
     * @return the number or null. null, if parsing wasn't successful
     */
    public Double getDoubleValue(String numberText) {
        return getDoubleValue(numberText, Locale.ENGLISH);
    }

    /**
     * Method to convert the first number in a text to a Double e.g. de_DE "1.000,5" into 1000.5
     *
     * @return the number or null. null, if parsing wasn't successful
     */
    public Double getDoubleValue(String numberText, Locale locale) {
        Double value = null;

        numberText = this.getNText(numberText);
        if (numberText != "") {

            NumberFormat format;
            format = NumberFormat.getInstance(locale);

            // Now that your format was created, now you can parse your String to your Number
            Number number;
            try {
                number = format.parse(numberText);
                value = number.doubleValue();
            } catch (ParseException e) {
                logger.error("Unable to parse text to Double", e);
            }
        }

        return value;
    }

    /**
     * First nonempty run of digits, dots and commas, e.g. "1,000 views" gives "1,000", or "" if
     * none. The * allows empty matches, which are skipped. A null text throws
     * NullPointerException.
     */
    private String getNText(String numberText) {

        String valid = "";

        String regex = "\\b[0-9|.|,]*\\b";
        Pattern pattern = Pattern.compile(regex,
                Pattern.CASE_INSENSITIVE | Pattern.COMMENTS | Pattern.MULTILINE | Pattern.DOTALL);
        Matcher matcher = pattern.matcher(numberText);
        while (matcher.find()) {
            if (matcher.group(0) != null && !matcher.group(0).isEmpty()) {
                valid = matcher.group(0);
                break;
            }
        }

        return valid;
    }
}
