/*
 * Test double for ItemSaver that the scanner tests hand to EventScanner, so they can compare saved
 * events as plain strings in arrival order.
 */
package de.dalvidex.webradar.modules.scanner;

import de.dalvidex.webradar.modules.keywords.base.ItemSaver;
import de.dalvidex.webradar.modules.scanner.event.EventScannerData;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Records each event handed to the saver as "headline|detail|url".
 */
class RecordingItemSaver implements ItemSaver {

    final List<String> items = new ArrayList<>();

    /**
     * The keyword overload is left empty, so only event results end up in items.
     */
    @Override
    public void startItemProcess(String[] items, String keyword, Date updateTime, ScannerProcessStatus status) {
    }

    @Override
    public void startItemProcess(ScannerData result, String url, Date updateTime, ScannerProcessStatus status) {
        // The cast assumes every result is EventScannerData; any other ScannerData type throws
        // ClassCastException here.
        EventScannerData event = (EventScannerData) result;
        items.add(event.getHeadline() + "|" + event.getDetail() + "|" + url);
    }
}
