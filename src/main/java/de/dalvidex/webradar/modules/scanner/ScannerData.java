/*
 * Serializable value holder for one scanned item: a detail link, date locale text, and pdf and zip
 * flags, with only getters and setters.
 */
package de.dalvidex.webradar.modules.scanner;

import java.io.Serializable;

public class ScannerData implements Serializable{

    private static final long serialVersionUID = 8386088192682220047L;

	/**
	 * The string fields start empty rather than null, and both flags start false.
	 */
	private String detailInfoLink="";

	private String dateLocaleInfo="";

	private boolean isPdf=false;

	private boolean isZip=false;

	public String getDetailInfoLink() {
		return detailInfoLink;
	}

	public void setDetailInfoLink(String detailInfoLink) {
		this.detailInfoLink = detailInfoLink;
	}

	public String getDateLocaleInfo() {
		return dateLocaleInfo;
	}

	public void setDateLocaleInfo(String dateLocaleInfo) {
		this.dateLocaleInfo = dateLocaleInfo;
	}

	public boolean isPdf() {
		return isPdf;
	}

	public void setPdf(boolean isPdf) {
		this.isPdf = isPdf;
	}

	public boolean isZip() {
		return isZip;
	}

	public void setZip(boolean isZip) {
		this.isZip = isZip;
	}
}
