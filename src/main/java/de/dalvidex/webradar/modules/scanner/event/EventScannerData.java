/*
 * Holds one scraped event as plain fields with getters and setters, on top of what ScannerData
 * carries. EventScanner fills it and ProcessItemSaver reads it. Nothing here checks the values: a
 * setter may still store null over the "" default.
 */
package de.dalvidex.webradar.modules.scanner.event;

import de.dalvidex.webradar.modules.scanner.ScannerData;

/**
 * One event as EventScanner fills it and ProcessItemSaver reads it. Like ScannerData, strings
 * default to "", since organize and nextProcess pass them to String.replace.
 */
public class EventScannerData extends ScannerData {

	private static final long serialVersionUID = 1L;

	/**
	 * Title text; ProcessItemSaverTest shows that words in it alone can make an event online or
	 * hybrid.
	 */
	private String headline = "";

	private String shortDetail = "";

	/**
	 * HTML of the event body; the date and place regexes of ProcessItemSaver are applied to it.
	 */
	private String detail = "";

	/**
	 * Free text used for the dates only when the detail has none, e.g. "12. März 2027" gives a
	 * one-day event.
	 */
	private String postDate = "";

	private String image = "";

	private String regLink = "";

	/**
	 * ProcessItemSaverTest sets this so startItemProcess writes each field as "label:\nvalue" to
	 * the log.
	 */
	private boolean logToConsole = false;

	private boolean logToserver = false;

	public String getHeadline() {
		return headline;
	}

	public void setHeadline(String headline) {
		this.headline = headline;
	}

	public String getShortDetail() {
		return shortDetail;
	}

	public void setShortDetail(String shortDetail) {
		this.shortDetail = shortDetail;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public String getPostDate() {
		return postDate;
	}

	public void setPostDate(String postDate) {
		this.postDate = postDate;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getRegLink() {
		return regLink;
	}

	public void setRegLink(String regLink) {
		this.regLink = regLink;
	}

	public boolean isLogToConsole() {
		return logToConsole;
	}

	public void setLogToConsole(boolean logToConsole) {
		this.logToConsole = logToConsole;
	}

	public boolean isLogToserver() {
		return logToserver;
	}

	public void setLogToserver(boolean logToserver) {
		this.logToserver = logToserver;
	}
}
