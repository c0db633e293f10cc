/*
 * Progress record for a scan job: five traversal flags, two counters and a free-form job status.
 * The flags form a chain of further link, tab, block, header and detail. Clearing one flag through
 * its setter also clears every flag after it, while setting a flag to true changes only that flag.
 */
package de.dalvidex.webradar.modules.scanner;

public class ScannerProcessStatus {

	private boolean isFurtherLinkTraversed=true;

	private boolean isTabTraversed=true;

	private boolean isBlockTraversed=true;

	private boolean isHeaderTraversed=true;

	private boolean isDetailTraversed=true;

	private int travesedElement;

	private int newElement;

	/**
	 * Starts as 'started', which is none of the three constants below; setJobStatus accepts any
	 * string.
	 */
	private String jobStatus="started";

	public static String SCANNING  ="scanning";

	public static String FINISHED  ="finished";

	public static String READY  ="ready";

	/**
	 * Both counters start at 0, and their setters replace the value rather than adding to it.
	 */
	public ScannerProcessStatus() {
		this.travesedElement=0;
		this.newElement=0;
	}

	public boolean isFurtherLinkTraversed() {
		return isFurtherLinkTraversed;
	}

	public void setFurtherLinkTraversed(boolean isFurtherLinkTraversed) {
		this.isFurtherLinkTraversed = isFurtherLinkTraversed;
		// After setFurtherLinkTraversed(false) and then setFurtherLinkTraversed(true), tab, block,
		// header and detail stay false until each is set again.
		if(!this.isFurtherLinkTraversed) {
			this.isTabTraversed=false;
			this.isBlockTraversed=false;
			this.isHeaderTraversed=false;
			this.isDetailTraversed=false;
		}
	}

	public boolean isTabTraversed() {
		return isTabTraversed;
	}

	public void setTabTraversed(boolean isTabTraversed) {
		this.isTabTraversed = isTabTraversed;
		// Further link is earlier in the chain and is left untouched.
		if(!this.isTabTraversed) {
			this.isBlockTraversed=false;
			this.isHeaderTraversed=false;
			this.isDetailTraversed=false;
		}
	}

	public boolean isBlockTraversed() {
		return isBlockTraversed;
	}

	public void setBlockTraversed(boolean isBlockTraversed) {
		this.isBlockTraversed = isBlockTraversed;
		if(!this.isBlockTraversed) {
			this.isHeaderTraversed=false;
			this.isDetailTraversed=false;
		}
	}

	public boolean isHeaderTraversed() {
		return isHeaderTraversed;
	}

	public void setHeaderTraversed(boolean isHeaderTraversed) {
		this.isHeaderTraversed = isHeaderTraversed;
		if(!this.isHeaderTraversed) {
			this.isDetailTraversed=false;
		}
	}

	public boolean isDetailTraversed() {
		return isDetailTraversed;
	}

	/**
	 * Detail is last in the chain, so clearing it affects no other flag.
	 */
	public void setDetailTraversed(boolean isDetailTraversed) {
		this.isDetailTraversed = isDetailTraversed;
	}

	public int getTravesedElement() {
		return travesedElement;
	}

	public void setTravesedElement(int travesedElement) {
		this.travesedElement = travesedElement;
	}

	public int getNewElement() {
		return newElement;
	}

	public void setNewElement(int newElement) {
		this.newElement = newElement;
	}

	public String getJobStatus() {
		return jobStatus;
	}

	public void setJobStatus(String jobStatus) {
		this.jobStatus = jobStatus;
	}
}
