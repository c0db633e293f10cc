package de.dalvidex.webradar;

import de.dalvidex.webradar.modules.hwk.EventScannerProcess;

/**
 * Main class to start execute scanning process
 *
 */
public class Application {
	/**
	 * @param args
	 */
	public static void main(String[] args) {
		//start event scanner
		String configFileName = "/scanner/config/newsConfig.json";

		EventScannerProcess esProcess = new EventScannerProcess();
		// Production mode: only configs whose "disable" field is present and false get scanned.
		esProcess.startScanning(configFileName, false);

	}

}
