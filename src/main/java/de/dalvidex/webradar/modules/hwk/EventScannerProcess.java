/*
 * Reads a JSON array of site configurations from a classpath resource. For each entry that the
 * mode flag selects, it copies the entry's fields into one shared ProcessItemSaver and into the
 * single EventScanner's configuration object, then runs a scan. With an extended-URL selector it
 * scans the start page and then follows pagination links one page at a time; otherwise it makes
 * one traversal call. Because the same scanner and saver are reused, each entry overwrites the
 * settings of the one before. After the loop, the scanner's collected per-site statuses are turned
 * into one HTML summary email.
 */
package de.dalvidex.webradar.modules.hwk;

import de.dalvidex.webradar.modules.hwk.help.ProcessItemSaver;
import de.dalvidex.webradar.modules.scanner.ScannerProcessStatus;
import de.dalvidex.webradar.modules.scanner.event.EventScanner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventScannerProcess {
	
	 private static final Logger logger = LoggerFactory.getLogger(EventScannerProcess.class);
	
	 /**
	  * isDebug decides which flag selects an entry. It also decides whether database settings are
	  * loaded and whether console logging is switched on.
	  */
	 public void startScanning(String fileName,boolean isDebug) 
	 {		    
		    try {
		    	// The map stays empty in debug mode, so the saver then receives null for the JDBC
		    	// URL, user and password. In production mode the properties are re-read for every
		    	// entry, including entries that are then skipped.
		    	Map<String,String> dbSetting = new HashMap<String,String>();
		    	// readResourceFile returns an empty string when the resource cannot be read, and
		    	// that string is what the JSONArray constructor then parses.
		    	String content = readResourceFile(fileName);
		    	JSONArray configs = new JSONArray(content);
		    	EventScanner scanner = new EventScanner();
		    	ProcessItemSaver itemSaver = new ProcessItemSaver();
		    	
		    	 for (int i = 0; i < configs.length(); i++) {
		    		 if(configs.get(i)!=null) {		    			 
		    			  // get single config from config array list.
				    	 	JSONObject config = (JSONObject) configs.get(i);				    	 				    	 	
							// Both branches below assign this flag. In production mode an entry
							// runs only when "disable" is present and false, so an entry without
							// that key is skipped.
							Boolean isCheck = null;

							//Disable check only if Debug and production mode
							if(isDebug)
							{
								// In debug mode an entry runs only when enableTest is true; an
								// absent or JSON-null value counts as false.
								isCheck = config.isNull("enableTest") ? false : config.getBoolean("enableTest");
							}
							else
							{
								//only scan when the disable field is present and set to false
								
								isCheck = (!config.isNull("disable") && !config.getBoolean("disable"));
								
								//Get Database configuration
								dbSetting = getDBConfig("/scanner/config/config.properties");
							}
				    	 	
							//Start scanning processs if disable check true or enabled check true
							if(isCheck!=null && isCheck)
							{
								
					    	 	// Absent or JSON-null keys become null, so the scanner treats them
					    	 	// as unset; an absent or JSON-null flag is false.
					    	 	String website = config.isNull("website")?null:config.getString("website");
					    		String scannerName = config.isNull("scannerName")?null:config.getString("scannerName");
					    		Boolean rssFeed = config.isNull("rssFeed")?false:config.getBoolean("rssFeed");
					    		Boolean followRedirect = config.isNull("followRedirect")?false:config.getBoolean("followRedirect");
					    		Boolean ignoreContentType = config.isNull("ignoreContentType")?false:config.getBoolean("ignoreContentType");
					    		// The JSON key keeps this spelling, and its value feeds
					    		// setAuthenticatedProxy below.
					    		Boolean authonticateWithProxy = config.isNull("authonticateWithProxy")?false:config.getBoolean("authonticateWithProxy");
					    		//Authonticate from Website 
					    		String cookiesElementSelector = config.isNull("cookiesElementSelector")?null:config.getString("cookiesElementSelector");
					    		String driverLocation = config.isNull("driverLocation")?null:config.getString("driverLocation");
					    		String loginLinkSelector = config.isNull("loginLinkSelector")?null:config.getString("loginLinkSelector");
					    		String emailOrUsernameSelector = config.isNull("emailOrUsernameSelector")?null:config.getString("emailOrUsernameSelector");
					    		String passwordSelector = config.isNull("passwordSelector")?null:config.getString("passwordSelector");
					    		String loginSubmitSelector = config.isNull("loginSubmitSelector")?null:config.getString("loginSubmitSelector");
					    		String emailOrUsernameValue = config.isNull("emailOrUsernameValue")?null:config.getString("emailOrUsernameValue");
					    		String passwordValue = config.isNull("passwordValue")?null:config.getString("passwordValue");
					    		// load html Data with Post Req.
					    		String requestMethod = config.isNull("requestMethod")?null:config.getString("requestMethod");
					    		// The headers arrive as one string and are passed on unchanged; no
					    		// splitting happens here.
					    		String requestHeadersCSV = config.isNull("requestHeaders")?null:config.getString("requestHeaders");
					    		String requestBody = config.isNull("requestBody")?null:config.getString("requestBody");
					    		//Extended Url Also
					    		String extendedUrlSelector = config.isNull("extendedUrlSelector")?null:config.getString("extendedUrlSelector");
					    		String furtherLinkSelector = config.isNull("furtherLinkSelector")?null:config.getString("furtherLinkSelector");
					    		
					    		
					    		//Selectors for multiple WEbsites blockwise
					    		String tabSelector = config.isNull("tabSelector")?null:config.getString("tabSelector");
					    		String blockSelector = config.isNull("blockSelector")?null:config.getString("blockSelector");
					    		String newsHeadLineSelector = config.isNull("newsHeadLineSelector")?null:config.getString("newsHeadLineSelector");
					    		String newsShortDetailSelector = config.isNull("newsShortDetailSelector")?null:config.getString("newsShortDetailSelector");
					    		String newsDetailsSelector = config.isNull("newsDetailsSelector")?null:config.getString("newsDetailsSelector");
					    		String newsDetailSelectorIgnore = config.isNull("newsDetailSelectorIgnore")?null:config.getString("newsDetailSelectorIgnore");
					    		// Like the other flags, this defaults to false when the key is
					    		// absent or null.
					    		Boolean newsDetailSelectorHtmlOnly = config.isNull("newsDetailSelectorHtmlOnly")?false:config.getBoolean("newsDetailSelectorHtmlOnly");
					    		String newsImageSelector = config.isNull("newsImageSelector")?null:config.getString("newsImageSelector");
					    		String newsDateSelector = config.isNull("newsDateSelector")?null:config.getString("newsDateSelector");
					    		String newsRegLinkSelector = config.isNull("newsRegLinkSelector")?null:config.getString("newsRegLinkSelector");
					    		
					    		
					    		// The parent ids are read as integers and stay null when absent,
					    		// so the saver can tell "unset" from zero.
					    		Integer seminarParentId = config.isNull("seminarParentId")?null:config.getInt("seminarParentId");
					    		Integer webinarParentId = config.isNull("webinarParentId")?null:config.getInt("webinarParentId");
					    		String path = config.isNull("path")?null:config.getString("path");
					    		String welcheHWK = config.isNull("websitename")?null:config.getString("websitename");
					    		// Unlike the other string settings, the two regex settings default
					    		// to an empty string rather than null, so the saver never receives
					    		// null for them.
					    		String datumRegex = config.isNull("datumRegex")?"":config.getString("datumRegex");
					    		String platzRegex = config.isNull("platzRegex")?"":config.getString("platzRegex");
					    		
					    		// The saver is shared by all entries. Each setter overwrites the
					    		// previous entry's value, with null when this entry lacks the key.
					    		itemSaver.setSeminarParentId(seminarParentId);
					    		itemSaver.setWebinarParentId(webinarParentId);
					    		itemSaver.setPath(path);
					    		itemSaver.setWelcheHWK(welcheHWK);
					    		itemSaver.setDatumRegex(datumRegex);
					    		itemSaver.setPlatzRegex(platzRegex);
					    		
					    		// In debug mode dbSetting is empty, so all three of these values
					    		// are null.
					    		itemSaver.setJdbcUrl(dbSetting.get("url"));
					    		itemSaver.setUserName(dbSetting.get("user"));
					    		itemSaver.setPsw(dbSetting.get("password"));			    		
					    		
					    		// The same saver instance is set on the scanner again for every
					    		// entry.
					    		scanner.setItemSaver(itemSaver);
					    		
					    		// getvalidLink swaps a "####" placeholder for the current year
					    		// before the URL is stored, and later reads of getWebsiteURL see
					    		// the substituted form.
					    		scanner.getEventConfigurationData().setWebsiteURL(getvalidLink(website));
					    		scanner.getEventConfigurationData().setScannerName(scannerName);
					    		scanner.getEventConfigurationData().setRssFeed(rssFeed);
					    		scanner.getEventConfigurationData().setFollowRedirect(followRedirect);
					    		scanner.getEventConfigurationData().setIgnoreContentType(ignoreContentType);

					    		scanner.getEventConfigurationData().setAuthenticatedProxy(authonticateWithProxy);
					    		scanner.getEventConfigurationData().setCookiesElementSelector(cookiesElementSelector);
					    		scanner.getEventConfigurationData().setDriverLocation(driverLocation);
					    		scanner.getEventConfigurationData().setLoginLinkSelector(loginLinkSelector);
					    		scanner.getEventConfigurationData().setEmailOrUsernameSelector(emailOrUsernameSelector);
					    		scanner.getEventConfigurationData().setPasswordSelector(passwordSelector);
					    		scanner.getEventConfigurationData().setLoginSubmitSelector(loginSubmitSelector);
					    		scanner.getEventConfigurationData().setEmailOrUsernameValue(emailOrUsernameValue);
					    		scanner.getEventConfigurationData().setPasswordValue(passwordValue);
					    		
					    		scanner.getEventConfigurationData().setRequestMethod(requestMethod);
					    		scanner.getEventConfigurationData().setRequestHeadersCSV(requestHeadersCSV);
					    		scanner.getEventConfigurationData().setRequestBody(requestBody);
					    		
					    		scanner.getEventConfigurationData().setConfigurationExtendedUrl(extendedUrlSelector);
					    		scanner.getEventConfigurationData().setConfigurationFurtherLinkSelector(furtherLinkSelector);
					    		
					    		
					    		scanner.getEventConfigurationData().setConfigurationTabSelector(tabSelector);
					    		scanner.getEventConfigurationData().setConfigurationBlockSelector(blockSelector);
					    		scanner.getEventConfigurationData().setConfigurationHeadLineSelector(newsHeadLineSelector);
					    		scanner.getEventConfigurationData().setConfigurationShortDetailSelector(newsShortDetailSelector);
					    		scanner.getEventConfigurationData().setConfigurationDetailsSelector(newsDetailsSelector);
					    		scanner.getEventConfigurationData().setConfigurationDetailsSelectorIgnore(newsDetailSelectorIgnore);
					    		scanner.getEventConfigurationData().setConfigurationDetailsSelectorHtmlOnly(newsDetailSelectorHtmlOnly);
					    		
					    			
					    		
					    		scanner.getEventConfigurationData().setConfigurationImageSelector(newsImageSelector);
					    		scanner.getEventConfigurationData().setConfigurationDateSelector(newsDateSelector);
					    		scanner.getEventConfigurationData().setConfigurationRegLinkSelector(newsRegLinkSelector);
					    		
					    		
					    		// This is only ever set to true and never reset. isDebug is fixed
					    		// for the whole run, so every entry sees the same value.
					    		if(isDebug) {
					    			scanner.getEventConfigurationData().setLogToConsole(true);
					    		}
					    		
					    		//Scan For Extended Url Pagination
					    		if(scanner.getEventConfigurationData().getConfigurationExtendedUrl()!=null) {
					    			
					    			//scan first page for data
					    			scanner.traverseNodes(scanner.getEventConfigurationData().getWebsiteURL(),scanner.getEventConfigurationData().getConfigurationFurtherLinkSelector(),scanner.getEventConfigurationData().getConfigurationTabSelector(),scanner.getEventConfigurationData().getConfigurationBlockSelector());
					    			
					    			//scan for extended Url
					    			Elements elms=scanner.traversepagination(scanner.getEventConfigurationData().getWebsiteURL(), scanner.getEventConfigurationData().getConfigurationExtendedUrl());
					    			// Follows only the first element the extended-URL selector
					    			// matches on each page, and stops once a page yields no match
					    			// or links back to a page already scanned.
					    			Set<String> scannedUrls = new HashSet<String>();
					    			// Seeding the set with the start URL means a pagination link
					    			// back to the first page ends the loop instead of rescanning
					    			// that page.
					    			scannedUrls.add(scanner.getEventConfigurationData().getWebsiteURL());
					    			while(!elms.isEmpty()) {
					    				// absUrl resolves a relative href against the page's base
					    				// URI, and percent-escapes are then decoded as UTF-8. The
					    				// decoded form is what gets scanned and remembered.
					    				String tempUrl = URLDecoder.decode(elms.get(0).absUrl("href"), StandardCharsets.UTF_8.name());
					    				// Set.add returns false for a URL already present. For
					    				// example, if start page A links to B and B links back to
					    				// A, then B is scanned, A is found in the set, and the
					    				// loop stops.
					    				if(!scannedUrls.add(tempUrl)) {
					    					break;
					    				}
					    				scanner.traverseNodes(tempUrl,scanner.getEventConfigurationData().getConfigurationFurtherLinkSelector(),scanner.getEventConfigurationData().getConfigurationTabSelector(),scanner.getEventConfigurationData().getConfigurationBlockSelector());
						    			elms=scanner.traversepagination(tempUrl, scanner.getEventConfigurationData().getConfigurationExtendedUrl());
					    				
					    				
					    			}
					    		}
					    		else {
					    			 // Without an extended-URL selector, the start page is scanned
					    			 // once through the six-argument overload and no pagination is
					    			 // followed.
					    			 scanner.traverseNodes(scanner.getEventConfigurationData().getWebsiteURL(),scanner.getEventConfigurationData().getConfigurationFurtherLinkSelector(),scanner.getEventConfigurationData().getConfigurationTabSelector(),scanner.getEventConfigurationData().getConfigurationBlockSelector(),true,"123");
					    		}
								
							}
				    	 			    	 	
		    		 
		    	 	}
		    	 	
		    	 }
		    	 // This runs once after all entries, so the mail covers every site scanned in this
		    	 // run. It is skipped if an exception leaves the try block early.
		    	 sendEmail(scanner);
		    }catch(UnsupportedEncodingException e) {
		    	// URLDecoder.decode in the pagination loop is the only source of this checked
		    	// exception. Unchecked exceptions, such as JSON parse errors, propagate to the
		    	// caller.
		    	logger.error("unable to Parse Json String from file -> "+e );
		    }
	 }
	 
	 /**
	  * Builds one HTML paragraph per key of the scanner's status map, in that map's iteration
	  * order, and mails the joined text. If the map is empty, the body is an empty string and the
	  * email is still sent.
	  */
	 private void sendEmail(EventScanner scanner)
	 {
		 String statusText = "";
		 Map<String, ScannerProcessStatus> status = scanner.getSpsInfos();		 
		 for(String key: status.keySet() ) {
			 ScannerProcessStatus spProcessStatus = status.get(key);
			 statusText += "<p><b>HwK:</b> "+key;
			 statusText += "<br><b>Scanner Status:</b> "+spProcessStatus.getJobStatus();
			 
			 // A count above one takes the plural German label; both 0 and 1 take the singular.
			 if(spProcessStatus.getTravesedElement()>1)
				 statusText += "<br><b>gefunden Veranstaltungen:</b> "+spProcessStatus.getTravesedElement();
			 else statusText += "<br><b>gefunden Veranstaltung:</b> "+spProcessStatus.getTravesedElement();
			 
			 if(spProcessStatus.getNewElement()>1)
				 statusText += "<br><b>neue Veranstaltungen:</b> "+spProcessStatus.getNewElement();
			     else statusText += "<br><b>neue Veranstaltung:</b> "+spProcessStatus.getNewElement();
			 
			 // The count of already-known events is found minus new. For example, 7 found and 2
			 // new gives 5 with the plural label, while 3 found and 3 new gives 0 with the
			 // singular label.
			 if((spProcessStatus.getTravesedElement() - spProcessStatus.getNewElement())>1)
				 statusText += "<br><b>Veranstaltungen bereits im System sind:</b> "+(spProcessStatus.getTravesedElement() - spProcessStatus.getNewElement())+"</p>";
			     else statusText += "<br><b>veranstaltung bereits im System ist :</b> "+(spProcessStatus.getTravesedElement() - spProcessStatus.getNewElement())+"</p>";
		 }

		 
		 // A new sender is created per call, and it re-reads its mail properties inside send.
		 EmailSender sender = new EmailSender();		 
		 sender.send(statusText);
	 }
	 
	 /**
	  * A null URL, or one without "####", is returned unchanged.
	  */
	 private String getvalidLink(String website) {
		 if(website!=null && website.contains("####")) {


			 Date date = new Date();
			 // "yyyy" gives the four-digit year in the default time zone, and replace substitutes
			 // every occurrence of the placeholder, so a URL containing "####" twice gets the year
			 // in both places.
			 SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
			 String year = sdf.format(date);

			 return website.replace("####", year);

		 }
		 return website;
	 }
	 
	//Getting Config Files
	 private Map<String,String> getDBConfig(String fileName) {
		 // The map always holds the keys url, user and password once loading succeeds, each null
		 // if its property is missing. On an IOException it is returned empty.
		 Map<String,String> dbSetting = new HashMap<String,String>();
	    try(InputStream is = this.getClass().getResourceAsStream(fileName))
	    {
	    	Properties prop = new Properties();
	    	prop.load(is);
	    	
	    	dbSetting.put("url",  prop.getProperty("db.url"));
	    	dbSetting.put("user",  prop.getProperty("db.user"));
	    	dbSetting.put("password",  prop.getProperty("db.password"));
	    }catch(IOException e){
	    	logger.error("unable to read Config properties File from resource folder -> "+e );
	    }
		return dbSetting;
	 }
	 
	//file reading Files
	 private String readResourceFile(String fileName) {
		 	// Lines are appended without separators, so the returned text has no line breaks. The
		 	// reader has no explicit charset, so the platform default applies.
		 	StringBuffer sb = new StringBuffer();
		    	try(InputStream is = this.getClass().getResourceAsStream(fileName);
		    		InputStreamReader isr = new InputStreamReader(is);
		    		BufferedReader br = new BufferedReader(isr);){
		    		
		    		 String line;
		    		    while ((line = br.readLine()) != null) {
		    		        sb.append(line);
		    		    }
		    	}catch(IOException e) {
		    		// After a read error, whatever was appended so far is still returned.
		    		logger.error("unable to read Json configuraion File from resource folder -> "+e );
		    	}
		    		    
		    return sb.toString();
		 
	 }

}
