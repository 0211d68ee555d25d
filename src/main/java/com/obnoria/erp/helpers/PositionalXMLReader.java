package com.obnoria.erp.helpers;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * Reads XML into a DOM with SAX, so that every element carries the line it starts on as user data
 * "lineNumber" (an Integer), which parsers quote in their error messages. The DOM is namespace
 * unaware: tag and attribute names are taken as written.
 */
public class PositionalXMLReader {

    public static final String LINE_NUMBER_KEY_NAME = "lineNumber";

    public static Document readXML(File file) throws IOException, SAXException {
        try (InputStream is = new FileInputStream(file)) {
            return readXML(is);
        }
    }

    /**
     * The stream is read to the end but not closed.
     */
    public static Document readXML(InputStream is) throws IOException, SAXException {
        final Document doc;
        final SAXParser parser;
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(false);
            parser = factory.newSAXParser();
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new SAXException("Can't create XML parser", e);
        }

        DefaultHandler handler = new DefaultHandler() {
            private final Deque<Element> elementStack = new ArrayDeque<>();
            private final StringBuilder textBuffer = new StringBuilder();
            private Locator locator;

            @Override
            public void setDocumentLocator(Locator locator) {
                this.locator = locator;
            }

            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) {
                addTextIfNeeded();
                String name = qName != null && !qName.isEmpty() ? qName : localName;
                Element element = doc.createElement(name);
                for (int i = 0; i < attributes.getLength(); i++) {
                    String attrName = attributes.getQName(i);
                    if (attrName == null || attrName.isEmpty()) {
                        attrName = attributes.getLocalName(i);
                    }
                    element.setAttribute(attrName, attributes.getValue(i));
                }
                element.setUserData(LINE_NUMBER_KEY_NAME,
                        locator != null ? locator.getLineNumber() : -1, null);
                elementStack.push(element);
            }

            @Override
            public void endElement(String uri, String localName, String qName) {
                addTextIfNeeded();
                Element closed = elementStack.pop();
                if (elementStack.isEmpty()) {
                    doc.appendChild(closed);
                } else {
                    elementStack.peek().appendChild(closed);
                }
            }

            @Override
            public void characters(char[] ch, int start, int length) {
                textBuffer.append(ch, start, length);
            }

            /**
             * Text between tags becomes one text node of the open element; text outside the root
             * is dropped.
             */
            private void addTextIfNeeded() {
                if (textBuffer.length() > 0) {
                    Element element = elementStack.peek();
                    if (element != null) {
                        Text textNode = doc.createTextNode(textBuffer.toString());
                        element.appendChild(textNode);
                    }
                    textBuffer.setLength(0);
                }
            }
        };
        parser.parse(is, handler);
        return doc;
    }
}
