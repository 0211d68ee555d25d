/*
 * Builds a MetadataManager from an XML file in the app's private files directory. parse creates a
 * parser, reads the file into a DOM with line positions, then runs four passes in a fixed order:
 * shortcuts first, because class attributes read by the later reference, document and journal
 * passes may use them. Each entry gets its activity, model and table classes by reflection and
 * Android resource ids for its layout and icon. It is then stored in the manager's map under its
 * name. Every helper records the node it is working on in lastNode so a failure can be reported
 * with an approximate line number.
 */
package com.obnoria.erp.metadata;

import android.content.Context;
import android.text.TextUtils;

import com.obnoria.erp.data.EmptyTable;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.helpers.PositionalXMLReader;
import com.obnoria.erp.helpers.XMLHelper;
import com.obnoria.erp.managers.MetadataManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Класс ответственный за парсинг XML файла с метаданными
 */
public class MetadataXMLParser {

    private static final String CONFIGURATION_PACKAGE = "com.obnoria.erp.configuration";

    private static final String LOGGER_TAG = "com.obnoria.erp.metadata.MetadataXMLParser";
    private static final String RESOURCE_LAYOUT = "layout";
    private static final String RESOURCE_DRAWABLE = "drawable";
    private static final String RESOURCE_MENU = "menu";
    private static final String RESOURCE_VALUES = "values";

    private static final String ATTR_NAME = "name";
    private static final String ATTR_MODEL = "model";
    private static final String ATTR_PREFIX = "prefix";
    private static final String ATTR_DOCUMENT = "document";
    private static final String ATTR_ACTIVITY = "activity";
    private static final String ATTR_PRESENTATION = "presentation";
    private static final String ATTR_PARENT_REFERENCE = "parentReference";
    private static final String ATTR_TABLE_NAME = "tableName";
    private static final String ATTR_TABLE_CLASS = "tableClass";
    private static final String ATTR_ID = "id";
    private static final String ATTR_TITLE = "title";
    private static final String ATTR_MENU = "menu";
    private static final String ATTR_TABLE_VIEM_MENU_ID = "tableViewMenuId";
    private static final String ATTR_TEXT = "text";
    private static final String ATTR_IMAGE_ID = "imageId";
    private static final String ATTR_SHOW_IN_MAIN_MENU = "showInMainMenu";
    private static final String ATTR_VALUE = "value";
    private static final String ATTR_ROLES = "roles";

    private static final String ATTR_MAIN_REF_TABLE = "mainReferenceTable";
    private static final String ATTR_RELATED_REF_TABLE = "relatedReferenceTable";
    private static final String ATTR_MAIN_REFERENCE_DESC = "mainReferenceDescription";
    private static final String ATTR_RELATION_DESC = "relationDescription";
    private static final String ATTR_RELATION_FILTER_NAME = "mainReferenceFilterName";

    private static final String ELEMENT_SHORTCUT = "shortcut";
    private static final String ELEMENT_REFERENCE = "reference";
    private static final String ELEMENT_DOCUMENT = "document";
    private static final String ELEMENT_JOURNAL = "journal";
    private static final String ELEMENT_LAYOUT = "layout";
    private static final String ELEMENT_ICON = "icon";
    private static final String ELEMENT_BASE_DOCUMENT = "baseDocument";
    private static final String ELEMENT_INHERIT_DOCUMENT = "inheritDocument";
    private static final String ELEMENT_REFERENCE_RELATION = "referencerelation";

    private MetadataManager metadata;
    private Context context;
    /**
     * Last element touched before a failure; parse reads its line number for the error message. It
     * may lag behind the element that actually failed, hence the '>=' wording.
     */
    private Node lastNode = null;


    /**
     * Maps each shortcut name to its replacement text; parseShortcuts fills it before any class
     * name is resolved.
     */
    private final Map<String, String> shortcuts = new HashMap<>();


    /**
     * Any exception is wrapped in a MetadataParseException with the last node's 'lineNumber' user
     * data appended. This covers checked IO, SAX and class-loading errors as well as runtime ones
     * from resource lookups or unknown shortcuts.
     */
    public static MetadataManager parse(String metadataFilename) throws MetadataParseException {
        MetadataXMLParser parser = new MetadataXMLParser();
        parser.metadata = new MetadataManager();
        parser.context = LiteErp.getAppContext();
        try {
            parser.parseFile(metadataFilename);
        } catch (Exception e) {
            String position = "";
            if (parser.lastNode != null) {
                position = " Error line number is >= " + parser.lastNode.getUserData("lineNumber");
            }
            throw new MetadataParseException("Error of metadata parsing." + position, e);
        }
        return parser.metadata;
    }

