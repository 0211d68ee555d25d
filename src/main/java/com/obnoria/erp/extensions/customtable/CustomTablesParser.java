/*
 * Reads custom table definitions from an XML file or stream, turning each "table" element into a
 * CustomTable built from its "name" and "label" children. The file overload opens a stream and
 * delegates to the stream overload. That overload reads the whole document through
 * PositionalXMLReader and then walks the matches in document order. Read and structure failures
 * surface as ParserException.
 */
package com.obnoria.erp.extensions.customtable;

import com.obnoria.erp.helpers.PositionalXMLReader;
import com.obnoria.erp.helpers.XMLHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CustomTablesParser {

    public List<CustomTable> parse(File file) throws ParserException {
        // A missing file is not an error: it yields an empty, immutable list.
        if (!file.exists())
            return Collections.emptyList();

        InputStream is = null;

        try {
            is = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            throw new ParserException(e);
        }

        // The stream is closed once parsing finishes.
        try {
            return parse(is);
        } finally {
            try {
                // Close failures are ignored so they cannot replace the parse result or its
                // exception.
                is.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }

    /**
     * The caller keeps ownership of the stream; it is not closed here.
     */
    public List<CustomTable> parse(InputStream is) throws ParserException {
        List<CustomTable> ret = new ArrayList<>();

        Document xmlDocument = null;
        try {
            xmlDocument = PositionalXMLReader.readXML(is);
        } catch (Exception e) {
            throw new ParserException("Failed to parse custom table XML file", e);
        }

        // Matches "table" elements at any depth below the root, not only its direct children.
        NodeList entities = xmlDocument.getDocumentElement().getElementsByTagName("table");

        for (int i = 0; i < entities.getLength(); i++) {
            ret.add(parseTable((Element) entities.item(i)));
        }

        return ret;
    }

    private CustomTable parseTable(Element e) throws ParserException {
        String name = XMLHelper.getFirstElementContent(e, "name");
        // Both children are required, and the first table that lacks one aborts the whole parse,
        // so no partial list is returned.
        if (name == null)
            throw new ParserException("Element 'name' isn't found in table element");

        String label = XMLHelper.getFirstElementContent(e, "label");
        if (label == null)
            throw new ParserException("Element 'label' isn't found in table element");

        return new CustomTable(name, label);
    }
}
