/*
 * DOM lookups for parsing XML: the first descendant element by tag, and attribute reads with
 * defaults. The OrThrow variants turn a missing element or attribute into a SAXException, so a
 * parser fails with one exception type.
 */
package com.obnoria.erp.helpers;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XMLHelper {

    public static Element getFirstElement(Element parent, String tag) {
        // getElementsByTagName searches all descendants in document order, so the first match may
        // be nested deeper than a direct child.
        NodeList nodes = parent.getElementsByTagName(tag);
        if (nodes == null || nodes.getLength() == 0) {
            return null;
        }
        return (Element) nodes.item(0);
    }

    public static Element getFirstElementOrThrow(Element parent, String tag) throws SAXException {
        Element e = getFirstElement(parent, tag);
        if (e == null) {
            throw new SAXException("Element " + parent.getTagName() + " doesn't contain sub-element " + tag);
        }
        return e;
    }

    public static String getFirstElementContent(Element parent, String tag) {
        Element e = getFirstElement(parent, tag);
        return e == null ? null : e.getTextContent();
    }

    /**
     * Only the exact lowercase "true" and "false" are recognized; an absent attribute, which DOM
     * reports as an empty string, or any other text yields defVal.
     */
    public static boolean getBooleanAttribute(Element e, String attr, boolean defVal) {
        String boolValue = e.getAttribute(attr);
        if ("true".equals(boolValue)) {
            return true;
        }
        if ("false".equals(boolValue)) {
            return false;
        }
        return defVal;
    }

    public static String getAttribute(Element e, String attr, String defVal) {
        // Checking the attribute node instead of its value tells a missing attribute, which gets
        // defVal, apart from an empty one, which returns "".
        Attr attrValue = e.getAttributeNode(attr);
        return attrValue == null ? defVal : attrValue.getValue();
    }

    public static String getAttributeOrThrow(Element e, String attr) throws SAXException {
        Attr attrValue = e.getAttributeNode(attr);
        if (attrValue == null) {
            throw new SAXException("Element " + e.getTagName() + " doesn't contain attribute " + attr + " or it's empty");
        }
        return attrValue.getValue();
    }
}