    private void parseFile(String filename) throws IOException, SAXException, ClassNotFoundException {
        // The name is resolved against the app's internal files directory, not assets or
        // resources, so the file must already exist there.
        File metadataFile = new File(context.getFilesDir(), filename);
        if (!metadataFile.exists()) {
            throw new FileNotFoundException();
        }

        org.w3c.dom.Document doc = PositionalXMLReader.readXML(metadataFile);
        Element rootElement = doc.getDocumentElement();
        parseShortcuts(rootElement);
        parseReferences(rootElement);
        parseDocuments(rootElement);
        parseJournals(rootElement);
    }


    private void parseShortcuts(Element rootElement) {
        lastNode = rootElement;
        // getElementsByTagName searches all descendants, so shortcut elements are found at any
        // depth; a repeated name keeps the last value.
        NodeList elements = rootElement.getElementsByTagName(ELEMENT_SHORTCUT);
        for (int i = 0; i < elements.getLength(); i++) {
            Element element = ((Element) elements.item(i));
            shortcuts.put(
                    element.getAttribute(ATTR_NAME),
                    element.getAttribute(ATTR_VALUE)
            );
        }
    }

    private void parseReferences(Element rootElement) throws ClassNotFoundException {
        lastNode = rootElement;
        NodeList elements = rootElement.getElementsByTagName(ELEMENT_REFERENCE);
        for (int i = 0; i < elements.getLength(); i++) {
            Element item = ((Element) elements.item(i));
            Reference ref = new Reference();
            parseMetadataWithTable(ref, item);
            // Absent parentReference or tableName attributes pass null as the default, which the
            // validator and Reference treat as unset.
            ref.setParentReference(XMLHelper.getAttribute(item,ATTR_PARENT_REFERENCE, null));
            ref.setTableName(XMLHelper.getAttribute(item,ATTR_TABLE_NAME, null));

            // The map key is the name attribute, so of two references with the same name only the
            // later one is kept.
            metadata.getReferences().put(ref.getName(), ref);
        }
    }

    private void parseDocuments(Element rootElement) throws ClassNotFoundException {
        lastNode = rootElement;
        NodeList elements = rootElement.getElementsByTagName(ELEMENT_DOCUMENT);
        for (int i = 0; i < elements.getLength(); i++) {
            Element item = ((Element) elements.item(i));
            Document doc = new Document();
            parseMetadataWithTable(doc, item);
            // getAttribute returns an empty string, not null, for an absent attribute, so the
            // prefix is never null after parsing.
            doc.setPrefix(item.getAttribute(ATTR_PREFIX));
            // Child names are added in document order; each baseDocument or inheritDocument
            // element contributes its name attribute, empty if absent.
            NodeList baseDocuments = item.getElementsByTagName(ELEMENT_BASE_DOCUMENT);
            for (int bi = 0; bi < baseDocuments.getLength(); bi++) {
                Element baseDocument = (Element) baseDocuments.item(bi);
                doc.addBaseDocument(baseDocument.getAttribute(ATTR_NAME));
            }
            NodeList inheritDocuments = item.getElementsByTagName(ELEMENT_INHERIT_DOCUMENT);
            for (int ii = 0; ii < inheritDocuments.getLength(); ii++) {
                Element baseDocument = (Element) inheritDocuments.item(ii);
                doc.addInheritDocument(baseDocument.getAttribute(ATTR_NAME));
            }
            metadata.getDocuments().put(doc.getName(), doc);
        }
    }

    private void parseJournals(Element rootElement) throws ClassNotFoundException {
        lastNode = rootElement;
        NodeList elements = rootElement.getElementsByTagName(ELEMENT_JOURNAL);
        for (int i = 0; i < elements.getLength(); i++) {
            Element item = ((Element) elements.item(i));
            Journal jour = new Journal();
            parseMetadata(jour, item);
            // The attribute is split on commas without trimming, e.g. 'Invoice,Payment' gives two
            // names; whether they exist is checked later by MetadataValidator.
            jour.setDocumentNames(item.getAttribute(ATTR_DOCUMENT).split(","));
            metadata.getJournals().put(jour.getName(), jour);
        }
    }

    /**
     * Shared by all three kinds. It reads the activity and model classes, name, presentation, the
     * first layout and icon elements, and an optional comma-separated roles list that stays unset
     * when the attribute is empty.
     */
    private void parseMetadata(MetadataBase metadataBase, Element item) throws ClassNotFoundException {
        lastNode = item;
        //noinspection unchecked
        metadataBase.setActivityClass((Class) getClassFromAttribute(item, ATTR_ACTIVITY));
        if (item.getAttribute(ATTR_MODEL) != null) {
            metadataBase.setModelClass(getClassFromAttribute(item, ATTR_MODEL));
        }

        metadataBase.setName(item.getAttribute(ATTR_NAME));
        metadataBase.setPresentation(item.getAttribute(ATTR_PRESENTATION));
        metadataBase.setLayout(parseLayout(item));
        metadataBase.setIcon(parseIcon(item));
        String roles = item.getAttribute(ATTR_ROLES);
        // TextUtils.isEmpty covers both null and the empty string returned for an absent
        // attribute.
        if (!TextUtils.isEmpty(roles)) {
            metadataBase.setRoles(Arrays.asList(roles.split(",")));
        }
    }

