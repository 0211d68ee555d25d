package com.obnoria.erp.notify;

/**
 * Codes passed as "what" to SystemNotifier.sendMessage.
 */
public interface NotifierMessage {
	
	/** License has been reloaded */	
	int LICENSE_RELOADED = 1;
	/** System xml files have been loaded */
	int SYSTEM_XML_FILES_LOADED = 2;	
	/** Start GPS tracking */
	int START_GPS_TRACKING = 3;
	
}
