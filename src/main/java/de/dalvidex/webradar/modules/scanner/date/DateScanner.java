/*
 * Turns loosely formatted date text into a java.util.Date, or null unless a year, a month and a
 * day are all found. getDateFormString tries three paths in order: relative phrases like "3 days
 * ago" or "vor 3 Tag" resolved against today, numeric day-month-two-digit-year strings, and a
 * general path. The general path reads a time of day, strips hh:mm text, then finds a year near a
 * day number, a month name or number, and the day. Months travel between methods as a two-slot
 * array holding the java.time.Month enum name and the matched text. Apart from the static logger,
 * no state outlives a call.
 */
package de.dalvidex.webradar.modules.scanner.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.DateTimeException;
import java.time.Month;
import java.time.MonthDay;
import java.time.Year;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description : search and identifies string dates in different languages.
 * at the moment, German, English, Italian, Dutch, Danish, French
 */
public class DateScanner {
	private static final Logger logger = LoggerFactory.getLogger(DateScanner.class);

	/**
	 * Without a time regex getUhrText returns null, so any Date returned here has the time 00:00.
	 */
	public Date getDateFormString(String stringDate, String stringLocale) {
		return getDateFormString(stringDate, stringLocale, null);
	}

	/**
	 * gives date from incoming time string
	 * @param stringDate : date string
	 * @param stringLocale : language information from config
	 * @param uhrRegex : optional regex for the time of day
	 * @return the recognised date, or null if none was found
	 */
	public Date getDateFormString(String stringDate, String stringLocale, String uhrRegex) {

		// Empty strings mean "not found"; uhr holds hour and minute, which stay 0 unless a time is
		// read.
		String year = "";
		String[] month = { "", "" };
		String day = "";
		int[] uhr = new int[2];

		if (stringDate == null || stringLocale == null)
			return null;
		
		// The locale sets up the Calendar and is handed to getMonth; it does not limit which
		// language's month names are recognised.
		Locale locale = getLocaleFromConfig(stringLocale);
		Calendar calendar = Calendar.getInstance(locale);
		
		// The relative check runs first, so text holding both "2 days ago" and a full date is read
		// as relative.
		if (isAgoFormat(stringDate)) {
			year = getThisYear();
			month = getThisMonth();
			day = getThisDay(stringDate);
		} else if (isddmmyyFormat(stringDate)) {
			// Uses the same pattern that isddmmyyFormat tested, and that check already rejected
			// matches containing ':' or '+'.
			String ddmmyy = ddmmyyFormat(stringDate);
			if (!"".equals(ddmmyy)) {
				// Splitting on any non-word character treats ".", "/", "-" and a space alike, e.g.
				// "05/03/21" gives ["05", "03", "21"].
				String[] splitValues = ddmmyy.split("\\W");
				// Two-digit years are always read as 20xx, so "99" gives 2099.
				year = "20" + splitValues[2];
				// Every locale reads day first. For example "05.03.21" gives March 5th.
				month = getMonthFromMM(splitValues[1]);
				day = splitValues[0];
			}
		} else {
			String date = stringDate;
			// The time is read before removeHHMMFormat so its digits are not lost and are not
			// later taken for a day or month.
			String uhrText = getUhrText(date, uhrRegex);
			if (uhrText != null) {
				uhr = getUhr(uhrText);
			}
			date = removeHHMMFormat(date);
			// Every occurrence of the year text is removed before the month and day searches so
			// its digits can't be read as either.
			year = getYear(date);
			month = getMonth(date.replace(year, "").trim(), locale);
			// countDaySearch treats month[1] as a regex. When the month text occurs exactly once
			// it is removed before the day search, so a numeric month isn't read as the day: "5 3
			// 2021" gives year "2021", month "3" (MARCH), which leaves "5" as the day. If no month
			// was found, month[1] is "" and the empty regex matches length+1 times, so the other
			// branch runs. "th" is removed so "5th" reads as 5.
			day = countDaySearch(month[1], date.replace(year, "").trim()) == 1
					? getDay(date.replace(year, "").replace(month[1], "").replace("th", "").trim())
					: getDay(date.replace(year, "").replace("th", "").trim());
		}

		// A year and month without a day mean the first of the month: "3 2021" gives month "3",
		// which is removed before the day search, leaving no day, so the result is 1 March 2021.
		if(!"".equals(year) && !"".equals(month[0]) && "".equals(day))
			day = "1";

		// Seconds and milliseconds are zeroed so two calls on the same text give equal Dates
		// instead of carrying the current clock time.
		calendar.set(Calendar.HOUR_OF_DAY, uhr[0]);
		calendar.set(Calendar.MINUTE, uhr[1]);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		if(!"".equals(year) && !"".equals(month[0]) && !"".equals(day)) {
			calendar.set(Calendar.YEAR, Integer.parseInt(year.trim()));
			// month[0] must be a Month enum name such as "MARCH"; Calendar months count from 0,
			// hence the -1.
			calendar.set(Calendar.MONTH, Month.valueOf(month[0]).getValue() - 1);
			// Calendar.getInstance is lenient by default, so an out-of-range day such as 0 or a
			// negative value from getThisDay rolls back into the previous month rather than
			// throwing.
			calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(day.trim()));
			return calendar.getTime();			
		}
		
