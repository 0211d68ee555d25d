/*
 * Builds the list of exchanges offered to the user from exchange.xml in the app's files directory,
 * plus built-in ones. load parses the file into Exchange objects: post elements become
 * PostDocument and PostFile entries, and get elements become XmlGet entries. addDefault then
 * appends the license, exchange-file and, in debug mode, diagnostic exchanges. Call load before
 * addDefault or getExchanges, because only load creates the list. Broken XML or a missing
 * mandatory attribute comes out as an ExchangeManagerException.
 */
package com.obnoria.erp.extensions.exchange;

import android.content.Context;

import com.obnoria.erp.extensions.exchange.data.PostDocument;
import com.obnoria.erp.extensions.exchange.data.PostDocument.SubTable;
import com.obnoria.erp.extensions.exchange.data.PostFile;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.license.LicenseHelper;
import com.obnoria.erp.liteerp.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ExchangeManager {
	/**
	 * Names of the built-in exchanges that addDefault creates.
	 */
	public final static String POST_DATABASE_LOG = "postDatabaseLog";
	public final static String LOAD_EXCHANGE_FILE = "loadExchangeFile";
	public final static String LOAD_LICENSE_FILE = "loadLicenseFile";
	/**
	 * File name of the app database that the debug exchange posts.
	 */
	private final static String DATABASE_NAME = "liteerp.db";

	private final Context context;
	private List<Exchange> exchanges;
	private final static String EXCHANGE_XML_NAME = "exchange.xml";
	
	/**
	 * Must be set before addDefault for the debug exchange to be added.
	 */
	private boolean isDebugMode;
	
	//XML
	private static final String DB_EXTENSION = ".db";
	
	//Elements
	private static final String ELEMENT_EXCHANGE = "exchange";		
	private static final String ELEMENT_POST = "post";
	private static final String ELEMENT_GET = "get";
	private static final String ELEMENT_DOCUMENT  = "document";
	private static final String ELEMENT_DOC_TABLE = "docTable";
	private static final String ELEMENT_DOC_HEAD = "docHead";
	private static final String ELEMENT_SYNC_FIELDS = "syncFields";
	private static final String ELEMENT_FIELD = "field";
	private static final String ELEMENT_FILE = "file";
	private static final String ELEMENT_DB = "db";
	private static final String ELEMENT_ACTIONS = "actions";
	private static final String ELEMENT_ACTION = "action";
	
	//Attributes
	private static final String ATTR_VIEW = "view";
	private static final String ATTR_TABLE_NAME = "tableName";
	private static final String ATTR_NAME = "name";
	private static final String ATTR_VALUE = "value";
	private static final String ATTR_SET = "set";
	private static final String ATTR_TYPE = "type";
	private static final String ATTR_DELETE = "delete";
	private static final String ATTR_DESTINATION_FOLDER = "destinationFolder";
	private static final String ATTR_FILES = "files";
	private static final String ATTR_STORAGE = "storage";
	private static final String ATTR_DELETE_ON_SERVER = "deleteOnServer";
	private static final String ATTR_ACTION = "action";
	private static final String ATTR_PARAMETERS = "parameters";

	public ExchangeManager() {
		this.context = LiteErp.getAppContext();		
	}
	
	public void load() throws ExchangeManagerException
	{
		// A new list on each call drops exchanges from an earlier load, defaults included.
		this.exchanges = new ArrayList<Exchange>();
		
		try{
			parseXmlFile();
		} catch (FileNotFoundException e) {
			// No exchange file yet: leave the list empty
		} catch (Exception e) {
			throw new ExchangeManagerException(e);
		} 
	}
	
	public void setDebugMode(boolean isDebugMode) {
		this.isDebugMode = isDebugMode;
	}
	
	public boolean isDebugMode() {
		return this.isDebugMode;		
	}
	
	public void addDefault() {
		// The license fetch is offered when no license is installed or it expires in under 7 days:
		// 6 days left adds it, 7 does not.
		if (LiteErp.getEnvironment().getLicense() == null || LiteErp.getEnvironment().getLicense().daysBeforeExparation() < 7) {
			Exchange incommingLicenseExchange = new Exchange(LOAD_LICENSE_FILE,
					context.getString(R.string.load_license_file));
			XmlGet licenseFile = new XmlGet("LiteErp.license", 0);
			incommingLicenseExchange.addXmlGet(licenseFile);
			exchanges.add(incommingLicenseExchange);
		}

		Exchange incommingExchange = new Exchange(LOAD_EXCHANGE_FILE,
				context.getString(R.string.load_exchange_file));
		// Fetches a file under the same name that parseXmlFile reads.
		XmlGet exchXmlFile = new XmlGet(EXCHANGE_XML_NAME, 0);
		incommingExchange.addXmlGet(exchXmlFile);
		exchanges.add(incommingExchange);
		
		if (isDebugMode) {
			Exchange outgoingFileExchange = new Exchange(POST_DATABASE_LOG,
					context.getString(R.string.post_database_log));
			// Posts the database by its absolute path, then the current log and two archived logs
			// by relative paths.
			PostFile file = new PostFile(context.getDatabasePath(DATABASE_NAME).getAbsolutePath(),
					context.getString(R.string.database));
			outgoingFileExchange.addPost(file);
			file = new PostFile("logs/palmorder.log", "palmorder.log");
			outgoingFileExchange.addPost(file);
			file = new PostFile("logs/palmorder.1.log.zip", "palmorder.1.log.zip");
			outgoingFileExchange.addPost(file);
			file = new PostFile("logs/palmorder.2.log.zip", "palmorder.2.log.zip");
			outgoingFileExchange.addPost(file);
			exchanges.add(outgoingFileExchange);
		}
	}
	
    private void parseXmlFile() throws ParserConfigurationException, SAXException, IOException 
    {
    	File file = new File(context.getFilesDir(), EXCHANGE_XML_NAME);
    	// Thrown on purpose so that load can tell a missing file from a broken one.
    	if (!file.exists()) {
            throw new FileNotFoundException();
        }
    	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    	// The file comes from the server: do not resolve external entities
    	try {
    		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
    		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    	} catch (ParserConfigurationException e) {
    		dbf.setExpandEntityReferences(false);
    	}
    	DocumentBuilder db = dbf.newDocumentBuilder();
    	Document doc = db.parse(file);
    	Element root = doc.getDocumentElement();
    	
    	// getElementsByTagName matches descendants at any depth, in document order.
    	NodeList exchangeNodes = root.getElementsByTagName(ELEMENT_EXCHANGE);
    	for(int i = 0; i < exchangeNodes.getLength(); i++)
    	{
    		Element exchangeNode = (Element)exchangeNodes.item(i);
    		Exchange exchange = 
    				new Exchange(exchangeNode.getAttribute(ATTR_NAME), exchangeNode.getAttribute(ATTR_VIEW));
    		
    		// Only the first post and the first get element of an exchange are read; any later
    		// ones are ignored.
    		NodeList postNodes = exchangeNode.getElementsByTagName(ELEMENT_POST);    		
    		if (postNodes.getLength() > 0) {
    			parsePost((Element)postNodes.item(0), exchange);
    		}

    		NodeList getNodes = exchangeNode.getElementsByTagName(ELEMENT_GET);
    		if (getNodes.getLength() > 0) {
    			parseGet((Element)getNodes.item(0), exchange);
    		}
    		this.exchanges.add(exchange);
    	}
    }

	/**
	 * File entries become XmlGet type 0 and db entries XmlGet type 1. Only name is required, and
	 * an unknown db action stops the whole parse with a SAXException.
	 */
	private void parseGet(Element getNode, Exchange exchange) throws SAXException {
		NodeList files = getNode.getElementsByTagName(ELEMENT_FILE);
		for (int i = 0; i < files.getLength(); i++) {
			Element fileNode = (Element) files.item(i);
			XmlGet file = new XmlGet(getMandatoryAttribute(fileNode,
					ATTR_NAME), 0);
			file.setDeleteOnServer(getBooleanAttribute(fileNode, ATTR_DELETE_ON_SERVER, false));
			file.setFiles(getAttribute(fileNode, ATTR_FILES, null));
	    	file.setDestinationFolder(getAttribute(fileNode, ATTR_DESTINATION_FOLDER, null));
	    	
	    	String storage = getAttribute(fileNode, ATTR_STORAGE, null);
	    	// Only the exact value external changes storage; any other value keeps XmlGet's
	    	// default.
	    	if ("external".equals(storage)) {
	    		file.setStorage(StorageType.EXTERNAL);
	    	}
	    	
			// Action elements are collected from any depth below this file element.
			file.setActions(parseActions(fileNode));
			exchange.addXmlGet(file);
		}

		NodeList dbNodes = getNode.getElementsByTagName(ELEMENT_DB);
		for (int i = 0; i < dbNodes.getLength(); i++) {
			Element dbNode = (Element) dbNodes.item(i);
			String name = getMandatoryAttribute(dbNode, ATTR_NAME);
			// The .db suffix is added unless already present in any letter case: goods becomes
			// goods.db, and Goods.DB stays as it is.
			if (!name.toLowerCase().endsWith(DB_EXTENSION))
				name += DB_EXTENSION;
			XmlGet file = new XmlGet(name, 1);
			file.setDeleteOnServer(getBooleanAttribute(dbNode,
					ATTR_DELETE_ON_SERVER, false));
			String strAction = getAttribute(dbNode, ATTR_ACTION, null);
			// Without an action attribute the entry keeps XmlGet's own default; replace and update
			// are matched case-sensitively.
			if (strAction != null) {
				if (strAction.equals("replace")) {
					file.setAction(InstallActionType.REPLACE);
				} else if (strAction.equals("update")) {
					file.setAction(InstallActionType.UPDATE);
				} else {
					throw new SAXException("Action '" + strAction
							+ "' isn't supported in db element with name '"
							+ name + "'");
				}
			}
			file.setFiles(getAttribute(dbNode, ATTR_FILES, null));
			exchange.addXmlGet(file);
		}
	}

	/**
	 * Each document needs name and tableName, uses name as its view when view is absent, and must
	 * have at least one sync field, each with name, value and set.
	 */
	private void parsePost(Element postNode, Exchange exchange) 
	throws SAXException 
	{
		NodeList documents = postNode.getElementsByTagName(ELEMENT_DOCUMENT);
		for(int i = 0; i < documents.getLength(); i++)
		{
			Element docNode = (Element)documents.item(i);
			
			String name = getMandatoryAttribute(docNode, ATTR_NAME);
			PostDocument document = new PostDocument(name, getAttribute(docNode, ATTR_VIEW, name), 
					getMandatoryAttribute(docNode, ATTR_TABLE_NAME));
			
			NodeList syncFieldsNodes = docNode.getElementsByTagName(ELEMENT_SYNC_FIELDS);
			// Only the first syncFields element is used; docHead below works the same way.
			if (syncFieldsNodes.getLength() > 0) {
				NodeList fieldNodes = ((Element) syncFieldsNodes.item(0)).getElementsByTagName(ELEMENT_FIELD);	
				for(int j = 0; j < fieldNodes.getLength(); j++) {
					Element fieldNode = (Element)fieldNodes.item(j); 
					document.addSyncField(getMandatoryAttribute(fieldNode, ATTR_NAME), 
							getMandatoryAttribute(fieldNode, ATTR_VALUE), getMandatoryAttribute(fieldNode, ATTR_SET));
				}
			}
			
			if (document.getSyncFields().size() == 0) {
				throw new SAXException("At lease one sync field should be specified for documents " + document.getName());
			}
			
			NodeList fieldsHeadNodes = docNode.getElementsByTagName(ELEMENT_DOC_HEAD);
			if (fieldsHeadNodes.getLength() > 0) {
				NodeList fieldNodes = ((Element) fieldsHeadNodes.item(0)).getElementsByTagName(ELEMENT_FIELD);
				for(int j = 0; j < fieldNodes.getLength(); j++) {
					document.addHeadField(getMandatoryAttribute((Element)fieldNodes.item(j), ATTR_NAME));
				}
			}
			
			// Every docTable becomes a sub-table, and each field element below it adds a column
			// name.
			NodeList tableNodes = docNode.getElementsByTagName(ELEMENT_DOC_TABLE);
			for(int j = 0; j < tableNodes.getLength(); j++) {
				Element tableNode = (Element)tableNodes.item(j); 
				SubTable table = document.addSubTable(getMandatoryAttribute(tableNode, ATTR_TABLE_NAME));
				NodeList fieldNodes = tableNode.getElementsByTagName(ELEMENT_FIELD);	
				for(int k = 0; k < fieldNodes.getLength(); k++) {
					table.addField(getMandatoryAttribute((Element)fieldNodes.item(k), ATTR_NAME)); 					
				}
			}
				
			exchange.addPost(document);
		}
		
		// File elements are searched for anywhere under the post element, not only among its
		// direct children.
		NodeList fileNodes = postNode.getElementsByTagName(ELEMENT_FILE);
		for(int i = 0; i < fileNodes.getLength(); i++) {
			Element fNode = (Element)fileNodes.item(i);
			String name = getMandatoryAttribute(fNode, ATTR_NAME);
			// Unlike documents, files have no fallback for view, so it stays null when the
			// attribute is absent.
			PostFile file = new PostFile(name, getAttribute(fNode, ATTR_VIEW, null));
			file.setFileType(getAttribute(fNode, ATTR_TYPE, null));
			file.setDeleteAfterSend(getBooleanAttribute(fNode, ATTR_DELETE, false));
			file.setFiles(getAttribute(fNode, ATTR_FILES, null));
			
			String destinationFolder = getAttribute(fNode, ATTR_DESTINATION_FOLDER, null);
			// Every ${user} in the folder is replaced, e.g. out/${user}/orders becomes out/, then
			// the user name, then /orders.
			if (destinationFolder != null)
				destinationFolder =  replaceVariables(destinationFolder);
			file.setDestinationFolder(destinationFolder);
			
			String storage = getAttribute(fNode, ATTR_STORAGE, null);
	    	if ("external".equals(storage)) {
	    		file.setStorage(StorageType.EXTERNAL);
	    	}
			
			exchange.addPost(file);
		}
	}
	
	/**
	 * Returns an empty list when there are no action elements; a missing parameters attribute
	 * becomes an empty string.
	 */
	private List<Action> parseActions(Element rootNode) throws SAXException {
		NodeList actionNodes = rootNode.getElementsByTagName(ELEMENT_ACTION);
		List<Action> actions = new ArrayList<>();
		for(int i = 0; i < actionNodes.getLength(); i++) {
			Element aNode = (Element)actionNodes.item(i);
			Action action = new Action(getMandatoryAttribute(aNode, ATTR_NAME),
					getAttribute(aNode, ATTR_PARAMETERS, ""));
			actions.add(action);
		}
		return actions;
	}
	
	/**
	 * Presence is checked through the attribute node, so name="" passes and returns an empty
	 * string, while a missing attribute throws with the element's name.
	 */
	private String getMandatoryAttribute(Element element, String attrName) 
	throws SAXException {
		Attr attr = element.getAttributeNode(attrName);
		if (attr == null) {
			throw new SAXException("Attribute '" + attrName + "' isn't specified for element '" + element.getNodeName() + "'");
		} else {
			return attr.getValue();
		}
	}
	
	/**
	 * Only the exact text true gives true; True, 1 or yes give false, and an absent attribute
	 * gives defValue.
	 */
	private boolean getBooleanAttribute(Element element, String attrName, boolean defValue) {
		Attr attr = element.getAttributeNode(attrName);
		if (attr == null) {
			return defValue;
		} else {
			return attr.getValue().equals("true");
		}
	}
	
	/**
	 * defValue is returned only when the attribute is absent; an empty value comes back as it is.
	 */
	private String getAttribute(Element element, String attrName, String defValue) {
		Attr attr = element.getAttributeNode(attrName);
		if (attr == null) {
			return defValue;
		} else {
			return attr.getValue();
		}
	}
	
	/**
	 * Returns the list held here, or null before load.
	 */
	public List<Exchange> getExchanges() 
	{
		return this.exchanges;
	}
	
	/**
	 * String.replace substitutes every occurrence of ${user}, not just the first.
	 */
	private String replaceVariables(String path) {
		return path.replace("${user}", LicenseHelper.getUserNameOrDemo());
	}
}