    private void parseMetadataWithTable(MetadataWithTable metadataBase, Element item) throws ClassNotFoundException {
        lastNode = item;
        parseMetadata(metadataBase, item);
        //noinspection unchecked
        metadataBase.setTableClass((Class<? extends EmptyTable>) getClassFromAttribute(item, ATTR_TABLE_CLASS));
    }

    /**
     * Only the first layout descendant is used. The id and menu attributes must name existing
     * resources or parsing fails, while tableViewMenuId is optional and gives 0 when not found.
     */
    private Layout parseLayout(Element parent) {
        NodeList nodeList = parent.getElementsByTagName(ELEMENT_LAYOUT);
        if (nodeList.getLength() == 0) {
            return null;
        }
        Element element = (Element) nodeList.item(0);
        lastNode = element;
        Layout layout = new Layout();
        layout.setId(getResourceIdFromAttributeOrThrow(element, ATTR_ID, RESOURCE_LAYOUT));
        layout.setTitle(element.getAttribute(ATTR_TITLE));
        layout.setMenuId(getResourceIdFromAttributeOrThrow(element, ATTR_MENU, RESOURCE_MENU));
        layout.setTableViewMenuId(getResourceIdFromAttribute(element, ATTR_TABLE_VIEM_MENU_ID, RESOURCE_MENU));
        return layout;
    }

    /**
     * The image must name an existing drawable; showInMainMenu defaults to true when the attribute
     * is absent.
     */
    private Icon parseIcon(Element parent) {
        NodeList nodeList = parent.getElementsByTagName(ELEMENT_ICON);
        if (nodeList.getLength() == 0) {
            return null;
        }
        Element element = (Element) nodeList.item(0);
        lastNode = element;
        Icon icon = new Icon(
                element.getAttribute(ATTR_TEXT),
                getResourceIdFromAttributeOrThrow(element, ATTR_IMAGE_ID, RESOURCE_DRAWABLE)
        );
        icon.setShowInMainMenu(XMLHelper.getBooleanAttribute(element, ATTR_SHOW_IN_MAIN_MENU, true));
        return icon;
    }

    /**
     * Empty attribute gives null. A leading dot is taken relative to the configuration package, so
     * ".Foo" becomes "com.obnoria.erp.configuration.Foo".
     */
    private Class<?> getClassFromAttribute(Element element, String attr) throws ClassNotFoundException {
        lastNode = element;
        String className = element.getAttribute(attr);
        if ("".equals(className)) {
            return null;
        }
        // Shortcuts are expanded before the leading-dot rule, so a shortcut value that starts with
        // a dot is also taken relative to the configuration package.
        className = replaceShortcuts(className);
        if (className.startsWith(".")) {
            className = CONFIGURATION_PACKAGE + className;
        }
        return Class.forName(className);
    }

    /**
     * Replaces only the first '($name)' with its value from shortcuts; e.g. with 'ui' mapped to
     * '.views', '($ui).MainActivity' becomes '.views.MainActivity'. The end is the first ')' in
     * the whole string. An unknown name throws NullPointerException.
     */
    private String replaceShortcuts(String value) {
        int startIndex = value.indexOf("($");
        if (startIndex >= 0) {
            int endIndex = value.indexOf(")");
            String shortcut = value.substring(startIndex + 2, endIndex);
            String shortcutValue = shortcuts.get(shortcut);
            if (shortcutValue == null) {
                throw new NullPointerException("Shortcut '" + shortcut + "' isn't found");
            }
            return value.substring(0, startIndex) + shortcutValue + value.substring(endIndex + 1);
        } else {
            return value;
        }
    }

    private int getResourceIdFromAttribute(Element element, String attribute, String resourceType) {
        lastNode = element;
        String attributeValue = element.getAttribute(attribute);
        // getIdentifier returns 0 when no resource of that name and type exists in the app
        // package, and this variant passes that 0 on.
        return context.getResources().getIdentifier(attributeValue, resourceType, context.getPackageName());
    }

    private int getResourceIdFromAttributeOrThrow(Element element, String attribute, String resourceType) {
        lastNode = element;
        String attributeValue = element.getAttribute(attribute);
        int id = context.getResources().getIdentifier(attributeValue, resourceType, context.getPackageName());
        // getIdentifier signals a missing resource with 0, so 0 is turned into an exception naming
        // the value and resource type.
        if (id == 0) {
            throw new IllegalArgumentException("Resource '" + attributeValue + "' of type '" + resourceType + "' isn't found");
        }
        return id;
    }
}