		return null;
	}

   /**
    * Reads hour and minute from the first h:m or h:m:s match and drops the seconds; with no match
    * it returns {0, 0}. For example, "um 14:30:15" gives {14, 30}.
    */
   public int[] getUhr(String stringText) {
            int[] tempUhr = new int[2];
            String tempText = null;
            
            // The three-part form is listed first so "14:30:15" is matched whole rather than as
            // "14:30".
            Pattern pattern = Pattern.compile("\\d{1,2}:\\d{1,2}:\\d{1,2}|\\d{1,2}:\\d{1,2}", Pattern.CASE_INSENSITIVE | Pattern.COMMENTS | Pattern.MULTILINE | Pattern.UNICODE_CASE);
            Matcher matcher = pattern.matcher(stringText);
            
            if (matcher.find()) 
                tempText = matcher.group(0);
            
            
            if(tempText != null) {
                String[] textUhr = tempText.split(":");
                tempUhr[0] = Integer.valueOf(textUhr[0]);
                tempUhr[1] = Integer.valueOf(textUhr[1]);
            }
            
            return tempUhr;
            
        }

   /**
    * Returns the first match of the configured regex, else the first plain h:m(:s) text, else
    * null; null is also returned when either argument is null. The configured regex is compiled
    * with COMMENTS, so its whitespace is ignored and '#' starts a comment. Its match is later
    * parsed by getUhr, so it must contain an h:m part for a time to be set.
    */
   public String getUhrText(String stringDate, String uhrRegEx) {
            String tempText = null;

            if(stringDate == null || uhrRegEx == null) return tempText;
            
            Pattern pattern = Pattern.compile(uhrRegEx, Pattern.CASE_INSENSITIVE | Pattern.COMMENTS | Pattern.MULTILINE | Pattern.UNICODE_CASE);
            Matcher matcher = pattern.matcher(stringDate);
            
            if (matcher.find()) 
                tempText = matcher.group(0);
            else {
                pattern = Pattern.compile("\\d{1,2}:\\d{1,2}:\\d{1,2}|\\d{1,2}:\\d{1,2}", Pattern.MULTILINE);
                matcher = pattern.matcher(stringDate);
                
                if (matcher.find()) 
                    tempText = matcher.group(0);
            }
            
            return tempText;
        }

	public String removeHHMMFormat(String stringDate) {
		String tempText = stringDate;
		Pattern pattern = Pattern.compile("\\d{1,2}:\\d{1,2}:\\d{1,2}|\\d{1,2}:\\d{1,2}", Pattern.MULTILINE);
		Matcher matcher = pattern.matcher(stringDate);
		// Each matched time text is removed wherever it occurs, e.g. "5. März 2021 14:30" becomes
		// "5. März 2021 ".
		while (matcher.find()) {
			tempText = tempText.replace(matcher.group(0), "");
		}
		return tempText;
	}

	/**
	 * Returns the first h:m or h:m:s text, or null when there is none.
	 */
	public String getHHMMFormat(String stringDate) {
		Pattern pattern = Pattern.compile("\\d{1,2}:\\d{1,2}:\\d{1,2}|\\d{1,2}:\\d{1,2}", Pattern.MULTILINE);
		Matcher matcher = pattern.matcher(stringDate);
		if (matcher.find())
			return matcher.group(0);
		return null;
	}

	private String getThisDay(String stringDate) {
		// getAgoDay yields the matched phrase or ""; the number to subtract is taken from that
		// phrase, not from the whole text.
		String thisDay = getAgoDay(stringDate);
		if (stringDate.contains("days ago") | stringDate.contains("day ago") | thisDay.endsWith(" Tag")) {
			// For example, "3 days ago" or "vor 3 Tag" on the 10th gives 7. Minute and hour forms
			// fall through to today.
			int day = MonthDay.now().getDayOfMonth() - Integer.parseInt(thisDay.replace("days ago", "").replace("day ago", "").replace("vor", "").replace("Tag", "").trim());
			return String.valueOf(day);
		} else
			return String.valueOf(MonthDay.now().getDayOfMonth());
	}
	
	/**
	 * Both alternatives are case-sensitive. The German one needs "vor" before Minute, Minuten,
	 * Stunden or Tag, the English one needs "ago" after the unit, and the number may be absent.
	 */
	private String getAgoDay(String stringDate) {
		Pattern pattern = Pattern.compile("(\\bvor\\b \\d* \\b(Minute|Minuten|Stunden|Tag)\\b)|" 
		+ "(\\d* \\b(minutes|minute|mins|hour|hours|day|days)\\b \\bago\\b)");
		Matcher matcher = pattern.matcher(stringDate);
		if (matcher.find())
			return matcher.group(0);
		else return "";		
	}

	/**
	 * month[1] is the month number here, not matched text; only month[0] is used on the relative
	 * path.
	 */
	private String[] getThisMonth() {
		String[] month = { "", "" };
		month[0] = MonthDay.now().getMonth().name();
		month[1] = Integer.toString(MonthDay.now().getMonth().getValue());
		return month;
	}

	private String getThisYear() {
		return Year.now().toString();
	}

	/**
	 * Uses the same pattern as getAgoDay, so a true result means getAgoDay returns a non-empty
	 * phrase.
	 */
	private boolean isAgoFormat(String stringDate) {
		Pattern pattern = Pattern.compile("(\\bvor\\b \\d* \\b(Minute|Minuten|Stunden|Tag)\\b)|" 
		+ "(\\d* \\b(minutes|minute|mins|hour|hours|day|days)\\b \\bago\\b)");
		Matcher matcher = pattern.matcher(stringDate);
		if (matcher.find())
			return true;
		else
			return false;
	}

	/**
	 * Returns the first standalone one- or two-digit number, or "" if there is none, e.g.
	 * "03/2021" gives "03".
	 */
	public String getMonthFromMMYYYY(String stringDate) {
		Pattern pattern = Pattern.compile("\\b(\\d|\\d\\d)\\b");
		Matcher matcher = pattern.matcher(stringDate);
		if (matcher.find()) return matcher.group(0);
		else return "";
	}

	/**
	 * Only a lone single digit counts, so "3/2021" gives "3" while "03/2021" gives "".
	 */
	public String getMonthFromMYYYY(String stringDate) {
		Pattern pattern = Pattern.compile("\\b\\d\\b");
		Matcher matcher = pattern.matcher(stringDate);
		if (matcher.find()) return matcher.group(0);
		else return "";
	}

	/**
	 * Returns the first standalone four-digit number from 1000 to 3999, or "".
	 */
	public String getYearFromMMYYYY(String stringDate) {
		Pattern pattern = Pattern.compile("\\b[1-3][0-9][0-9][0-9]\\b");
		Matcher matcher = pattern.matcher(stringDate);
		if (matcher.find())
			return matcher.group(0);
		else
			return "";
	}

	/**
	 * The last one- or two-digit number wins. Month.of throws for 0 or for values above 12; the
	 * warning is logged and month keeps any earlier value, so for "13" it stays empty and
	 * getDateFormString returns null.
	 */
	private String[] getMonthFromMM(String stringDate) {
		String[] month = { "", "" };
		try {
			Pattern pattern = Pattern.compile("\\b(\\d|\\d\\d)\\b");
			Matcher matcher = pattern.matcher(stringDate);
			while (matcher.find()) {
				month[0] = Month.of(Integer.parseInt(matcher.group(0))).name();
				month[1] = matcher.group(0);
			}
		} catch (DateTimeException e) {
			logger.warn("unsupported Month of the year", e);
		}
		return month;
	}

	/**
	 * Prefixes "20" to the last one- or two-digit number, e.g. "1.2.21" gives "2021"; with no
	 * number it returns "20".
	 */
	public String getYearFromYY(String stringDate) {
		Pattern pattern = Pattern.compile("\\b(\\d|\\d\\d)\\b");
		Matcher matcher = pattern.matcher(stringDate);
		String year = "";
		while (matcher.find()) {
			year = matcher.group(0);
		}
		return "20" + year;
	}

	private String ddmmyyFormat(String stringDate) {
		String ddmmyy = "";
		// The year part must be exactly two digits followed by a word boundary, so "05.03.2021"
		// does not match and takes the general path.
		Pattern pattern = Pattern.compile("\\b(\\d|\\d\\d)\\W(\\d|\\d\\d)\\W(\\d\\d)\\b");
		Matcher matcher = pattern.matcher(stringDate);
		if (matcher.find()) ddmmyy = matcher.group(0);
		return ddmmyy;
	}

	/**
	 * Only the first match is checked; ':' and '+' separators are rejected so times like
	 * "14:30:15" aren't taken for dates.
	 */
	public boolean isddmmyyFormat(String stringDate) {
		String ddmmyy = "";
		Pattern pattern = Pattern.compile("\\b(\\d|\\d\\d)\\W(\\d|\\d\\d)\\W(\\d\\d)\\b");
		Matcher matcher = pattern.matcher(stringDate);
		if (matcher.find()) {
			ddmmyy = matcher.group(0);
			if (!ddmmyy.contains(":") && !ddmmyy.contains("+"))
				return true;
		}
		return false;
	}

	/**
	 * monthSting is compiled as a regex and counted case-sensitively; an empty string matches at
	 * every position, giving length+1.
	 */
	private int countDaySearch(String monthSting, String stringDate) {
		Pattern p = Pattern.compile(monthSting);
		Matcher m = p.matcher(stringDate);
		int count = 0;
		while (m.find()) {
			count += 1;
		}
		return count;
	}

	private String getDay(String dateString) {
		// Letters are blanked and the last number from 1 to 31 wins, with a leading zero allowed,
		// e.g. "Mon 5 " gives "5"; "00" and "32" never match.
		Pattern pattern = Pattern.compile("\\b[1-9]\\b|\\b0[1-9]\\b|\\b1[0-9]\\b|\\b2[0-9]\\b|\\b3[0-1]\\b");
		Matcher matcher = pattern.matcher(dateString.replaceAll("[a-zA-Z]", " "));
		String day = "";
		while (matcher.find()) day = matcher.group(0);
		return day;
	}
	
	public String[] getMonth(String dateString, Locale locale) {
		String[] month = { "", "" };
		// A space goes after every two digits so "12März" becomes "12 März" and the \b anchors in
		// the lists can match.
		String dateStr = dateString.replaceAll("\\d\\d", "$0 ");
		// The lists are tried in a fixed order and the first one that yields a month enum name
		// wins; within a list the last match wins. English comes first, so a name shared with a
		// later list, like "April", is resolved in English.
		if ("".equals(month[0]))
			month = extractMonth(dateStr,
					"\\bJanuary\\b|\\bFebruary\\b|\\bMarch\\b|\\bApril\\b|\\bMay\\b|\\bJune\\b|\\bJuly\\b|"
				  + "\\bAugust\\b|\\bSeptember\\b|\\bOctober\\b|\\bNovember\\b|\\bDecember\\b", Locale.ENGLISH);
		if ("".equals(month[0]))
			month = extractMonth(dateStr,
					"\\bJan\\b|\\bFeb\\b|\\bMar\\b|\\bApr\\b|\\bMay\\b|\\bJun\\b|\\bJul\\b|\\bAug\\b|"
				  + "\\bSept\\b|\\bSep\\b|\\bOct\\b|\\bNov\\b|\\bDec\\b", Locale.ENGLISH);
		if ("".equals(month[0]))
			month = extractMonth(dateStr,
					"\\bGennaio\\b|\\bFebbraio\\b|\\bMarzo\\b|\\bAprile\\b|\\bMaggio\\b|\\bGiugno\\b|\\bLuglio\\b|"
				  + "\\bAgosto\\b|\\bSettembre\\b|\\bOttobre\\b|\\bNovembre\\b|\\bdicembre\\b", Locale.ITALY);
		if ("".equals(month[0]))
			month = extractMonth(dateStr,
					"\\bGenn\\b|\\bFebbr\\b|\\bMar\\b|\\bApr\\b|\\bMagg\\b|\\bGiugno\\b|\\bLuglio\\b|"
				  + "\\bAg\\b|\\bSett\\b|\\bOtt\\b|\\bNov\\b|\\bDic\\b", Locale.ITALY);
		if ("".equals(month[0]))
			month = extractMonth(dateStr,
					"\\bJanuari\\b|\\bFebruari\\b|\\bMaart\\b|\\bApril\\b|\\bMei\\b|\\bJuni\\b|\\bJuli\\b|"
				  + "\\bAugustus\\b|\\bSeptember\\b|\\bOktober\\b|\\bNovember\\b|\\bDecember\\b", new Locale("nl", "NL"));
		if ("".equals(month[0]))
			month = extractMonth(dateStr,
					"\\bJan\\b|\\bFebr\\b|\\bMrt\\b|\\bApr\\b|\\bMei\\b|\\bJuni\\b|\\bJuli\\b|"
				  + "\\bAug\\b|\\bSep\\b|\\bOkt\\b|\\bNov\\b|\\bDec\\b", new Locale("nl", "NL"));
		if ("".equals(month[0]))
			month = extractMonth(dateStr,
					"\\bJanuar\\b|\\bFebruar\\b|\\bMarts\\b|\\bApril\\b|\\bMaj\\b|\\bJuni\\b|\\bJuli\\b|"
				  + "\\bAugust\\b|\\bSeptember\\b|\\bOktober\\b|\\bNovember\\b|\\bDecember\\b", new Locale("da", "DK"));
		if ("".equals(month[0]))
			month = extractMonth(dateStr,
					"\\bJan\\b|\\bFeb\\b|\\bMar\\b|\\bMars\\b|\\bApr\\b|\\bMaj\\b|\\bJun\\b|\\bJul\\b|"
				  + "\\bAug\\b|\\bSep\\b|\\bOkt\\b|\\bNov\\b|\\bDec\\b", new Locale("da", "DK"));
		if ("".equals(month[0]))
			month = extractMonth(dateStr,
					"\\bGenn\\b|\\bFebbr\\b|\\bMar\\b|\\bApr\\b|\\bMagg\\b|\\bGiugno\\b|\\bLuglio\\b|"
				  + "\\bAg\\b|\\bSett\\b|\\bOtt\\b|\\bNov\\b|\\bDic\\b", Locale.ITALY);
		if ("".equals(month[0]))
			month = extractMonthUniCode(dateStr,
					"\\bJanuar\\b|\\bFebruar\\b|\\bMärz\\b|\\bApril\\b|\\bMai\\b|\\bJuni\\b|\\bJuli\\b|"
				  + "\\bAugust\\b|\\bSeptember\\b|\\bOktober\\b|\\bNovember\\b|\\bDezember\\b", Locale.GERMAN);
		if ("".equals(month[0]))
			month = extractMonthUniCode(dateStr,
					"\\bJan\\b|\\bFeb\\b|\\bMrz\\b|\\bMär\\b|\\bApr\\b|\\bMai\\b|\\bJun\\b|\\bJul\\b|"
				  + "\\bAug\\b|\\bSept\\b|\\bSep\\b|\\bOkt\\b|\\bNov\\b|\\bDez\\b", Locale.GERMAN);
		if ("".equals(month[0]))
			month = extractMonthUniCode(dateStr,
					"\\bJanvier\\b|\\bFévrier\\b|\\bMars\\b|\\bAvril\\b|\\bMai\\b|\\bJuin\\b|\\bJuillet\\b|"
				  + "\\bAoût\\b|\\bSeptembre\\b|\\bOctobre\\b|\\bNovembre\\b|\\bDécembre\\b", Locale.FRANCE);
		if ("".equals(month[0]))
			month = extractMonthUniCode(dateStr,
					"\\bJanv\\b|\\bFevr\\b|\\bMars\\b|\\bAvril\\b|\\bMai\\b|\\bJuin\\b|\\bJuil\\b|"
				  + "\\bAout\\b|\\bSept\\b|\\bOct\\b|\\bNov\\b|\\bDec\\b", Locale.FRANCE);
		// When no month name is found, any standalone number from 1 to 12 is taken as the month
		// number.
		if ("".equals(month[0])) {
			Pattern pattern = Pattern.compile("\\b[1-9]\\b|\\b0[1-9]\\b|\\b1[0-2]\\b");
			Matcher matcher = pattern.matcher(dateStr);
			while (matcher.find()) {
		        if (matcher.groupCount() >= 2) {
		        	if (Locale.GERMAN.equals(locale)) {
						month[0] = Month.of(Integer.parseInt(matcher.group(0))).name();
						month[1] = matcher.group(0);
						break;		        		
		        	} else {
						month[0] = Month.of(Integer.parseInt(matcher.group(1))).name();
						month[1] = matcher.group(1);
						break;
		        	}
		        } else {
		        	// Every locale keeps overwriting and ends with the last number from 1 to 12.
					month[0] = Month.of(Integer.parseInt(matcher.group(0))).name();
					month[1] = matcher.group(0);
		        }
			}
		}
		return month;
	}

	/**
	 * Matches case-insensitively and converts each hit in the given locale, with later hits
	 * overwriting earlier ones. If the last hit fails to parse, the list yields an empty name and
	 * getMonth moves on to the next list.
	 */
	private String[] extractMonth(String dateString, String monthRegEx, Locale locale) {
		String[] tempMonth = { "", "" };
		Pattern pattern = Pattern.compile(monthRegEx, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(dateString);
		while (matcher.find()) {
			tempMonth[0] = getJavaMonth(matcher.group(0), locale);
			tempMonth[1] = matcher.group(0);
		}
		return tempMonth;
	}

	/**
	 * Works like extractMonth but with Unicode classes and case folding, so names with umlauts or
	 * accents such as "März" or "Août" match in either case.
	 */
	private String[] extractMonthUniCode(String dateString, String monthRegEx, Locale locale) {
		String[] tempMonth = { "", "" };
		Pattern pattern = Pattern.compile(monthRegEx, 
				Pattern.UNICODE_CHARACTER_CLASS| Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(dateString);
		while (matcher.find()) {
			tempMonth[0] = getJavaMonth(matcher.group(0), locale);
			tempMonth[1] = matcher.group(0);
		}
		return tempMonth;
	}

	/**
	 * Parses the name with a "MMMM" SimpleDateFormat in the given locale and reads only the month
	 * from the resulting Date. On ParseException it logs and returns "", which callers treat as no
	 * month.
	 */
	private String getJavaMonth(String deMonth, Locale locale) {
		try {
			String tempDeMonth = deMonth;
			if ("Mrz".equalsIgnoreCase(deMonth))
				tempDeMonth = "Mär";
			Date date = new SimpleDateFormat("MMMM", locale).parse(tempDeMonth);
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			// This returns the java.time.Month name, for example "MARCH", which getDateFormString
			// turns back into a Month.
			return Month.of(cal.get(Calendar.MONTH) + 1).name();
		} catch ( ParseException e) {
			logger.warn("can't parse month format for locale {}", locale.getLanguage(), e);
			return "";							
		} 
	}

	/**
	 * Removes "<p>" and "&nbsp;", then takes the first four-digit year from 1000 to 3999 whose
	 * start lies within 25 characters of the end of a day number. Blanking letters keeps both
	 * strings the same length, so their indices line up. For "5. März 2021" the day "5" ends at 1
	 * and the year starts at 8, a distance of 7, giving "2021". Text with no number from 1 to 31,
	 * such as "März 2021", gives "".
	 */
	public String getYear(String yearString) {
		String yStr = yearString.replace("<p>", "").replace("&nbsp;", "");
		Pattern dayPattern = Pattern.compile("\\b[1-9]\\b|\\b0[1-9]\\b|\\b1[0-9]\\b|\\b2[0-9]\\b|\\b3[0-1]\\b");
		Matcher dayMatcher = dayPattern.matcher(yStr.replaceAll("[a-zA-Z]", " "));
		Pattern yearPattern = Pattern.compile("\\b[1-3][0-9][0-9][0-9]\\b");
		Matcher yearMatcher = yearPattern.matcher(yStr);
		boolean isFound = false;
		String year = "";
		while (dayMatcher.find()) {
			int dayIndex = dayMatcher.end();
			// yearMatcher is never reset, so if the first day number finds no year in range, the
			// year matches are used up and later day numbers find none.
			while (yearMatcher.find()) {
				int yearIndex = yearMatcher.start();
				if (Math.abs(yearIndex - dayIndex) <= 25) {
					year = yearMatcher.group(0);
					isFound = true;
				}
				if (isFound) break;
			}
			if (isFound) break;
		}
		return year;
	}

	/**
	 * The first "%%xx%%" marker, with any two characters, sets the language, e.g. "%%de%%" gives
	 * Locale("de"); without a marker English is used.
	 */
	private Locale getLocaleFromConfig(String configString) {
		Locale locale = Locale.ENGLISH;
		Pattern pattern = Pattern.compile("%%..%%", Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(configString);
		if (matcher.find())
			locale = new Locale(matcher.group(0).replace("%%", "").trim());
		return locale;
	}
	
	/**
	 * Returns the same two-character code that getLocaleFromConfig reads, or "" when no marker is
	 * found.
	 */
	public String getStringLocaleFromConfig(String configString) {
		Pattern pattern = Pattern.compile("%%..%%", Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(configString);
		if (matcher.find())
			return matcher.group(0).replace("%%", "").trim();
		return "";
	}

}
