/*
 * Declares a receiver for a keyword's scanned items, passed either as raw strings or as
 * ScannerData, with an update time and a status object.
 */
package de.dalvidex.webradar.modules.keywords.base;

import de.dalvidex.webradar.modules.scanner.ScannerData;
import de.dalvidex.webradar.modules.scanner.ScannerProcessStatus;

import java.util.Date;

public interface ItemSaver {
	public void startItemProcess(String[] items, String keyword, Date updateTime,ScannerProcessStatus status);
	public void startItemProcess(ScannerData result, String keyword, Date updateTime,ScannerProcessStatus status);
}
